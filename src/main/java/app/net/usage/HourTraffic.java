package app.net.usage;

/**
 * The mobile bytes received and sent in one hour of the day.
 */
class HourTraffic {
    long rxBytes;
    long txBytes;

    /** More bytes in both directions together than the other hour. */
    boolean isHigherThan(HourTraffic other) {
        return rxBytes + txBytes > other.rxBytes + other.txBytes;
    }
}
