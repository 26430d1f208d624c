/*
 * Holds whether Wi-Fi is on as a nullable Boolean and maps it to a connection state and a
 * one-column row. A static instance, created on first use, mirrors the last value passed to
 * setWifiOn on any WifiStatus object.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

public class WifiStatus implements MeasurementResult {
    /**
     * Created on the first getInstance call.
     */
    public static WifiStatus instance = null;
    /**
     * Null means unknown: getState then gives EMPTY and the row gets null.
     */
    public Boolean wifiOn;

    public static WifiStatus getInstance() {
        if (instance == null) {
            instance = new WifiStatus();
        }
        return instance;
    }

    @Override
    public ContentValues toContentValues(ContentValues content) {
        for (WifiStatusField field : WifiStatusField.values()) {
            // Only WIFI_ON receives wifiOn.
            ContentValuesHelper.put(content, field.getName(), field == WifiStatusField.WIFI_ON ? wifiOn : null);
        }

        return content;
    }

    @Override
    public ConnectionState getState() {
        return wifiOn == null ? ConnectionState.EMPTY : wifiOn ? ConnectionState.WIFI_ON : ConnectionState.WIFI_OFF;
    }

    public enum WifiStatusField implements FieldDefinition {
        WIFI_ON(3009000, Boolean.class);

        public final Class type;
        public final int code;

        WifiStatusField(int code, Class type) {
            this.type = type;
            this.code = code;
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
            return code;
        }
    }

    public void setWifiOn(boolean wifiOn) {
        this.wifiOn = wifiOn;
        // Also copies the value into the shared instance, so getInstance reflects the latest
        // setting made on any object; when this object is the instance, the second write repeats
        // the first.
        getInstance().wifiOn = wifiOn;
    }
}
