/*
 * Models a snapshot of the serving cell for JSON output. The base class records the capture time,
 * the current network type, that type's generation ordinal and whether mobile data is connected,
 * and each subclass adds the identifiers of one technology. fromLocation picks the subclass from
 * the legacy CellLocation type; for GSM-style locations it also uses the current network
 * generation and passes the operator MCC/MNC fetched at call time. Subclasses chain writeJson,
 * equals and hashCode to this class, so the base keys and the network-type check always come
 * first.
 */
package app.telephony.cell;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.net.NetworkTypes;
import app.telephony.sim.OperatorInfo;
import json.JsonConvertible;
import json.JsonObject;

public class BaseCell implements JsonConvertible {

    /**
     * Numeric codes that subclasses write under key "t"; a plain BaseCell never writes its
     * technology.
     */
    public enum CellTech {
        NOT_SPECIFIED(0),
        CDMA(1),
        GSM(2),
        WCDMA(3),
        LTE(4);
        private final int code;

        CellTech(int value) {
            code = value;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Package-visible so each subclass's private no-arg constructor can set its own technology; it
     * stays NOT_SPECIFIED for a plain BaseCell.
     */
    CellTech technology = CellTech.NOT_SPECIFIED;

    /**
     * These four values are read once, during instance initialization, so a cell reflects the
     * network state when it was built, not when it is serialized.
     */
    private final long timestamp = Clock.now();
    private final int networkType = NetworkTypes.getNetworkType();
    /**
     * Stores the ordinal of the generation enum, so reordering that enum changes the serialized
     * ntc value.
     */
    private final int networkClass = NetworkTypes.getGeneration(NetworkTypes.getNetworkType()).ordinal();
    private final boolean mobileConnected = NetworkHelper.isMobileNetwork(true);

    /**
     * A null location, or one that is neither CDMA nor GSM, yields a plain BaseCell; a GSM
     * location whose generation matches none of the three cases also reaches the final return.
     */
    public static BaseCell fromLocation(CellLocation location) {
        if (null == location) {
            return new BaseCell();
        } else if (location instanceof CdmaCellLocation) {
            return new CdmaCell((CdmaCellLocation) location);
        } else if (location instanceof GsmCellLocation) {
            // MCC and MNC come from the current operator info, not from the location, because
            // GsmCellLocation supplies only cid and lac here.
            OperatorInfo oi = NetworkHelper.getCurrentNetworkInfo();
            int mcc = oi.getMcc();
            int mnc = oi.getMnc();
            final NetworkTypes.CellGeneration generation =
                    NetworkTypes.getGeneration(NetworkTypes.getNetworkType());
            // One GsmCellLocation type serves 2G, 3G and 4G, and the generation picks the
            // subclass; for example, CLASS_3G yields a WcdmaCell.
            switch (generation) {
                case CLASS_2G:
                    return new GsmCell((GsmCellLocation) location, mcc, mnc);
                case CLASS_3G:
                    return new WcdmaCell((GsmCellLocation) location, mcc, mnc);
                case CLASS_4G:
                    return new LteCell((GsmCellLocation) location, mcc, mnc);
            }
        }
        return new BaseCell();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Base equality compares only networkType and ignores timestamp, generation and the
        // connection flag, so two snapshots of the same type taken at different times are equal at
        // this level.
        BaseCell that = (BaseCell) o;
        return this.networkType == that.networkType;
    }

    @Override
    public int hashCode() {
        // Matches equals, which looks only at networkType.
        return networkType;
    }

    @Override
    public void writeJson(JsonObject o) {
        o.putTimestamp("ts", timestamp);
        o.putLong("ntt", networkType);
        o.putLong("ntc", networkClass);
        o.putBoolean("mc", mobileConnected);
    }
}
