package com.raltatia.datacollection;

import android.os.Build;

/**
 * The context cell readings are taken in, handed to the telephony provider and the cell records:
 * the API level (which getters the platform has) and the network operator of the SIM the cells
 * were read on.
 */
public class CellDataContext {
    public final int sdkVersion;
    public final String operator;

    public CellDataContext() {
        this(Build.VERSION.SDK_INT, null);
    }

    public CellDataContext(int sdkVersion, String operator) {
        this.sdkVersion = sdkVersion;
        this.operator = operator;
    }
}
