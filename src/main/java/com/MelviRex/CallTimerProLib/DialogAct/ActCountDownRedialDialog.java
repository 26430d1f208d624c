/*
 * Counts down the seconds given in "e_time" inside an AlertDialog and then calls redialNumber.
 * onCreate reads the number and acquires a partial wake lock; onStart builds a TextSwitcher,
 * starts a CountDownTask and shows the dialog. The task sleeps one second per step on a background
 * thread and publishes each remaining value to the switcher. When it completes, and only if it was
 * not cancelled and the activity is not finishing, it places the call under a 5-second wake lock
 * and finishes. Cancel stops the task and clears the speaker preference; onDestroy cancels the
 * task and releases the lock if it is still held.
 */
package com.MelviRex.CallTimerProLib.DialogAct;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.concurrent.TimeUnit;

public class ActCountDownRedialDialog extends AppCompatActivity implements ViewSwitcher.ViewFactory
{
    private PowerManager.WakeLock wakeLock;
    private CountDownTask         countDownTask;
    private String  redialNumber;
    private AppHelper appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appSettings = AppHelper.getInstance(this);

        // get intent
        Intent intent = getIntent();
        redialNumber = intent.getStringExtra("dialog_redial_number");

        // keep the CPU awake during the count down
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ActCountDownDialog");
        // Released in onPause once the activity is finishing, otherwise in onDestroy.
        wakeLock.acquire();
        // setFinishOnTouchOutside exists from API 11
        if (Build.VERSION.SDK_INT >= 11)
        {
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // get intent
        Intent intent = getIntent();
        // -1 marks a missing extra, so the check below rejects it.
        int seconds = intent.getIntExtra("e_time", -1);

        // fail fast
        if (seconds < 0)
        {
            finish();
            return;
        }

        TextSwitcher textSwitcher = new TextSwitcher(this);
        textSwitcher.setFactory(this);
        // Sets the starting number; the task publishes the same value again at its first step.
        textSwitcher.setText(String.valueOf(seconds));

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setPadding(0, 18, 0, 0);
        linearLayout.addView(textSwitcher);

        // Each later setText fades the old number out and the new one in.
        textSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        textSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        // onStart runs again each time the activity is restarted, and each run creates a new task
        // and a new dialog.
        countDownTask = new CountDownTask(seconds, textSwitcher);
        countDownTask.execute();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.RedialDefaultMsg)
               .setView(linearLayout)
               .setNegativeButton(R.string.Cancel,
                   new DialogInterface.OnClickListener()
                   {
                       @Override
                       public final void onClick(DialogInterface dialog, int which)
                       {
                           // cancel(true) interrupts the sleep, which ends runCountdown; a
                           // cancelled task skips onPostExecute, so no call is placed.
                           countDownTask.cancel(true);
                           SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActCountDownRedialDialog.this).edit();
                           editor.putBoolean("is_call_speaker_on", false);
                           CallUtils.commitEditor(editor);
                           finish();
                       }
                   }
               )
               .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        CallUtils.sendAnalyticsEvent("Remarcar", (Intent) null);
    }

    @Override
    public void onBackPressed()
    {
        // disable back button
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Release happens only when the activity is ending; a plain pause keeps the lock.
        if (isFinishing()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy()
    {
        // countDownTask is null when onStart returned early because of a bad "e_time".
        if (countDownTask != null)
        {
            countDownTask.cancel(true);
        }
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
        super.onDestroy();
    }

    final class CountDownTask extends AsyncTask<Void, Integer, Void>
    {
        private int secondsLeft;
        private TextSwitcher switcher;

        CountDownTask(int seconds, TextSwitcher textSwitcher)
        {
            secondsLeft = seconds;
            switcher = textSwitcher;
        }

        @Override
        protected final Void doInBackground(Void... params)
        {
            return runCountdown();
        }

        @Override
        protected final void onPostExecute(Void params)
        {
            super.onPostExecute(params);
            // Both checks keep a call from being placed after Cancel or after the activity started
            // finishing.
            if (!isCancelled() && !isFinishing())
            {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock callWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ActCountDownDialog");
                // The 5000 ms timeout lets this separate lock release itself while the call is
                // being started.
                callWakeLock.acquire(5000);
                Uri uri = Uri.parse("tel:" + Uri.encode(redialNumber));
                Intent i = new Intent(Intent.ACTION_CALL);
                i.setData(uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        }

        @Override
        protected final void onProgressUpdate(Integer[] values)
        {
            super.onProgressUpdate(values);
            // values[0] is the secondsLeft value passed to publishProgress.
            switcher.setText(String.valueOf(values[0]));
        }

        private Void runCountdown()
        {
            // Cancellation is checked only before the loop. Inside it, an interrupted sleep
            // ends the countdown.
            if (!isCancelled())
            {
                // The loop includes 0: a start of 3 shows 3, 2, 1 and 0 with a one-second sleep
                // after each, so about four seconds in total.
                while (secondsLeft >= 0)
                {
                    // display seconds left
                    publishProgress(secondsLeft);

                    // wait a second
                    try
                    {
                        // This is where cancel(true) interrupts the task.
                        TimeUnit.MILLISECONDS.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        return null;
                    }

                    secondsLeft--;
                }
            }

            return null;
        }
    }

    @Override
    public View makeView()
    {
        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textLarge));
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.WHITE);
        return textView;
    }
}
