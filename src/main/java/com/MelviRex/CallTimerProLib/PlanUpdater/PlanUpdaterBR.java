package com.MelviRex.CallTimerProLib.PlanUpdater;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Hands the system broadcasts the plan updater acts on (boot, date and time changes, shutdown,
 * connectivity and Wi-Fi state) to PlanUpdaterService under a wake lock, with their action; the
 * service releases it when done.
 */
public class PlanUpdaterBR extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, new Intent(intent).setClass(context, PlanUpdaterService.class));
	}
}
