/*
 * Starts FloatIndicatorService as a foreground service when a broadcast arrives, unless
 * "sp_fnactive" in the private preference file read here is false. A missing flag counts as true.
 */
package com.MelviRex.CallTimerProLib.floatindicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import androidx.core.content.ContextCompat;

import com.MelviRex.util.AppHelper;

import obvovio.calltimer.services.FloatIndicatorService;

public class BootReceiver extends BroadcastReceiver {

	private String TAG = "BootReceiver";
	private AppHelper cacheManager;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Context landContext = context.getApplicationContext();
		SharedPreferences prefs = landContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
		if(prefs.getBoolean("sp_fnactive", true)){
			cacheManager= AppHelper.getInstance(landContext);
			Intent i = new Intent(landContext, FloatIndicatorService.class);
			// ContextCompat calls startForegroundService on Android O and later, and startService
			// before that.
			ContextCompat.startForegroundService(landContext, i);
		}
	}
}
