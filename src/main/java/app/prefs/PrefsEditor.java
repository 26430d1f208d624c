/*
 * Buffers preference writes in one SharedPreferences editor, opened on construction, and writes
 * them all with applyChanges, so a group of values lands together. Each put with a null or empty
 * key is skipped and logged through CoreMediator instead of throwing.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import app.core.CoreMediator;

public class PrefsEditor {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * The editor is opened here but committed only in applyChanges, hence the lint suppression.
     * Puts on an instance that is never applied are dropped.
     */
    @SuppressLint("CommitPrefEdits")
    public PrefsEditor() {
        prefs = PrefsStore.getPrefs();
        editor = prefs.edit();
    }

    public void putString(final String aKey, final String aValue) {

        // A bad key is logged, not thrown, so the caller carries on and this value is not written.
        if ((aKey == null) || (aKey.length() <= 0)) {
            logMissingKey(aKey, aValue);
        } else {
            editor.putString(aKey, aValue);
        }
    }

    public void putInt(final String aKey, final int aValue) {

        if ((aKey == null) || (aKey.length() <= 0)) {
            logMissingKey(aKey, aValue);
        } else {
            editor.putInt(aKey, aValue);
        }
    }

    public void putLong(final String aKey, final long aValue) {

        if ((aKey == null) || (aKey.length() <= 0)) {
            logMissingKey(aKey, aValue);
        } else {
            editor.putLong(aKey, aValue);
        }
    }

    public void putFloat(final String aKey, final float aValue) {

        if ((aKey == null) || (aKey.length() <= 0)) {
            logMissingKey(aKey, aValue);
        } else {
            editor.putFloat(aKey, aValue);
        }
    }

    public void putBoolean(final String aKey, final boolean aValue) {

        if ((aKey == null) || (aKey.length() <= 0)) {
            logMissingKey(aKey, aValue);
        } else {
            editor.putBoolean(aKey, aValue);
        }
    }

    /**
     * A null or empty key is ignored without logging, unlike the put methods.
     */
    public void removeKey(final String aKey) {

        if ((aKey != null) && (aKey.length() > 0)) {
            editor.remove(aKey);
        }
    }

    public void applyChanges() {
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // returning no result.
        editor.apply();
    }

    private void logMissingKey(final String aKey, final Object aValue) {
        CoreMediator.logException(new NullPointerException("key or value have to be referenced" + " - " + "key: " + aKey + " value: " + aValue + " editor: " + editor));
    }
}
