package com.tm.speedtest.server;

/**
 * A speed-test server as the engine chose it, handed to {@code SpeedTestCallback.onInfo}: its
 * name (the server list's label) and its address.
 */
public class ServerInfo {
    private final String name;
    private final String url;

    public ServerInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return name + " " + url;
    }
}
