/*
 * Reads a connection type code from ConnectivityManager once per start and stores it in a fresh
 * NetworkConnectionData. getResult returns that object without reading again. getTimeRequired is 0
 * because nothing is scheduled for later.
 */
package com.raltatia.datacollection.measurements.base;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.device.DeviceCapabilities;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

/**
 * Records the type of the active network at the moment start runs.
 */
public class WifiOnOffMeasurement2 extends Measurement implements DataProvider {
    /**
     * Null until start runs; each start replaces it.
     */
    public NetworkConnectionData result = null;

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public MeasurementResult getResult() {
        finish();
        return this.result;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.NETWORK_CONNECTION;
    }

    @Override
    public void start(MeasurementContext measurementContext) {
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append("perform() called with: instruction = [");
        sb.append(measurementContext);
        sb.append("]");
        String message = sb.toString();
        // The result is created before the checks below, so getResult returns a non-null object
        // after start even when no type is set.
        this.result = new NetworkConnectionData();

        int i;
        ConnectivityManager subject;
        NetworkInfo subject2;
        i = Build.VERSION.SDK_INT;
        // On API levels above 22, the type is read only when location is available; otherwise the
        // result keeps no connection type.
        if (i > 22 && !DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.isAvailable()) {
        }else {
            subject = (ConnectivityManager) AppContextHolder.context.getSystemService("connectivity");
            // getActiveNetworkInfo returns null when no network is active, and -1 is stored in
            // that case. Otherwise the ConnectivityManager type constant from getType is stored.
            subject2 = subject.getActiveNetworkInfo();
            if (subject2 != null) {
                this.result.setConnectionType(subject2.getType());
            } else {
                this.result.setConnectionType(-1);
            }
        }
    }
}
