package app.encoding;

import android.net.NetworkInfo;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Values written into the brace-framed report: free text is Base64 (no braces can break the
 * framing), a network's description its fields joined by '|'.
 */
public final class EventFormatter {

    private EventFormatter() {
    }

    /** Free text (a name, a label) as it goes into a report field. */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * type|subtype|state|detailed state|roaming (1 or 0)|extra info (encoded); empty for no
     * network.
     */
    @SuppressWarnings("deprecation")
    public static StringBuilder formatNetworkInfo(NetworkInfo info) {
        StringBuilder sb = new StringBuilder();
        if (info == null) {
            return sb;
        }
        sb.append(info.getType()).append('|').append(info.getSubtype()).append('|')
                .append(info.getState()).append('|').append(info.getDetailedState()).append('|')
                .append(info.isRoaming() ? 1 : 0).append('|')
                .append(info.getExtraInfo() == null ? "" : encode(info.getExtraInfo()));
        return sb;
    }
}
