package app.cell;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import app.cell.CellRecord.ServiceType;
import app.net.NetworkTypes.RadioType;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.telephony.sim.OperatorInfo;

import java.util.HashSet;

/**
 * Wraps a CellLocation together with comparable cell data.
 */
public class CellLocationInfo {
    long timestamp;

    CellLocation cellLocation;

    RadioType  radioType = RadioType.UNKNOWN;
    HashSet<ServiceType> networkTypes = new HashSet<ServiceType>();
    OperatorInfo network;

    /**
     * valid stays false unless a subclass constructor sets it. The base isValid returns this
     * stored value, while the subclasses recompute it from their ids.
     */
    boolean valid = false;

    /**
     * Creates an empty location info with unknown service type,
     * the current time and the current network.
     */
    public CellLocationInfo() {
        // Every subclass constructor runs this first, so each instance starts with UNKNOWN in
        // networkTypes, the current time and the current network. Subclasses add to or replace
        // these.
        this.networkTypes.add(ServiceType.UNKNOWN);
        this.timestamp = Clock.now();
        this.network = NetworkHelper.getCurrentNetworkInfo();
    }

    /**
     * Builds GSM or CDMA location info from a given CellLocation with respect to available operator info.
     * Any other or null CellLocation produces an empty location info.
     * @param cellLocation the CellLocation to build the info from
     * @param network the current network to build the info from
     * @return built location info
     */
    public static CellLocationInfo fromCellLocation(CellLocation cellLocation, OperatorInfo network) {
        if (cellLocation instanceof GsmCellLocation) {
            final GsmCellLocation cl = (GsmCellLocation) cellLocation;
            return new GsmLocationInfo(cl, network);
        }
        if (cellLocation instanceof CdmaCellLocation) {
            final CdmaCellLocation cl = (CdmaCellLocation) cellLocation;
            return new CdmaLocationInfo(cl);
        }
        return new CellLocationInfo();
    }

    /**
     * Only CellInfoCdma goes to CdmaLocationInfo. GSM, LTE, WCDMA and any other type go to
     * GsmLocationInfo, which leaves unrecognized types with zero ids.
     */
    @TargetApi(17)
    private static CellLocationInfo buildFromCellInfo(CellInfo cellInfo) {
        if (cellInfo instanceof CellInfoCdma) {
            return new CdmaLocationInfo(cellInfo);
        }
        return new GsmLocationInfo(cellInfo);
    }

    public int getRadioTypeCode() {
        return radioType.getCode();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public HashSet<ServiceType> getNetworkTypes() {
        return networkTypes;
    }

    public boolean isValid() {
        return valid;
    }

    public OperatorInfo getNetwork() {
        return network;
    }

    /**
     * Returns empty location info below API level 18 or for a null cellInfo.<br>
     * <br>
     * Returns CdmaLocationInfo for CDMA cell info<br>
     * <br>
     * Returns GsmLocationInfo in any other case
     * @param cellInfo the CellInfo to build the info from
     * @return new location info built from the given cellInfo
     */
    public static CellLocationInfo fromCellInfo(CellInfo cellInfo) {
        if (DeviceInfo.getSdkVersion() < 18 || cellInfo == null) {
            return new CellLocationInfo();
        }
        return buildFromCellInfo(cellInfo);
    }

    /**
     * Parses the "#"-joined text written by the subclasses' toString. Two fields, "lac#cid", give
     * GSM, and five, "sid#nid#bsid#lon#lat", give CDMA. Null, "", one field, three fields or four
     * fields give an empty info. More than five fields reach CdmaLocationInfo, which keeps all ids
     * at 0 and is invalid. String.split drops trailing empty fields, so "12#" has one part.
     */
    public static CellLocationInfo fromString(String data) {
        if (data == null || data.equals("")) {
            return new CellLocationInfo();
        }
        final String[] parts = data.split("\\#");
        if (parts.length == 2) {
            return new GsmLocationInfo(parts);
        }
        if (parts.length >= 5) {
            return new CdmaLocationInfo(parts);
        }
        return new CellLocationInfo();
    }

    public CellLocation getCellLocation() {
        return cellLocation;
    }

    public boolean hasNetworkType(final ServiceType networkType) {
        if (networkTypes.isEmpty()) {
            return false;
        }
        return networkTypes.contains(networkType);
    }

    /**
     * Overridden in descendant classes to provide the real data
     * @return "null" string
     */
    @Override
    public String toString() {
        // Reading this text back with fromString gives one field, and therefore another empty
        // info.
        return "null";
    }
}
