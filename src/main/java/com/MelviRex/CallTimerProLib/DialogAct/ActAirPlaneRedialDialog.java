/*
 * Shows a dialog that waits for a connection and then redials. onCreate registers a local receiver
 * for "connection_detected", broadcasts "action_start_listening" and holds a partial wake lock.
 * When a connection is reported, it broadcasts "action_stop_listening", calls redialNumber and
 * finishes. The Cancel button sends the same stop broadcast, sets "is_call_speaker_on" to false
 * and finishes. The receiver and the wake lock are released in onPause once the activity is
 * finishing, and onDestroy releases the lock if it is still held.
 */
package com.MelviRex.CallTimerProLib.DialogAct;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.gary.NoTePases.R;

public class ActAirPlaneRedialDialog extends Activity
{
    private PowerManager.WakeLock  wakeLock;
    LocalBroadcastManager broadcastManager;
    private BroadcastReceiver      connectionReceiver;
    /**
     * Read from the launching intent in onCreate, after the receiver is registered; the receiver
     * uses it only when a connection is reported.
     */
    String redialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        connectionReceiver = new BroadcastReceiver()
        {
            @Override
            public final void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // The filter admits only "connection_detected", so any other action is ignored.
                if (action.equals("connection_detected"))
                {
                    // send an intent to stop listening the connection receiver
                    Intent i = new Intent("action_stop_listening");
                    // Listening is stopped before the call is placed.
                    broadcastManager.sendBroadcast(i);

                    // redial
                    Uri uri = Uri.parse("tel:" + Uri.encode(redialNumber));
                    i = new Intent(Intent.ACTION_CALL);
                    i.setData(uri);
                    // NEW_TASK is added to the call intent.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                    // finish
                    finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connection_detected");
        broadcastManager.registerReceiver(connectionReceiver, intentFilter);
        Intent i = new Intent("action_start_listening");
        // Sent only after the receiver is registered, so a connection report answering this
        // request has a listener.
        broadcastManager.sendBroadcast(i);

        // get intent
        Intent intent = getIntent();
        redialNumber = intent.getStringExtra("dialog_redial_number");

        // set ui
        setContentView(R.layout.dialog_redial_air_plane);
        TextView tv = (TextView) findViewById(R.id.tvDialogTitle);
        tv.setText(R.string.appName);
        tv = (TextView) findViewById(R.id.tvCountDown);
        tv.setText(R.string.RedialAirPlanenReconnectingMsg);

        // keep the CPU awake while waiting for the connection
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RedialAirPlaneAct");
        // Acquired without a timeout; it is released in onPause once the activity is
        // finishing, or otherwise in onDestroy.
        wakeLock.acquire();
        tv = (TextView) findViewById(R.id.tvAccept);
        // The accept view is relabelled as Cancel and used as the cancel button.
        tv.setText(R.string.Cancel);
        tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // send an intent to stop listening the connection receiver
                Intent i = new Intent("action_stop_listening");
                broadcastManager.sendBroadcast(i);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActAirPlaneRedialDialog.this).edit();
                editor.putBoolean("is_call_speaker_on", false);
                // Stores "is_call_speaker_on" as false before the dialog closes.
                CallUtils.commitEditor(editor);
                // finish this dialog
                finish();
            }
        });
        // setFinishOnTouchOutside exists from API 11
        if (Build.VERSION.SDK_INT >= 11)
        {
            // Touching outside the dialog does not close it.
            setFinishOnTouchOutside(false);
        }
    }

    /**
     * With back ignored, the dialog closes only through Cancel or a detected connection.
     */
    @Override
    public void onBackPressed()
    {
        // disable back button
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Release happens only when the activity is really ending, not when it is merely paused.
        if (isFinishing())
        {
            broadcastManager.unregisterReceiver(connectionReceiver);
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        broadcastManager.unregisterReceiver(connectionReceiver);
        // The isHeld check skips the release when onPause has already released the lock.
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }
}
