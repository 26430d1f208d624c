package com.raltatia.datacollection.network;

/**
 * Callbacks which receive service state updates.
 */
public interface StateListener {
    /**
     * Both callbacks receive the combined ServiceState2, not the platform ServiceState.
     */
    void onStateUpdated(ServiceState2 newState);
    void onStateChanged(ServiceState2 newState);
}
