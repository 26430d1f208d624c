package app.net;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.core.CoreMediator;

/**
 * Radio technologies as the platform numbers them (TelephonyManager.NETWORK_TYPE_*), their
 * generation, and the technology the device is on now.
 */
public final class NetworkTypes {

    private NetworkTypes() {
    }

    /** A radio technology; its code is the platform's network type (WIFI has a code of its own). */
    public enum RadioType {
        UNKNOWN(0), GPRS(1), EDGE(2), UMTS(3), CDMA(4), EVDO_0(5), EVDO_A(6), RTT(7), HSDPA(8),
        HSUPA(9), HSPA(10), IDEN(11), EVDO_B(12), LTE(13), EHRPD(14), HSPAP(15), GSM(16),
        TD_SCDMA(17), IWLAN(18), LTE_CA(19), WIFI(100);

        private final int code;

        RadioType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static RadioType fromValue(int code) {
            for (RadioType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /** The generation of a radio technology; the ordinals are what histograms and traces store. */
    public enum CellGeneration {
        CLASS_2G, CLASS_3G, CLASS_4G, CLASS_WIFI, UNKNOWN
    }

    /** The generation of a radio technology code. */
    public static CellGeneration getGeneration(int code) {
        switch (RadioType.fromValue(code)) {
            case GPRS:
            case EDGE:
            case CDMA:
            case RTT:
            case IDEN:
            case GSM:
                return CellGeneration.CLASS_2G;
            case UMTS:
            case EVDO_0:
            case EVDO_A:
            case EVDO_B:
            case HSDPA:
            case HSUPA:
            case HSPA:
            case EHRPD:
            case HSPAP:
            case TD_SCDMA:
                return CellGeneration.CLASS_3G;
            case LTE:
            case IWLAN:
            case LTE_CA:
                return CellGeneration.CLASS_4G;
            case WIFI:
                return CellGeneration.CLASS_WIFI;
            default:
                return CellGeneration.UNKNOWN;
        }
    }

    /** The radio technology code of the mobile network the device is on now (0 if unknown). */
    @SuppressWarnings("deprecation")
    public static int getNetworkType() {
        try {
            TelephonyManager telephony = (TelephonyManager) CoreMediator.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return telephony.getNetworkType();
        } catch (Exception e) {
            CoreMediator.logException(e);
            return RadioType.UNKNOWN.getCode();
        }
    }

    /** The kind of network a data API figure is for. */
    public enum Kind {
        ALL, MOBILE, WIFI
    }
}
