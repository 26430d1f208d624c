/*
 * Listens to one trigger sensor for about two seconds and sets a duration on a subclass-supplied
 * builder if the sensor fires. start looks up the shared SensorManager once and requests a trigger
 * on the sensor type the subclass names. It also schedules a SensorCrawler on a one-shot Timer to
 * cancel that request after 2000 ms. getResult cancels the request as well and returns the builder
 * as the result, so it can run before or after the timer task. Below API level 18, start does
 * nothing.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(18)
public abstract class SensorTriggerMeasurement extends Measurement implements DataProvider {
    /**
     * This is static, so one SensorManager is looked up and shared by every instance.
     * SensorCrawler reads it and relies on start having set it.
     */
    public static SensorManager sensorManager;
    public Sensor sensor;
    /**
     * Created once per instance and used both to request and to cancel, since cancelling must name
     * the same listener.
     */
    public final TriggerEventListener triggerListener;

    public SensorTriggerMeasurement() {
        this.triggerListener = new TriggerEventListener() {
            @Override
            public void onTrigger(final TriggerEvent triggerEvent) {
                final DurationSetter resultBuilder = SensorTriggerMeasurement.this.getResultBuilder();
                // Any trigger sets the duration to 2000 ms, the same length as the listening
                // window scheduled in start.
                resultBuilder.setDuration(2000L);
            }
        };
    }

    /**
     * The returned object must also implement MeasurementResult, because getResult casts it;
     * otherwise a ClassCastException is thrown.
     */
    public abstract DurationSetter getResultBuilder();

    public abstract int getSensorType();

    @Override
    public void start(MeasurementContext measurementContext) {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }
        if (sensorManager == null) {
            sensorManager = (SensorManager) AppContextHolder.context.getSystemService("sensor");
        }
        // Runs on every start and replaces any sensor from an earlier run. getDefaultSensor
        // returns null when the device lacks that type; then no trigger is requested, but the
        // timer is still scheduled.
        this.sensor = sensorManager.getDefaultSensor(this.getSensorType());
        final Sensor sensor = this.sensor;
        if (sensor != null) {
            sensorManager.requestTriggerSensor(this.triggerListener, sensor);
        }
        // Stop listening for the trigger after two seconds
        final Timer timer = new Timer();
        final SensorCrawler crawler = new SensorCrawler(this);
        crawler.timer = timer;
        timer.schedule(crawler, 2000L);
    }

    @Override
    public MeasurementResult getResult() {
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                // An IllegalArgumentException from cancelling is ignored, so getResult still
                // returns the builder.
                sensorManager.cancelTriggerSensor(this.triggerListener, this.sensor);
            }
            catch (IllegalArgumentException ex) {}
        }
        finish();
        return (MeasurementResult) this.getResultBuilder();
    }

    public class SensorCrawler extends TimerTask {
        public final SensorTriggerMeasurement measurement;
        /**
         * Set by start right after construction; the task cancels its own timer so the timer
         * thread ends after this single run.
         */
        private Timer timer;
        
        public SensorCrawler(final SensorTriggerMeasurement measurement) {
            this.measurement = measurement;
        }
        
        @Override
        public void run() {
            final TriggerEventListener triggerListener = this.measurement.triggerListener;
            if (triggerListener != null) {
                try {
                    SensorTriggerMeasurement.sensorManager.cancelTriggerSensor(triggerListener, this.measurement.sensor);
                }
                catch (IllegalArgumentException ex) {}
            }
            if (this.timer != null) {
                this.timer.cancel();
            }
        }
    }
}
