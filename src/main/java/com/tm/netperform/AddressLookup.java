package com.tm.netperform;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The device's own addresses (every interface that is up, loopback left out), which the network
 * tests keep beside the servers they reached.
 */
public final class AddressLookup {

    private AddressLookup() {
    }

    public static Collection<InetAddress> getAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    addresses.addAll(Collections.list(nif.getInetAddresses()));
                }
            }
        } catch (Exception e) {
            Logger.error("RO.AddressLookup", e);
        }
        return addresses;
    }
}
