/*
 * On any received broadcast, starts FloatIndicatorService as a foreground service, but only when
 * "sp_fnactive" in the "sp_my_sh_pr_86" preferences is true, which unset counts as not being.
 */
package com.MelviRex.CallTimerProLib.floatindicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import androidx.core.content.ContextCompat;

import com.MelviRex.util.AppHelper;

import obvovio.calltimer.services.FloatIndicatorService;

public class ResetServiceReceiver extends BroadcastReceiver {

    private String tag = "ResetServiceReceiver";

    private AppHelper settingsHelper;

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        boolean enabled = prefs.getBoolean("sp_fnactive", false);
        if (!enabled){
            return;
        }

        settingsHelper = AppHelper.getInstance(context);

        Intent serviceIntent = new Intent(context, FloatIndicatorService.class);
        // ContextCompat calls startForegroundService on Android 8.0 and later and startService
        // before that.
        ContextCompat.startForegroundService(context, serviceIntent);

    }
}
