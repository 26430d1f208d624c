package com.raltatia.datacollection.network;

import java.util.Objects;

/**
 * A service state (ServiceState.getState()) with the NR status and NR bearer that the telephony
 * state listeners worked out; two are equal when all three values are.
 */
public class ServiceState2 {
    public final int state;
    public final Integer nrStatus;
    public final Integer nrBearer;

    public ServiceState2(int state) {
        this(state, null, null);
    }

    public ServiceState2(int state, Integer nrStatus, Integer nrBearer) {
        this.state = state;
        this.nrStatus = nrStatus;
        this.nrBearer = nrBearer;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceState2)) {
            return false;
        }
        ServiceState2 other = (ServiceState2) o;
        return state == other.state && Objects.equals(nrStatus, other.nrStatus) && Objects.equals(nrBearer, other.nrBearer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, nrStatus, nrBearer);
    }
}
