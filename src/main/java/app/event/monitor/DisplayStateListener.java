package app.event.monitor;

/**
 * Receives screen state changes from DisplayStateObservable.
 */
public interface DisplayStateListener {

    void onDisplayStateOn(DisplayStateObservable.DisplayState state);

    void onDisplayStateOff(DisplayStateObservable.DisplayState state);
}
