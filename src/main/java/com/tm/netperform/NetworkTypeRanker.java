package com.tm.netperform;

import app.speedtest.engine.NetworkSnapshot;
import app.net.NetworkTypes.RadioType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for bundling together the network type ranking and best network picking logic.
 *
 */
public class NetworkTypeRanker {

    /**
     * The static map that describes the rankings of the various network types.
     */
    private static final Map<RadioType, Integer> rankByType;

    static {
        rankByType = new HashMap<>(20);
        rankByType.put(RadioType.UNKNOWN, -1);
        rankByType.put(RadioType.GSM,     0);
        rankByType.put(RadioType.GPRS,   1);
        rankByType.put(RadioType.IDEN,     2);
        rankByType.put(RadioType.EDGE,     2);
        rankByType.put(RadioType.TD_SCDMA,  3);
        rankByType.put(RadioType.UMTS,   3);
        rankByType.put(RadioType.CDMA,   3);
        rankByType.put(RadioType.RTT,   4);
        rankByType.put(RadioType.EVDO_0,   5);
        rankByType.put(RadioType.EVDO_A,   6);
        rankByType.put(RadioType.EVDO_B,   7);
        rankByType.put(RadioType.HSPA,     8);
        rankByType.put(RadioType.HSDPA,    8);
        rankByType.put(RadioType.HSUPA,    8);
        rankByType.put(RadioType.EHRPD,  10);
        rankByType.put(RadioType.HSPAP,  9);
        rankByType.put(RadioType.LTE,   11);
        rankByType.put(RadioType.IWLAN,   12);
        rankByType.put(RadioType.LTE_CA, 13);
    }

    /**
     * Filters out the best known network from the speed test engine data-set
     *
     * @param networks
     * @return  bestNetwork
     */
    public static NetworkSnapshot pickBestNetwork(List<NetworkSnapshot> networks) {

        for (NetworkSnapshot networkTypeData : networks) {
            int wifi = networkTypeData.getWifi();
            if (wifi == 1) {
                return networkTypeData;
            }
        }

        NetworkSnapshot bestNetwork = null;
        int bestRank = -1;

        for (NetworkSnapshot network : networks) {
            RadioType techName = RadioType.fromValue(network.getCellTech());
            final int rank = rankOf(techName);
            if (rank > bestRank) {
                bestNetwork = network;
                bestRank = rank;
            }
        }

        return bestNetwork;
    }

    /**
     * Given a network type, returns the rank of that network type.
     *
     * @param techName the network technology. Null is OK; returns -1 in that case.
     * @return the assumed ranking for that network. Unsupported networks are considered rank -1.
     */
    private static int rankOf(RadioType techName) {
        if (rankByType.containsKey(techName)) {
            return rankByType.get(techName);
        }
        return -1;
    }
}
