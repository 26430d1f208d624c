package com.ixvoza.netperform.event;

/**
 * Receives the server events that the SDK's event engine validated.
 */
public interface NetPerformEventListener {
    void onValidatedEvent(NetPerformEvent event);
}
