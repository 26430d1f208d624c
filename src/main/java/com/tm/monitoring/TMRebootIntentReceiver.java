/*
 * Whenever this receiver gets a broadcast, it resets the core counters, adds one to the persistent
 * reboot count and logs the new value; any exception is passed to AppCore.handleException.
 */
package com.tm.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.storage.prefs.Settings2;
import com.tm.util.Log;

public class TMRebootIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Counters are reset before the stored count changes, so if the reset throws, the
            // increment is skipped as well.
            AppCore.getInstance().resetCounters();

            int counter = Settings2.getRebootCount();
            counter++;
            Settings2.setRebootCount(counter);

            if (Log.enabled) {
                Log.info("REBOOT_COMPLETED", "reboot counter " + counter);
            }

        } catch (Exception ex) {
            AppCore.handleException(ex);
        }
    }
}
