package com.MelviRex.CallTimerProLib.Utils;

import android.app.Activity;
import android.net.TrafficStats;
import android.text.format.Formatter;

import androidx.appcompat.app.AlertDialog;

import com.gary.NoTePases.R;

/**
 * Tests whether the device counts data by network, which the data usage needs: shows the mobile
 * and the Wi-Fi bytes counted since the device started, or that mobile data is not counted.
 */
public class DataUsageTester {
    private final Activity activity;

    public DataUsageTester(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        long mobile = TrafficStats.getMobileRxBytes();
        long total = TrafficStats.getTotalRxBytes();
        String message;
        if (mobile == TrafficStats.UNSUPPORTED || total == TrafficStats.UNSUPPORTED) {
            message = activity.getString(R.string.DataUsageTestUnsupported);
        } else {
            mobile += TrafficStats.getMobileTxBytes();
            total += TrafficStats.getTotalTxBytes();
            message = activity.getString(R.string.DataUsageTestResult, Formatter.formatFileSize(activity, mobile),
                    Formatter.formatFileSize(activity, Math.max(0, total - mobile)));
        }
        new AlertDialog.Builder(activity).setTitle(R.string.DataUsageTest).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
