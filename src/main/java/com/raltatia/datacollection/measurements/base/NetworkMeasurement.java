package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.connectivity.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.network.NetworkInfo2;
import com.raltatia.datacollection.network.SubscriptionTelephonyProvider;

/**
 * Reads the network in use: start takes the network source, refresh reads it again.
 */
public class NetworkMeasurement {
    public NetworkInfoProvider source;
    public NetworkInfo2 info;

    public void start(MeasurementContext context) {
        source = new NetworkInfoProvider(AppContextHolder.context, SubscriptionTelephonyProvider.Holder.INSTANCE);
        refresh();
    }

    public void refresh() {
        info = source.read();
    }
}
