package com.raltatia.datacollection.network;

import android.telephony.ServiceState;

/**
 * Forwards only the service state value. No analyzers run, unlike in ServiceStateTracker.
 */
public class BasicServiceStateReporter extends NetworkStateDetector {

    public BasicServiceStateReporter(TelephonyProvider telephonyHelper) {
        super(telephonyHelper);
    }

    public BasicServiceStateReporter(TelephonyProvider telephonyHelper, StateListener listener) {
        super(telephonyHelper, listener);
    }

    /**
     * Passes the state of the received service state on using {@link #handleState(ServiceState2)}.
     * No additional info is computed.
     *
     * @param serviceState the received {@link ServiceState}
     */
    @Override
    public void handleServiceState(ServiceState serviceState) {
        // The resulting ServiceState2 carries only this state value.
        final int state = serviceState.getState();
        ServiceState2 serviceState2 = new ServiceState2(state);

        final String msg = "onNewServiceState() called with: serviceState = [" + serviceState.toString() + "]";

        handleState(serviceState2);
    }
}
