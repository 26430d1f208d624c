package com.MelviRex.CallTimerProLib.Utils;

import android.app.Activity;
import android.database.Cursor;

import com.gary.NoTePases.R;

import java.util.Set;

/** Small view and list helpers of the older screens. */
public final class ViewHelper {

    private ViewHelper() {
    }

    /** The free edition's banner at the end of the container (through {@link AdLoader}). */
    public static void loadAd(Activity activity, int containerId) {
        AdLoader.loadBanner(activity, containerId, R.string.BannerDefault);
    }

    /** Adds the first column of every row. */
    public static void fillSet(Cursor cursor, Set<String> values) {
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
    }
}
