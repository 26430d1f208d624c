package com.raltatia.datacollection.network;

/**
 * A service state with its 5G (NR) status and bearer, compared by value.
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
        return state == other.state && java.util.Objects.equals(nrStatus, other.nrStatus)
                && java.util.Objects.equals(nrBearer, other.nrBearer);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(state, nrStatus, nrBearer);
    }
}
