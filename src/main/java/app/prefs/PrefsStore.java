/*
 * Static helpers over one lazily loaded private SharedPreferences file, whose name comes from the
 * app settings. Reads go straight to the cached prefs. Each write builds its own PrefsEditor and
 * calls applyChanges, and string values can be stored Base64-encoded. The first load also records
 * a file init timestamp.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.core.CoreMediator;
import app.net.info.Clock;

abstract class PrefsStore {

    private static SharedPreferences prefsCache = null;

    static SharedPreferences getPrefs() {
        // The prefs are loaded once and cached. On first load an init timestamp is written unless
        // the file already has one, so the time of the earliest load is kept.
        if (prefsCache == null) {
            prefsCache = CoreMediator.getContext().getSharedPreferences(CoreMediator.getAppSettings().getLocalPrefsName(), Context.MODE_PRIVATE);
            if (null != getPrefs() && !prefsCache.contains("KEY_PREF_FILE_INIT_TS")) {
                final SharedPreferences.Editor editor = prefsCache.edit();
                editor.putLong("KEY_PREF_FILE_INIT_TS", Clock.now());
                editor.apply();
            }
        }
        return prefsCache;
    }

    public static void putInt(String key, int value) {
        PrefsEditor editor = new PrefsEditor();
        editor.putInt(key, value);
        editor.applyChanges();
    }

    /**
     * When the key is missing, defValue also goes through the decoder; defValue comes back
     * unchanged only when decoding throws IllegalArgumentException.
     */
    public static String getDecodedString(String key, String defValue) {
        String encoded = getString(key, defValue);
        String decoded;
        try {
            decoded = new String(Base64.decode(encoded.getBytes(), Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            CoreMediator.logException(e);
            return defValue;
        }
        return decoded;
    }

    /**
     * NO_WRAP keeps line breaks out of the stored text. Any failure, such as a null value, is
     * logged and nothing is stored.
     */
    public static void putEncodedString(String key, String value) {
        try {
            putString(key, Base64.encodeToString(value.getBytes(), Base64.NO_WRAP));
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    public static void putLong(String key, long value) {
        PrefsEditor editor = new PrefsEditor();
        editor.putLong(key, value);
        editor.applyChanges();
    }

    public static void putString(String key, String value) {
        PrefsEditor editor = new PrefsEditor();
        editor.putString(key, value);
        editor.applyChanges();
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        PrefsEditor editor = new PrefsEditor();
        editor.putBoolean(key, value);
        editor.applyChanges();
    }

    public static long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    /**
     * Falls back to 0 only when the key is absent, since getPrefs writes it on first load.
     */
    public static long getInitTimestamp() {
        return getLong("KEY_PREF_FILE_INIT_TS", 0L);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }
}
