package app.telephony.sim;

/**
 * Byte counters for Wi-Fi and mobile traffic, where -1 means nothing has been recorded yet.
 */
public class TrafficCounters {

    public long wifiRx;
    public long wifiTx;

    public long mobileRx;
    public long mobileTx;

    public TrafficCounters() {

        reset();
    }

    public void reset() {

        // -1 lets the add methods tell a first sample from an accumulated total. The public fields
        // can therefore read -1 directly, while the getters report 0.
        wifiRx = -1;
        wifiTx = -1;
        mobileRx = -1;
        mobileTx = -1;
    }

    /**
     * Adds Rx and Tx bytes of mobile type
     *
     * @param rxBytes bytes received
     * @param txBytes bytes transmitted
     */
    public void addMobile(long rxBytes, long txBytes) {

        // Negative inputs are ignored. The first non-negative value replaces -1, and later values
        // are added: after reset, addMobile(100, -1) then addMobile(50, 20) leaves rx 150 and tx
        // 20.
        if (rxBytes >= 0) {
            if (mobileRx >= 0) {
                mobileRx += rxBytes;
            } else {
                mobileRx = rxBytes;
            }
        }
        if (txBytes >= 0) {
            if (mobileTx >= 0) {
                mobileTx += txBytes;
            } else {
                mobileTx = txBytes;
            }
        }
    }

    /**
     * Adds Rx and Tx bytes of Wifi type
     *
     * @param rxBytes bytes received
     * @param txBytes bytes transmitted
     */
    public void addWifi(long rxBytes, long txBytes) {

        if (rxBytes >= 0) {
            if (wifiRx >= 0) {
                wifiRx += rxBytes;
            } else {
                wifiRx = rxBytes;
            }
        }
        if (txBytes >= 0) {
            if (wifiTx >= 0) {
                wifiTx += txBytes;
            } else {
                wifiTx = txBytes;
            }
        }
    }

    public long getWifiRx() {

        // Clamps the unset marker to 0, so the totals below never subtract the -1 markers.
        if (wifiRx < 0) {
            return 0;
        } else {
            return wifiRx;
        }
    }

    public long getWifiTx() {

        if (wifiTx < 0) {
            return 0;
        } else {
            return wifiTx;
        }
    }

    public long getMobileRx() {

        if (mobileRx < 0) {
            return 0;
        } else {
            return mobileRx;
        }
    }

    public long getMobileTx() {

        if (mobileTx < 0) {
            return 0;
        } else {
            return mobileTx;
        }
    }

    public long getTotalRx() {

        // Sums the clamped values; for example, Wi-Fi rx unset and mobile rx 300 give 300.
        return getWifiRx() + getMobileRx();
    }

    public long getTotalTx() {

        return getWifiTx() + getMobileTx();
    }
}
