/*
 * Translates TelephonyManager network-type codes into two stateless classifications. NetworkType
 * groups codes by generation and also declares values for service conditions. NetworkGeneration
 * splits 2G and 3G into two tiers: EDGE, HSPA, HSDPA, HSUPA, HSPA+, EVDO rev B and eHRPD fall in
 * TWO_G_P or THREE_G_P. Any code without a case falls to UNKNOWN.
 */
package com.raltatia.datacollection.network;

import android.telephony.TelephonyManager;

public class NetworkTypeMapper {
    /**
     * Example: NETWORK_TYPE_HSPAP gives THREE_POINT5_G, while plain HSPA gives THREE_G. Any code
     * without a case returns UNKNOWN, the same as NETWORK_TYPE_UNKNOWN.
     */
    public static NetworkType getNetworkType(final int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkType.TWO_G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkType.TWO_G;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return NetworkType.TWO_G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return NetworkType.THREE_G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return NetworkType.THREE_G;
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkType.THREE_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.FOUR_G;
            case 18: // IWLAN
                return NetworkType.IWLAN;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return NetworkType.UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.TWO_G;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkType.THREE_POINT5_G;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkType.TWO_G;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    /**
     * Unlike getNetworkType, this has no case for 18, so IWLAN maps to UNKNOWN here. GPRS and EDGE
     * are also separated: GPRS gives TWO_G and EDGE gives TWO_G_P.
     */
    public static NetworkGeneration getNetworkGeneration(final int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkGeneration.TWO_G;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return NetworkGeneration.TWO_G;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return NetworkGeneration.THREE_G_P;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return NetworkGeneration.THREE_G_P;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkGeneration.FOUR_G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NetworkGeneration.THREE_G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return NetworkGeneration.THREE_G;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return NetworkGeneration.THREE_G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return NetworkGeneration.THREE_G_P;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkGeneration.THREE_G_P;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkGeneration.TWO_G_P;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return NetworkGeneration.THREE_G_P;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkGeneration.THREE_G_P;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return NetworkGeneration.UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkGeneration.TWO_G;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkGeneration.TWO_G;
            default:
                return NetworkGeneration.UNKNOWN;
        }
    }

    public enum RadioTech {
        WCDMA,
        CDMA,
        GSM,
        UNKNOWN,
        LTE;
    }

    public enum NetworkType {
        /**
         * getNetworkType never returns OUT_OF_SERVICE, EMERGENCY_CALLS_ONLY or CELL_RADIO_OFF.
         */
        OUT_OF_SERVICE, EMERGENCY_CALLS_ONLY, CELL_RADIO_OFF, UNKNOWN, TWO_G, THREE_G, FOUR_G, THREE_POINT5_G, IWLAN;
    }

    /**
     * Declared from lowest to highest, so ordinal() and compareTo order generations with UNKNOWN
     * first and FOUR_G last.
     */
    public enum NetworkGeneration {
        UNKNOWN, TWO_G, TWO_G_P, THREE_G, THREE_G_P, FOUR_G
    }
}
