/*
 * Entry screen that hands over to ActMain, either at once or after a 2000 ms splash, depending on
 * a stored preference.
 */
package com.MelviRex.CallTimerProLib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.a.d;

import com.gary.NoTePases.R;

public class MainActivity extends d {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
        // Without the "k_wd" preference a splash screen is shown first
        if (!options.contains("k_wd")) {
            setContentView(R.layout.splash_screen);
            Handler handler = new Handler();
            // The Handler is created on the main thread, so startMainActivity runs there after the
            // delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMainActivity();
                }
            }, 2000);
        } else {
            startMainActivity();
        }

    }

    /**
     * finish() removes this screen after ActMain is started, so Back from ActMain does not land on
     * it.
     */
    final void startMainActivity() {
        Intent intent = new Intent(this, ActMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
