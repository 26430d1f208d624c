/*
 * Runs heartbeat reporting while Settings2 enables the service. onCreate registers a
 * HeartbeatManager as receiver for two actions, and onStartCommand, which relies on that manager,
 * restores its persisted state and then either starts it or sends a due heartbeat. onDestroy
 * reports deactivation, cancels the alarm and wipes the heartbeat preferences. The static instance
 * and HeartbeatManager.instance are shared with the rest of the package.
 */
package com.tm.hbs;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Base64;

import com.tm.config.settings.Settings2;
import com.tm.monitoring.AppCore;
import com.tm.util.DebugStats;
import com.tm.util.Log;
import com.tm.util.SystemServices;

import java.io.File;

/**
 * Background service handling heartbeat messages
 */
public class HBService extends Service {
	HeartbeatManager manager;
	/**
	 * Set only in an enabled onCreate and cleared in onDestroy, so isRunning reflects a live,
	 * enabled service.
	 */
	private static HBService instance = null;

	/**
	 * Checks whether this service is running
	 */
	static boolean isRunning() {
		return null != instance;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();

			// When disabled, manager stays null, so onStartCommand stops the service before using
			// it and onDestroy skips teardown.
			if (Settings2.isServiceEnabled()) {
				instance = this;
				manager = HeartbeatManager.create(this);
				final IntentFilter rxFilter = new IntentFilter(
						"com.tm.widget.SrvUpdate");
				rxFilter.addAction("com.radioopt.tm.heartbeat");
				registerReceiver(manager, rxFilter);
				Log.debug("RO.HBService", "service on create");
			}
		} catch (Exception e) {
			AppCore.onException(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int res = START_NOT_STICKY;
		try {
			Log.debug("RO.HBService", "service on start");

			if (!Settings2.isServiceEnabled()) {
				stopSelf();
			} else {
				if (null != manager.state) {
					// restore the persisted heartbeat state
					final HeartbeatState state = manager.state;
					final SharedPreferences prefs = HeartbeatPrefs.get();
					state.activationTs = prefs.getLong("KEY_ACTICATION_TS", 0L);
					state.deactivationTs = prefs.getLong("KEY_DEACTIVATION_TS", 0L);
					state.lastTransmissionTs = prefs.getLong("KEY_LAST_TRANSMISSION_TS", 0L);
					state.lastTransmissionResponse = new String(Base64.decode(
							prefs.getString("KEY_LAST_TRANSMISSION_RESPONSE", ""),
							Base64.NO_WRAP));
					// The saved int indexes HeartbeatStatus.all(), with 0 when nothing was saved.
					state.status = HeartbeatManager.HeartbeatStatus.all()[prefs
							.getInt("KEY_HEARTBEAT_STATE", 0)];
					// A first activation is stamped, reported as a type 9 message through
					// DebugStats rather than send(), and followed by scheduling the next beat.
					if (manager.state.status == HeartbeatManager.HeartbeatStatus.INITIAL) {
						manager.state.status = HeartbeatManager.HeartbeatStatus.ACTIVE;
						manager.state.activationTs = System.currentTimeMillis();
						final HeartbeatRequest heartbeat = new HeartbeatRequest(
								manager.state);
						Log.debug("RO.HeartBeat", "send initial heartbeat");
						heartbeat.message.type = 9;
						heartbeat.message.data = heartbeat.payload.serialize();
						DebugStats.report(heartbeat.message);
						manager.scheduleNext();
					} else if (manager.state.status == HeartbeatManager.HeartbeatStatus.ACTIVE
							|| manager.state.status == HeartbeatManager.HeartbeatStatus.INACTIVE) {
						// Sends at once only when the last transmission is older than the
						// interval, e.g. interval 60000 ms and last sent 90000 ms ago sends now.
						if (System.currentTimeMillis()
								- manager.state.lastTransmissionTs > manager.interval){
							new HeartbeatRequest(manager.state).send();
						}
						manager.scheduleNext();
					}
				}
				// START_STICKY only on an enabled path without exceptions; otherwise
				// START_NOT_STICKY stands.
				res = START_STICKY;
			}
		} catch (Exception e) {
			AppCore.onException(e);
		}
		return res;
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			instance = null;
			if (manager != null) {
				unregisterReceiver(manager);
				final HeartbeatManager current = manager;
				// The state is reset and stamped before the type 11 message is built from it.
				current.state.status = HeartbeatManager.HeartbeatStatus.INITIAL;
				current.state.deactivationTs = System.currentTimeMillis();
				final HeartbeatRequest heartbeat = new HeartbeatRequest(
						current.state);
				Log.debug("RO.HeartBeat", "send deactivation heartbeat");
				heartbeat.message.type = 11;
				heartbeat.message.data = heartbeat.payload.serialize();
				DebugStats.report(heartbeat.message);
				SystemServices.getAlarmManager(current.context).cancel(
						current.alarmIntent());
				final SharedPreferences.Editor editor = HeartbeatPrefs.get().edit();
				// commit writes synchronously, so the cleared values reach disk before the files
				// below are deleted.
				editor.clear();
				editor.commit();
				// remove the preference files themselves
				final String prefsFile = HeartbeatManager.instance.context
						.getFilesDir().getParent()
						+ "/shared_prefs/tm_heartbeat_prefs.xml";
				// The parent of the files directory is the app data directory; both the xml and
				// its .bak copy go.
				new File(prefsFile).delete();
				final String backupFile = HeartbeatManager.instance.context
						.getFilesDir().getParent()
						+ "/shared_prefs/tm_heartbeat_prefs.bak";
				new File(backupFile).delete();
				HeartbeatManager.instance = null;
			}

			Log.debug("RO.HBService", "service on destroy");

		} catch (Exception e) {
			AppCore.onException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.debug("RO.HBService", "service on bind");
		// Returning null gives bind requests no interface, so the service is driven only by start
		// commands.
		return null;
	}

}
