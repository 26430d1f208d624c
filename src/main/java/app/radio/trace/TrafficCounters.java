/*
 * Mutable holder for Wi-Fi and mobile Rx/Tx byte counts, with in-place copy, add and subtract and
 * per-network totals.
 */
package app.radio.trace;

public class TrafficCounters {

    public long wifiRx = 0;
    public long wifiTx = 0;
    public long mobileRx = 0;
    public long mobileTx = 0;

    public void copyFrom(TrafficCounters other) {
        wifiRx = other.wifiRx;
        wifiTx = other.wifiTx;
        mobileRx = other.mobileRx;
        mobileTx = other.mobileTx;
    }

    public void add(TrafficCounters other) {
        wifiRx += other.wifiRx;
        wifiTx += other.wifiTx;
        mobileRx += other.mobileRx;
        mobileTx += other.mobileTx;
    }

    /**
     * Subtracts field by field. For example, wifiRx 900 minus 300 leaves 600. No check keeps
     * results from going negative.
     */
    public void subtract(TrafficCounters other) {
        wifiRx -= other.wifiRx;
        wifiTx -= other.wifiTx;
        mobileRx -= other.mobileRx;
        mobileTx -= other.mobileTx;
    }

    public long getWifiTotal() { return wifiRx + wifiTx; }

    public long getMobileTotal() { return mobileRx + mobileTx; }
}
