package app.event.monitor;

/**
 * Despite its name, this receives screen state changes from DisplayStateObservable.
 */
public interface CallStateListener {

    void onDisplayStateOn(DisplayStateObservable.DisplayState state);

    void onDisplayStateOff(DisplayStateObservable.DisplayState state);
}
