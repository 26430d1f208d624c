/*
 * Runs a heartbeat for a stored activation code. activate registers this receiver for its own
 * broadcast action, and start loads persisted state, sends an initial heartbeat on first
 * activation and schedules a daily alarm. Each alarm sends a heartbeat only if more than three
 * days passed since the last response, then reschedules itself. checkExpiry stops everything on a
 * trial or cleared code, sending a deactivation heartbeat and wiping stored state.
 */
package app.heartbeat;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.core.CoreMediator;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;

import com.tm.netperform.Logger;

public class HeartBeatMonitor extends BroadcastReceiver {

	public static enum ActivationResult {
		FAILED, FAILED_INVALID_CODE, FAILED_MANIFEST_ERROR, PASSED
	}
	
	enum HeartBeatState {
		INACTIVE, ACTIVE_STRICT_MODE, ACTIVE_MODE
	}
	
	/**
	 * Fixed codes compared only by equality; STRICT selects ACTIVE_STRICT_MODE and any other
	 * accepted code selects ACTIVE_MODE on first start.
	 */
	private static final long TRIAL_CODE = 1989110901L;
	private static final long PAID_CODE = 1963081302L;
	private static final long STRICT_CODE = 1963081301L;
	private static final long THREE_DAYS = 259200000L;
	private static final long ONE_DAY = 86400000L;
	private static final String HEARTBEAT_ACTION = "com.radioopt.tm.heartbeat";
	
	@SuppressLint("StaticFieldLeak")
	private static HeartBeatMonitor instance;

	private Context context;
	private HeartBeatData data;
	
	private HeartBeatMonitor(Context ctx) {
		context = ctx;
		data = new HeartBeatData();
	}
	
	/**
	 * Created once and kept while non-null, so a later call with another Context returns the first
	 * instance; stop sets it back to null.
	 */
	public static HeartBeatMonitor getInstance(Context ctx) {
		if (instance == null) {
			instance = new HeartBeatMonitor(ctx);
		}
		return instance;
	}
	
	public static HeartBeatMonitor peekInstance() {
		return instance;
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
	 * exception is ignored so the rest of the shutdown still runs.
	 */
	private void stop() {
		try {
			if (context != null)
				context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {}
		
		AppPrefs.setHeartBeatState(false);
		data.state = HeartBeatState.INACTIVE;
		data.deactivatedTs = Clock.now();
		
		HeartBeatSender heartBeatSender = new HeartBeatSender(data);
		heartBeatSender.sendDeactivationHeartbeat();
		
		DeviceInfo.getAlarmScheduler().cancelAlarm(createAlarmIntent());
			
		HeartBeatPrefs.clearPrefs();
		
		instance = null;
	}

	private void start() {
		data = HeartBeatPrefs.loadData();

		// Only INACTIVE reaches the first-activation branch. The sender shares data, so its
		// response handler persists activatedTs and the new state.
		if (data.state == HeartBeatState.INACTIVE) {
			if (HeartBeatPrefs.getActivationCode() == STRICT_CODE) {
				data.state = HeartBeatState.ACTIVE_STRICT_MODE;
			} else {
				data.state = HeartBeatState.ACTIVE_MODE;
			}

			data.activatedTs = Clock.now();

			HeartBeatSender sender = new HeartBeatSender(data);
			sender.sendInitialHeartbeat();
			scheduleAlarm();
		} else if ((data.state == HeartBeatState.ACTIVE_MODE)
				|| (data.state == HeartBeatState.ACTIVE_STRICT_MODE)) {
			long ts = Clock.now();
			// Example: after a response on day 0, a restart on day 2 sends nothing; one at 3 days
			// plus 1 ms sends.
			if ((ts - data.lastTransmissionTs) > THREE_DAYS) {
				HeartBeatSender sender = new HeartBeatSender(data);
				sender.sendHeartbeat();
			}
			scheduleAlarm();
		}
	}
	
	private void scheduleAlarm() {
        Clock.setAlarm(createAlarmIntent(), ONE_DAY);
	}
	
	/**
	 * Same action and request code each time, so the PendingIntent cancelled in stop matches the
	 * one scheduled here.
	 */
	private PendingIntent createAlarmIntent() {
		final Intent i = new Intent(HEARTBEAT_ACTION);
		return PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_IMMUTABLE);
	}

	public void checkExpiry() {
		// Code 0 is written by HeartBeatSender when a response in ACTIVE_MODE lacks config; strict
		// mode is not stopped by it.
		long code = HeartBeatPrefs.getActivationCode();
		if (isTrialCode(code)
				|| (data.state == HeartBeatState.ACTIVE_MODE && code == 0)) {
			stop();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (HEARTBEAT_ACTION.equals(intent.getAction())) {
				Logger.log("RO.HeartBeatMonitor", "on alarm received");
				long ts = Clock.now();
				// check last transmission time
				if ((ts - data.lastTransmissionTs) > THREE_DAYS) {
					// run periodic heart beat
					HeartBeatSender sender = new HeartBeatSender(data);
					sender.sendHeartbeat();
				}

				// schedule the next alarm
				scheduleAlarm();
			}
		} catch (Exception e) {
			CoreMediator.logException(e);
		}
	}

	/**
	 * Only stores the code and raises the event; activate must still be called to register the
	 * receiver and start.
	 */
	public static void activateWithCode(long code) {
		if (isActivationCode(code)) {
        	storeActivation(true, code);
			CoreMediator.getEventDispatcher().onHeartBeatActivated();
		}
	}

	/**
	 * Check if activation code is valid code OR if code is a trial code.
	 *
	 * @param code
	 *            the code
	 * @return true, if is any valid code
	 */
	public static boolean isAnyValidCode(long code) {
		return (isActivationCode(code)) || (isTrialCode(code));
	}

	/**
	 * Reads the stored code instead of taking one, so a code must be saved first, e.g. through
	 * activateWithCode.
	 */
	public ActivationResult activate() {
		if (isActivationCode(HeartBeatPrefs.getActivationCode())) {
			AppPrefs.setHeartBeatState(true);

			IntentFilter filter = new IntentFilter(HEARTBEAT_ACTION);
			context.registerReceiver(this, filter);

			start();
		}else{
			return ActivationResult.FAILED_INVALID_CODE;
		}
		return ActivationResult.PASSED;
	}

	static void storeActivation(boolean activate, long code){
		AppPrefs.setHeartBeatState(activate);
		HeartBeatPrefs.saveActivationCode(code);
	}

	static boolean isTrialCode(long code){
		return code == TRIAL_CODE;
	}
	
	private static boolean isActivationCode(long code) {
		return (code == STRICT_CODE) || (code == PAID_CODE);
	}

}
