/*
 * Watches the SMS content provider while the service runs and, after each change, reads messages
 * on a background thread, starting an SMS plan update when the reader reports new data. onCreate
 * registers the observer on SmsReader.CONTENT_URI with descendant notifications enabled, and
 * onDestroy unregisters it. START_STICKY asks the system to recreate the service after it is
 * killed. Binding is not offered, so clients can only start it.
 */
package com.MelviRex.CallTimerProLib.PlanUpdater;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.util.AppHelper;

public class SmsService extends Service {
    private Handler handler;
    private SmsObserver smsObserver;
    private AppHelper appHelper;

    @Override
    public void onCreate() {
        appHelper= AppHelper.getInstance(this);
        super.onCreate();
        // The Handler is bound to the thread running onCreate, so onChange callbacks arrive there;
        // the same handler is also given to updateFromSms.
        handler = new Handler();
        smsObserver = new SmsObserver(new SmsReader(this), handler);
        getContentResolver().registerContentObserver(
                SmsReader.CONTENT_URI,
                true, smsObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(smsObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public  IBinder onBind(Intent intent) {
        return null;
     }

    public final class SmsObserver extends ContentObserver {
        private SmsReader smsReader;

        public SmsObserver(SmsReader smsReader, Handler handler) {
            super(handler);
            this.smsReader = smsReader;
        }

        @Override
        public final void onChange(boolean selfChange) {
            // onChange runs on the handler's thread, so the SMS read and the plan update are
            // handed to BackgroundExecutor to keep that thread free.
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    int simSlot = CallUtils.getSimSlot(SmsService.this);
                    // A PlanUpdateTask for SMS usage starts only when updateFromSms returns true
                    // for the current SIM slot.
                    if (smsReader.updateFromSms(simSlot, true, handler)) {
                        new PlanUpdateTask(UsageType.SMS).execute(SmsService.this);
                    }
                }
            });
        }
    }
}
