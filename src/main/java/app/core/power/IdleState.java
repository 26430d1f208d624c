package app.core.power;

/**
 * Device idle (doze) mode as PowerStateReceiver reports it to PowerStateListener.
 */
public enum IdleState {
    ACTIVE,
    INACTIVE
}
