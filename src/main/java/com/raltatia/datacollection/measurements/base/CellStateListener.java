package com.raltatia.datacollection.measurements.base;

import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The NR state of the serving cell (NetworkRegistrationInfo NR_STATE_*: 0 none, 1 restricted,
 * 2 not restricted, 3 connected), read from the service state's text as the platform gives no
 * public getter. A cell with NR connected is named "NR_NSA"; otherwise the name is empty.
 */
public class CellStateListener implements TelephonyStateListener {
    public static final Pattern NR_STATE = Pattern.compile("nrState\\s*=\\s*(\\w+)");
    public static final List<String> NR_STATES = Arrays.asList("NONE", "RESTRICTED", "NOT_RESTRICTED", "CONNECTED");

    public Integer nrState;

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        nrState = nrState(String.valueOf(serviceState));
    }

    /**
     * The NR state that the text names, or null.
     */
    public static Integer nrState(String text) {
        Matcher matcher = NR_STATE.matcher(text);
        int index = matcher.find() ? NR_STATES.indexOf(matcher.group(1)) : -1;
        return index >= 0 ? index : null;
    }

    @Override
    public void onSignalStrengthChanged(SignalStrength signalStrength) {
    }

    @Override
    public String getNetworkName() {
        return nrState != null && nrState == 3 ? "NR_NSA" : "";
    }

    @Override
    public Integer getCellValue() {
        return nrState;
    }

    @Override
    public Integer getSecondaryValue() {
        return null;
    }
}
