/*
 * A result with no fields of its own; its state says whether the device is booting or shutting
 * down, read from the stored "is_device_shutting_down" flag, which gives DEVICE_BOOT when unset.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.LocalPrefs;

public class DeviceBootState implements MeasurementResult {

    @Override
    public ConnectionState getState() {
        return LocalPrefs.LocalPrefsHolder.instance.getPreferences().getBoolean("is_device_shutting_down", false) ? ConnectionState.DEVICE_SHUTDOWN : ConnectionState.DEVICE_BOOT;
    }

    @Override
    public ContentValues toContentValues(ContentValues content) {
        // Adds nothing; the row is returned unchanged.
        return content;
    }
}
