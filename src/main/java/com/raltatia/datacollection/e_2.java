package com.raltatia.datacollection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.exceptions.ClientConfig;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;
import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.sending.MeasurementDispatcher;
import com.raltatia.datacollection.sending.SendingCoreReceiver;

/**
 * The SDK's facade: the collection id, start and stop.
 */
public final class e_2 {

    /**
     * The id this device's uploads carry; made once and kept.
     */
    public static String a(Context context) {
        AppContextHolder.init(context);
        return DeviceInfo.getInstance().getDeviceIdTime();
    }

    /**
     * Starts collecting and uploading, and keeps the SDK on across restarts.
     */
    public static void b(Context context) throws SdkNotInitialisedException {
        init(context);
        LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit().putBoolean("sdk_enabled", true).apply();
        RoutineService.start(AppContextHolder.context);
        MeasurementDispatcher.scheduleNextSend(AppContextHolder.context);
    }

    /**
     * Stops collecting and uploading: the routine, the upload job and its alarm.
     */
    public static void c(Context context) throws SdkNotInitialisedException {
        init(context);
        Context app = AppContextHolder.context;
        LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit().putBoolean("sdk_enabled", false).apply();
        RoutineService.stop(app);
        RoutineManager.RoutineManagerHolder.instance.reset();
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(-1930356100);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(
                app, 20191009, new Intent(app, SendingCoreReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static void init(Context context) throws SdkNotInitialisedException {
        AppContextHolder.init(context);
        if (ClientConfig.get() == null) {
            throw new SdkNotInitialisedException("The data-collection SDK has no client id and HMAC key");
        }
    }
}
