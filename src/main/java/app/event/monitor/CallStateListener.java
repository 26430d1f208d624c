package app.event.monitor;

/**
 * Use this callback to get information about phone call state
 *
 */
public interface CallStateListener {

    /**
     * @param state the current call state
     * @param incomingNumber the incoming phone number.
     */
    void onCallStateChanged(int state, String incomingNumber);
}
