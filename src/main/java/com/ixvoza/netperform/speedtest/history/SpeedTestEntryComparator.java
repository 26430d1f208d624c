/*
 * Orders speed test entries by one chosen key for sorting: date, network type, downlink, uplink or
 * minimum ping. compare passes the fixed SortOrder's integer to compareByOrder, which reads the
 * matching getter from both entries into longs and compares them so that larger values come first.
 */
package com.ixvoza.netperform.speedtest.history;

import java.util.Comparator;

/**
 * Comparator for sorting speed test entries in different ways.
 */
public class SpeedTestEntryComparator implements Comparator<SpeedTestEntry> {
    private final SortOrder sortOrder;

    public SpeedTestEntryComparator(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Because larger values sort first, dates run newest first and WIFI (1) comes before MOBILE
     * (0). An order that matches no branch leaves both values at 0, so every pair compares equal.
     */
    private int compareByOrder(SpeedTestEntry e1, SpeedTestEntry e2, int order) {
        long val1 = 0;
        long val2 = 0;

        if (SortOrder.ORDER_BY_NETWORK.toInteger() == order) {
            val1 = e1.getNetworkType()
                    .getValue();
            val2 = e2.getNetworkType()
                    .getValue();
        } else if (SortOrder.ORDER_BY_DATE.toInteger() == order) {
            val1 = e1.getTime();
            val2 = e2.getTime();
        } else if (SortOrder.ORDER_BY_DOWNLOAD.toInteger() == order) {
            val1 = e1.getDownlinkThroughput();
            val2 = e2.getDownlinkThroughput();
        } else if (SortOrder.ORDER_BY_UPLOAD.toInteger() == order) {
            val1 = e1.getUplinkThroughput();
            val2 = e2.getUplinkThroughput();
        } else if (SortOrder.ORDER_BY_PING.toInteger() == order) {
            // swapped so that the lowest ping comes first
            val1 = (long) e2.getPingMin();
            val2 = (long) e1.getPingMin();
        }

        if (val1 > val2)
            return -1;
        else if (val1 == val2)
            return 0;

        return 1;
    }

    @Override
    public int compare(SpeedTestEntry sp1, SpeedTestEntry sp2) {
        return compareByOrder(sp1, sp2, sortOrder.toInteger());
    }

    public enum SortOrder {
        ORDER_BY_DATE(0), ORDER_BY_NETWORK(1), ORDER_BY_DOWNLOAD(2), ORDER_BY_UPLOAD(3), ORDER_BY_PING(4);

        int value = 0;

        SortOrder(int value) {
            this.value = value;
        }

        public static SortOrder fromInteger(int value) {
            switch (value) {
                // Any value outside 0 to 4, such as 7, falls back to ORDER_BY_DATE.
                default:
                case 0:
                    return ORDER_BY_DATE;
                case 1:
                    return ORDER_BY_NETWORK;
                case 2:
                    return ORDER_BY_DOWNLOAD;
                case 3:
                    return ORDER_BY_UPLOAD;
                case 4:
                    return ORDER_BY_PING;
            }
        }

        /**
         * Get a value representing the given sort order.
         *
         * @return Value.
         */
        public int toInteger() {
            return value;
        }

    }
}
