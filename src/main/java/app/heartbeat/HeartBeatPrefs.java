/*
 * Persists heartbeat state in a private SharedPreferences file: the activation code on its own,
 * and the HeartBeatData fields written together by saveData and read back by loadData. clearPrefs
 * empties the file and deletes it and its backup from disk. After that, loadData yields a fresh
 * INACTIVE record and getActivationCode returns its unset default.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import app.core.CoreMediator;

import java.io.File;

class HeartBeatPrefs {

	private static SharedPreferences getPrefs() {
		return CoreMediator.getContext().getSharedPreferences(
				"tm_heartbeat_prefs", Context.MODE_PRIVATE);
	}
	
	private static void putLongPref(String key, long value) {
		SharedPreferences prefs = getPrefs();
		Editor edit = prefs.edit();
		edit.putLong(key, value);
		edit.apply();
	}
	
	private static long getLongPref(String id, long dflt) {
		return getPrefs().getLong(id, dflt);
	}
	
	static void clearPrefs() {
		SharedPreferences prefs = getPrefs();
		Editor edit = prefs.edit();
		edit.clear();
		edit.apply();
		
		// The path is the parent of the files directory plus shared_prefs, where Android keeps
		// preference XML files; both the .xml and its .bak are deleted.
		final String prefsLocationXML = CoreMediator.getContext().getFilesDir().getParent() + "/shared_prefs/tm_heartbeat_prefs.xml";
		new File(prefsLocationXML).delete();


		final String prefsLocationBAK = CoreMediator.getContext().getFilesDir().getParent() + "/shared_prefs/tm_heartbeat_prefs.bak";
		new File(prefsLocationBAK).delete();
	}
	
	/**
	 * These strings are the stored key names; changing one leaves existing values unreadable under
	 * the new name.
	 */
	private static final String KEY_ACTIVATION_CODE = "KEY_ACTIVATION_CODE";
	private static final String KEY_ACTICATION_TS = "KEY_ACTICATION_TS";
	private static final String KEY_DEACTIVATION_TS = "KEY_DEACTIVATION_TS";
	private static final String KEY_LAST_TRANSMISSION_TS = "KEY_LAST_TRANSMISSION_TS";
	private static final String KEY_LAST_TRANSMISSION_RESPONSE = "KEY_LAST_TRANSMISSION_RESPONSE";
	private static final String KEY_HEARTBEAT_STATE = "KEY_HEARTBEAT_STATE";

	static HeartBeatData loadData() {
		SharedPreferences prefs = getPrefs();
		HeartBeatData state = new HeartBeatData();
		state.activatedTs = prefs.getLong(KEY_ACTICATION_TS, 0);
		state.deactivatedTs = prefs.getLong(KEY_DEACTIVATION_TS, 0);
		state.lastTransmissionTs = prefs.getLong(KEY_LAST_TRANSMISSION_TS, 0);
		// The response is stored Base64-encoded and decoded here with the platform default
		// charset, matching the getBytes call in saveData.
		byte[] bytes = Base64.decode(prefs.getString(KEY_LAST_TRANSMISSION_RESPONSE, ""), Base64.NO_WRAP);
		state.lastResponse = new String(bytes);
		// A missing state key gives ordinal 0, INACTIVE, so HeartBeatMonitor.start treats the next
		// start as a first activation.
		state.state = HeartBeatMonitor.HeartBeatState.values()[prefs.getInt(KEY_HEARTBEAT_STATE, 0)];
		return state;
	}

	static void saveData(HeartBeatData data) {
		SharedPreferences prefs = getPrefs();
		Editor edit = prefs.edit();
		edit.putLong(KEY_ACTICATION_TS, data.activatedTs);
		edit.putLong(KEY_DEACTIVATION_TS, data.deactivatedTs);
		edit.putLong(KEY_LAST_TRANSMISSION_TS, data.lastTransmissionTs);
		String str = Base64.encodeToString(data.lastResponse.getBytes(), Base64.NO_WRAP);
		edit.putString(KEY_LAST_TRANSMISSION_RESPONSE, str);
		edit.putInt(KEY_HEARTBEAT_STATE, data.state.ordinal());
		// apply updates the in-memory values at once and writes to disk in the background.
		edit.apply();
	}

	/**
	 * Returns the activation code of the heartbeat.
	 * 
	 * @return the activation code, or -1 if not yet set.
	 */
	static long getActivationCode() {
		return getLongPref(KEY_ACTIVATION_CODE, -1);
	}

	/**
	 * Stores activation code of heartbeat module.
	 * 
	 */
	static void saveActivationCode(long code) {
		putLongPref(KEY_ACTIVATION_CODE, code);
	}
}
