package app.radio.trace;

/**
 * One network usage event as UsageProvider.queryNetworkSummaries returns it; ConnectionFilter
 * filters them by type.
 */
public class UsageEvent {

    public enum EventType {
        CONNECTED,
        DISCONNECTED
    }

    private final EventType type;

    public UsageEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
