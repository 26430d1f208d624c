package app.system.api;

/**
 * The phone as a test call drives it: its battery level, placing a call and ending it.
 */
public interface DeviceState {
    int getBatteryLevel();

    void dial(String number);

    void endCall();
}
