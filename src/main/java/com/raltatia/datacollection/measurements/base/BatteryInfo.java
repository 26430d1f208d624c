/*
 * Captures a battery-status broadcast as plain fields, derives a low-battery connection state from
 * them, and writes each field out as a named value. parseIntent must run first. Until then every
 * int is 0, the technology is null and present is false, so getState on a fresh object reports
 * BATTERY_LOW. toContentValues walks BatteryField in declaration order and picks the matching
 * field through a switch, so adding a field needs both an enum constant and a case.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

/**
 * Provides battery info read from battery intent extras.
 */
public class BatteryInfo implements MeasurementResult {
    /**
     * Raw level as given in the extra, or -1 when absent; nothing here divides it by batteryScale.
     */
    public int batteryLevel;
    public int batteryScale;
    public int batteryHealth;
    public int batteryPlugged;
    public int batteryStatus;
    public String batteryTechnology;
    public int batteryTemperature;
    public int batteryVoltage;
    public boolean batteryPresent;

    /**
     * A null intent leaves every field at its previous value. Missing int extras become -1, a
     * missing technology becomes null, and a missing present flag defaults to true.
     */
    public void parseIntent(Intent intent) {
        if (intent == null) return;
        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        batteryPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
    }

    @Override
    public ConnectionState getState() {
        // The threshold applies to the raw level, so a missing level of -1 also counts as low.
        boolean isBatteryLowState = batteryLevel <= 15;
        boolean isBatteryChargingOrFull = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
        boolean isBatteryChargePlugged = batteryPlugged == BatteryManager.BATTERY_PLUGGED_USB
                || batteryPlugged == BatteryManager.BATTERY_PLUGGED_AC;

        // >=17 is JELLY_BEAN_MR1
        boolean isWirelessChargePlugged =
                Build.VERSION.SDK_INT >= 17 &&
                        batteryPlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        // Low only when all three conditions hold. Level 10, discharging and plugged 0 gives
        // BATTERY_LOW, while the same level on USB or AC power, or with status charging or full,
        // gives BATTERY_OKAY.
        return (isBatteryLowState && !isBatteryChargingOrFull && !(isBatteryChargePlugged ||
                isWirelessChargePlugged)) ? ConnectionState.BATTERY_LOW :
                ConnectionState.BATTERY_OKAY;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        // Iterates in enum declaration order, and each constant's name() becomes the output key.
        for (BatteryField field : BatteryField.values()) {
            String name = field.getName();

            Object value;
            switch (field) {
                case BT_LEVEL:
                    value = batteryLevel;
                    break;
                case BT_SCALE:
                    value = batteryScale;
                    break;
                case BT_HEALTH:
                    value = batteryHealth;
                    break;
                case BT_PLUGGED:
                    value = batteryPlugged;
                    break;
                case BT_STATUS:
                    value = batteryStatus;
                    break;
                case BT_TECH:
                    value = batteryTechnology;
                    break;
                case BT_TEMP:
                    value = batteryTemperature;
                    break;
                case BT_VOLT:
                    value = batteryVoltage;
                    break;
                case BT_PRESENT:
                    value = batteryPresent;
                    break;
                // Reached only by a constant added to BatteryField without its own case, which is
                // then written with a null value.
                default:
                    value = null;
                    break;
            }

            ContentValuesHelper.put(cv, name, value);
        }

        return cv;
    }

    public enum BatteryField implements FieldDefinition {
        /**
         * Each constant pairs its output type with a minimum version returned by getMinVersion,
         * and all nine share the same minimum here.
         */
        BT_LEVEL(3000000, Integer.class),
        BT_SCALE(3000000, Integer.class),
        BT_HEALTH(3000000, Integer.class),
        BT_PLUGGED(3000000, Integer.class),
        BT_STATUS(3000000, Integer.class),
        BT_TECH(3000000, String.class),
        BT_TEMP(3000000, Integer.class),
        BT_VOLT(3000000, Integer.class),
        BT_PRESENT(3000000, Boolean.class);

        public final Class type;
        public final int minVersion;

        BatteryField(int minVersion, Class type) {
            this.type = type;
            this.minVersion = minVersion;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getMinVersion() {
            return minVersion;
        }
    }

}
