/*
 * Receives host-resolution callbacks for a DownloadTest. It stores the resolved IP and host in the
 * test's result and logs IP_HOST_DETECTED, or logs IP_HOST_ERROR. The MAC address is ignored.
 */
package com.raltatia.datacollection.measurements.speedtest.download;

import com.raltatia.datacollection.network.HostListener;

public class IpHostListener implements HostListener {

    public final DownloadTest test;

    public IpHostListener(DownloadTest test) {
        this.test = test;
    }

    @Override
    public void onHostDetected(String ip, String host, String macAddress) {
        DownloadTest.getResult(this.test).serverIp = ip;
        DownloadTest test = this.test;
        test.result.serverHost = host;
        DownloadTest.sendEvent(test, "IP_HOST_DETECTED", null);
    }

    @Override
    public void onHostError() {
        DownloadTest.sendEvent(test, "IP_HOST_ERROR", null);
    }
}
