package app.core.power;

/**
 * Power save mode as PowerStateReceiver reports it to PowerStateListener.
 */
public enum PowerSaveState {
    ACTIVE,
    INACTIVE
}
