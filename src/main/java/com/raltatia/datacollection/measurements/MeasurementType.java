package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.base.ApplicationStatusMeasurement;
import com.raltatia.datacollection.measurements.base.BatteryMeasurement;
import com.raltatia.datacollection.measurements.base.CallInOutMeasurement;
import com.raltatia.datacollection.measurements.base.CallParametersMeasurement;
import com.raltatia.datacollection.measurements.base.CellScan;
import com.raltatia.datacollection.measurements.base.CurrentWifi;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurement;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurement2;
import com.raltatia.datacollection.measurements.base.DeviceOnOffMeasurement;
import com.raltatia.datacollection.measurements.base.DeviceStatusMeasurement;
import com.raltatia.datacollection.measurements.base.EmptyMeasurement;
import com.raltatia.datacollection.measurements.base.EsimStatusMeasurement;
import com.raltatia.datacollection.measurements.base.FiveGMeasurement;
import com.raltatia.datacollection.measurements.base.HumiditySensor;
import com.raltatia.datacollection.measurements.base.IntensiveDataCheckMeasurement;
import com.raltatia.datacollection.measurements.base.LightMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.OrientationMeasurement;
import com.raltatia.datacollection.measurements.base.PressureMeasurement;
import com.raltatia.datacollection.measurements.base.ProximitySensor;
import com.raltatia.datacollection.measurements.base.RecentLocationCheck;
import com.raltatia.datacollection.measurements.base.ScreenOnOffMeasurement;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurement;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurement;
import com.raltatia.datacollection.measurements.base.SignificantMotionMeasurement;
import com.raltatia.datacollection.measurements.base.StepCounterMeasurement;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurement;
import com.raltatia.datacollection.measurements.base.TimeMeasurement;
import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurement;
import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurement2;
import com.raltatia.datacollection.measurements.core.CoreMeasurement;
import com.raltatia.datacollection.measurements.speedtest.SpeedTest2;

/**
 * The registry of measurements: each type names the class that measures it. A type without a
 * class (null) is not measured.
 */
public enum MeasurementType {
    EMPTY(EmptyMeasurement.class),
    DAILY(null),
    CORE(CoreMeasurement.class),
    TIME(TimeMeasurement.class),
    BATTERY(BatteryMeasurement.class),
    SCREEN_ON_OFF(ScreenOnOffMeasurement.class),
    ORIENTATION(OrientationMeasurement.class),
    WIFI_ON_OFF(WifiOnOffMeasurement.class),
    NETWORK_CONNECTION(WifiOnOffMeasurement2.class),
    CURRENT_WIFI(CurrentWifi.class),
    APPLICATION_STATUS(ApplicationStatusMeasurement.class),
    DEVICE_ON_OFF(DeviceOnOffMeasurement.class),
    SYSTEM_STATUS(DeviceStatusMeasurement.class),
    ESIM_STATUS(EsimStatusMeasurement.class),
    DATA_USAGE(DataUsageMeasurement2.class),
    APP_DATA_USAGE(DataUsageMeasurement.class),
    CHECK_INTENSIVE_DATA_TRANSFER(IntensiveDataCheckMeasurement.class),
    TEMPERATURE(TemperatureMeasurement.class),
    PRESSURE(PressureMeasurement.class),
    LIGHT(LightMeasurement.class),
    HUMIDITY(HumiditySensor.class),
    PROXIMITY(ProximitySensor.class),
    STEP_OCCURRED(StepCounterMeasurement.class),
    SIGNIFICANT_MOTION(SignificantMotionMeasurement.class),
    SIGNAL_STRENGTH(SignalStrengthMeasurement.class),
    SERVICE_STATE(ServiceStateMeasurement.class),
    // cell, call and location measurements
    CELL_SCAN(CellScan.class),
    FIVE_G_FIELDS(FiveGMeasurement.class),
    CALL_PARAMETERS(CallParametersMeasurement.class),
    CALL_IN_OUT(CallInOutMeasurement.class),
    LOCATION(LocationMeasurement.class),
    CHECK_HAS_RECENT_LOCATION(RecentLocationCheck.class),
    // speed test
    SPEED(SpeedTest2.class),
    // video sessions a host player reports to playback.VideoPlaybackMonitor
    VIDEO(null);

    public final Class<? extends Measurement> measurementClass;
    public Measurement measurement;

    MeasurementType(Class<? extends Measurement> measurementClass) {
        this.measurementClass = measurementClass;
    }

    /**
     * The measuring class; a type that has none answers {@link Measurement} itself.
     */
    public Class<? extends Measurement> getMeasurementClass() {
        return measurementClass != null ? measurementClass : Measurement.class;
    }

    /**
     * The one instance of this type's measurement, so its last result stays readable; null for a
     * type without a class.
     */
    public synchronized Measurement getMeasurement() {
        if (measurement == null && measurementClass != null) {
            try {
                measurement = measurementClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                return null;
            }
        }
        return measurement;
    }
}
