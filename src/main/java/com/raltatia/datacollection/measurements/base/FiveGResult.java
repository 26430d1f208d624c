package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;

/**
 * The 5G fields of the listener that named the network most precisely: the network name, the NR
 * status and the NR bearer.
 */
public class FiveGResult implements MeasurementResult {
    public final String networkName;
    public final Integer nrStatus;
    public final Integer nrBearer;

    public FiveGResult(TelephonyStateListener listener) {
        networkName = listener.getNetworkName();
        nrStatus = listener.getCellValue();
        nrBearer = listener.getSecondaryValue();
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        ContentValuesHelper.put(values, "NR_NETWORK_NAME", networkName);
        ContentValuesHelper.put(values, "NR_STATUS", nrStatus);
        ContentValuesHelper.put(values, "NR_BEARER", nrBearer);
        return values;
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }
}
