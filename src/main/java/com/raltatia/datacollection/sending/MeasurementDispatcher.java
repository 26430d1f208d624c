package com.raltatia.datacollection.sending;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.ConfigurationValues;
import com.raltatia.datacollection.exceptions.ClientConfig;
import com.raltatia.datacollection.exceptions.ExceptionSaver;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.core.CoreMeasurement;
import com.raltatia.datacollection.measurements.core.CoreMeasurementResult;

/**
 * Stores a core result and, when the send window says so, uploads everything pending; then
 * schedules the next send.
 */
public class MeasurementDispatcher {
    public ExceptionSaver exceptionSaver;
    public final SendingStore store = new SendingStore();

    public void dispatch(MeasurementType type, CoreMeasurement measurement, CoreMeasurementResult result,
                         SendMode mode, ConfigurationValues values) {
        try {
            if (result != null) {
                MeasurementContext context = new MeasurementContext(mode.name().toLowerCase(Locale.ROOT), type, true);
                MeasurementDatabase.getInstance().store(context, type, result.toContentValues(new ContentValues()));
            }
            ClientConfig clientConfig = ClientConfig.get();
            if (clientConfig != null && SendingScheduler.shouldSend(values.configuration, store)) {
                new UploadTask(new SendingParams(clientConfig, values.configuration), store.new UploadResult(SendMode.DAILY)).run();
            }
            store.setLastCheckTime(SendMode.DAILY, System.currentTimeMillis());
        } catch (RuntimeException e) {
            if (exceptionSaver != null) {
                exceptionSaver.save(e);
            }
        }
        scheduleNextSend(AppContextHolder.context);
    }

    /**
     * Schedules the upload for the next send window: a job from API 26, an alarm before.
     */
    public static void scheduleNextSend(Context context) {
        long delay = SendingScheduler.msUntilNextSend(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= 26) {
            SendingCoreService.scheduleJob(context, delay);
        } else {
            SendingCoreReceiver.scheduleAlarm(context, delay);
        }
    }

    public enum SendMode {
        STANDARD,
        DAILY
    }

    public static final class DispatcherHolder {
        public static final MeasurementDispatcher instance = new MeasurementDispatcher();
    }
}
