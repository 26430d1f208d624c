package com.raltatia.datacollection.network;

import android.telephony.ServiceState;

import com.raltatia.datacollection.measurements.base.CellStateListener;
import com.raltatia.datacollection.measurements.base.DataStateListener;
import com.raltatia.datacollection.measurements.base.EmptyPhoneStateListener;
import com.raltatia.datacollection.measurements.base.TelephonyStateListener;

import java.util.Arrays;
import java.util.List;

public class ServiceStateTracker extends NetworkStateDetector {

    /**
     * A fixed-size list. Its order decides which analyzer wins when network names have equal
     * length.
     */
    public List<TelephonyStateListener> analyzers = Arrays.<TelephonyStateListener>asList(
            new EmptyPhoneStateListener(),
            new CellStateListener(),
            new DataStateListener()
    );

    public ServiceStateTracker(TelephonyProvider telephonyHelper) {
        super(telephonyHelper);
    }

    public ServiceStateTracker(TelephonyProvider telephonyHelper, StateListener listener) {
        super(telephonyHelper, listener);
    }

    /**
     * Passes the received service state on using {@link #handleState(ServiceState2)}.
     * <p>
     * {@link ServiceState2} is a combined class from {@link ServiceState} and complementary information
     * taken from the listener with the longest network name. See the list of {@link #analyzers} to see
     * which ones are registered.
     *
     * @param serviceState the received {@link ServiceState}
     */
    @Override
    public void handleServiceState(ServiceState serviceState) {
        int state;
        Integer cellState;
        String networkName = "";
        Integer signalStrength;
        TelephonyStateListener bestAnalyzer = null;

        // update the analyzers
        for (TelephonyStateListener analyzer : analyzers) {
            analyzer.onServiceStateChanged(serviceState);

            String networkClass = analyzer.getNetworkName();
            // The first analyzer is always taken while networkName is empty. After that only a
            // strictly longer name wins. For names "LTE", "UMTS", "NR", "UMTS" is chosen.
            if (networkName.isEmpty() || networkClass.length() > networkName.length()) {
                // we want to get most precise network name out of all of them
                bestAnalyzer = analyzer;
                networkName = networkClass;
            }
        }

        // get the most precise values
        state = serviceState.getState();
        // bestAnalyzer is non-null whenever analyzers is non-empty, because the first iteration
        // always assigns it.
        cellState = bestAnalyzer.getCellValue();
        signalStrength = bestAnalyzer.getSecondaryValue();

        // pass the data
        ServiceState2 state2 = new ServiceState2(state, cellState, signalStrength);

        final String msg = "onNewServiceState() called with: serviceState = [" + serviceState.toString() + "]";

        handleState(state2);
    }
}
