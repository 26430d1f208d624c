package com.ixvoza.netperform.speedtest;

import app.net.NetworkTypes;

/**
 * The network around a speed-test task at its start or end: Wi-Fi or not, the operator (MCC and
 * MNC), the GSM cell and location area, the radio technology and the instant reading the engine
 * took (Integer.MIN_VALUE when none).
 */
public class SpeedTestEnvironment {
    public boolean wifiConnected;
    public String mcc;
    public String mnc;
    public String cid;
    public String lac;
    public NetworkTypes.RadioType networkType;
    private int instantMeasure = Integer.MIN_VALUE;

    public void setInstantMeasure(int instantMeasure) {
        this.instantMeasure = instantMeasure;
    }

}
