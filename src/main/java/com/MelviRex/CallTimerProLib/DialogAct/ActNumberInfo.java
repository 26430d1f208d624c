/*
 * Small floating window that shows a number's call type, country and operator from the String
 * array extra e_ni. It can show over the lock screen and lets outside touches pass through, while
 * still getting ACTION_OUTSIDE. It finishes on a tap on its content, an outside touch, or onPause,
 * which also unregisters its receiver. It also hands itself to a DismissRunnable posted after five
 * seconds and to a FinishBroadcastReceiver registered for the local action_finish_fa broadcast.
 */
package com.MelviRex.CallTimerProLib.DialogAct;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gary.NoTePases.R;
import com.MelviRex.common.ActivityStyler;

/** Small window showing the type, country and operator of a number **/
public class ActNumberInfo extends Activity implements View.OnClickListener {

    private BroadcastReceiver finishReceiver;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityStyler.apply(this);

        // No title for dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set window properties
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // NOT_TOUCH_MODAL passes outside touches to the windows behind, and WATCH_OUTSIDE_TOUCH
        // still delivers the ACTION_OUTSIDE event that onTouchEvent uses to finish.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // From Ice Cream Sandwich on, the window sits in the top right corner; older versions
        // center it at the top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
        else
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.act_number_info);

        // Dismiss dialog on click
        findViewById(R.id.llNumberInfo).setOnClickListener(this);

        // Fill in the number info
        Intent intent = getIntent();
        String[] numberInfo = intent.getStringArrayExtra("e_ni");
        if (numberInfo != null) {
            // Array layout used here: index 0 is a type code (1 picks the Domestic string,
            // anything else Mobile), 1 is the country, 2 the operator and 3 the text before the
            // slash; {"1","Spain","Op","555"} gives "555/" plus the Domestic string.
            String callType = getString(Integer.parseInt(numberInfo[0]) == 1 ? R.string.Domestic : R.string.Mobile);
            String call = numberInfo[3] + "/" + callType;
            ((TextView) findViewById(R.id.tv1)).setText(call);

            TextView tv2 = (TextView) findViewById(R.id.tv2);
            String countryName = numberInfo[1];
            String operatorName = numberInfo[2];
            // The second line is hidden only when both names are empty; the operator is printed
            // first, so an empty operator with country "Spain" still shows ", Spain".
            if (TextUtils.isEmpty(countryName) && TextUtils.isEmpty(operatorName)) {
                tv2.setVisibility(View.GONE);
            }
            else {
                String countryAndOperator = String.format("%s, %s", numberInfo[2], numberInfo[1]);
                tv2.setText(countryAndOperator);
            }
        }

        // Close automatically after five seconds when e_d is 2 (the default)
        int duration = intent.getIntExtra("e_d", 2);
        if (duration == 2) {
            new Handler().postDelayed(new DismissRunnable(this), 5000);
        }

        // Setup broadcast receiver to finish the activity
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("action_finish_fa");
        finishReceiver = new FinishBroadcastReceiver(this);
        localBroadcastManager.registerReceiver(finishReceiver, finishFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onCreate; finishing here as well means the window does
        // not outlive being paused.
        localBroadcastManager.unregisterReceiver(finishReceiver);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.llNumberInfo) {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            finish();
        }
        // The event is left unconsumed in every case.
        return false;
    }
}
