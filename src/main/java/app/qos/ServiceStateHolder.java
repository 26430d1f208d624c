/*
 * Wraps a ServiceState that may be null, so callers can read its state code with a fallback;
 * getStateOr returns the given default when no state is held.
 */
package app.qos;

import android.telephony.ServiceState;

public class ServiceStateHolder {

    private ServiceState state;

    public ServiceStateHolder() {
        state = null;
    }

    public ServiceStateHolder(ServiceState serviceState) {
        state = serviceState;
    }

    public ServiceState getServiceState() {
        return state;
    }

    public int getStateOr(int defaultState) {
        if (state == null) {
            return defaultState;
        }
        return state.getState();
    }
}
