package obvovio.calltimer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Packages checked in advance in the float indicator's app list: common apps that use much mobile
 * data. Names that are not installed are simply never matched.
 */
public class DefaultApps {

    public static final Collection<String> DEFAULT_CHECKED_APPS = Collections.unmodifiableList(Arrays.asList(
            "com.google.android.youtube",
            "com.android.chrome",
            "com.facebook.katana",
            "com.instagram.android",
            "com.whatsapp",
            "com.netflix.mediaclient",
            "com.spotify.music"));
}
