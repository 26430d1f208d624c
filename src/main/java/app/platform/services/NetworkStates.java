package app.platform.services;

/**
 * States of the device's network settings.
 */
public final class NetworkStates {

    private NetworkStates() {
    }

    /** Whether mobile data is switched on. */
    public enum DataState {
        UNKNOWN(-1), DISABLED(0), ENABLED(1);

        private final int value;

        DataState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
