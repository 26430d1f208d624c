package app.encoding;

/**
 * Told the course of an upload of {@link ResultUploader}.
 */
public interface TransmissionListener {

    void onTransmissionStart(Transmission transmission);

    void onTransmissionResponse(Transmission transmission);

    void onTransmissionFailed(Transmission transmission);

    /** The server names the id of the config the client should run. */
    void onConfigReceived(long configId);

    /** The server's time (ms), from the reply. */
    void onServerTime(long time);
}
