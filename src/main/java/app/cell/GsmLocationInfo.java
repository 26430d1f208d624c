/*
 * Holds a GSM, UMTS or LTE cell's area code and cell ID, plus MCC and MNC, built from a legacy
 * GsmCellLocation with operator info, from a CellInfo, or from a "lac#cid" string. Equality and
 * hashing use only lac and cid, and toString writes "lac#cid" in the same order the String[]
 * constructor parses. The first two constructors replace the default voice, data and SMS set with
 * the services that ServiceResolver derives from the network. Each constructor ends by rebuilding
 * cellLocation and caching isValid() in valid.
 */
package app.cell;

import android.annotation.TargetApi;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.gsm.GsmCellLocation;

import app.cell.CellRecord.ServiceType;
import app.net.NetworkTypes;
import app.net.NetworkTypes.RadioType;
import app.platform.services.DeviceInfo;
import app.telephony.sim.OperatorInfo;
import app.telephony.sim.ServiceResolver;
import com.tm.netperform.DateFormatter;

/**
 * Location info for GSM, UMTS and LTE cells.
 */
public class GsmLocationInfo extends CellLocationInfo {
    private int lac;
    private int cid;
    private int mcc;
    private int mnc;

    private GsmLocationInfo() {
        this.networkTypes.add(ServiceType.VOICE);
        this.networkTypes.add(ServiceType.DATA);
        this.networkTypes.add(ServiceType.SMS);
    }

    /**
     * A null network leaves mcc and mnc at their current values, 0 for a fresh object.
     */
    private void applyNetwork(final OperatorInfo network) {
        if (network == null) {
            return;
        }
        mcc = network.getMcc();
        mnc = network.getMnc();
    }

    /**
     * Builds a fresh GsmCellLocation so that getCellLocation reports exactly the stored lac and
     * cid.
     */
    private void applyToGsmLocation() {
        GsmCellLocation gsmCellLocation = new GsmCellLocation();
        gsmCellLocation.setLacAndCid(lac, cid);
        cellLocation = gsmCellLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GsmLocationInfo)) {
            return false;
        }
        if (o == this) return true;
        final GsmLocationInfo info = (GsmLocationInfo)o;
        return  this.lac == info.lac && this.cid == info.cid;
    }

    /**
     * Either ID being positive is enough; for example, lac 0 with cid 1234 is valid.
     */
    @Override
    public boolean isValid() {
        return cid > 0 || lac > 0;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.lac;
        result = 31 * result + this.cid;
        return result;
    }

    @Override
    public String toString() {
        return lac + "#" + cid;
    }

    GsmLocationInfo(GsmCellLocation gsmCellLocation, OperatorInfo network) {
        this();
        cellLocation = gsmCellLocation;
        this.network = network;
        // The radio type comes from the device's current network type, not from the cell location
        // itself.
        radioType = RadioType.fromValue(NetworkTypes.getNetworkType());
        lac = gsmCellLocation.getLac();
        cid = gsmCellLocation.getCid();
        cellLocation = gsmCellLocation;
        applyNetwork(network);
        networkTypes = ServiceResolver.resolveServices(network);
        this.valid = this.isValid();
    }

    @TargetApi(18)
    GsmLocationInfo(CellInfo cellInfo) {
        this();
        // Below API level 18 the constructor returns with all IDs at 0 and valid false.
        if (DeviceInfo.getSdkVersion() < 18) {
            return;
        }
        if (cellInfo instanceof CellInfoGsm) {
            final CellIdentityGsm cid = ((CellInfoGsm)cellInfo).getCellIdentity();
            if (cid == null) {
                return;
            }
            radioType = RadioType.GSM;
            mcc = cid.getMcc();
            mnc = cid.getMnc();
            lac = cid.getLac();
            this.cid = cid.getCid();
        } else if (cellInfo instanceof CellInfoLte) {
            final CellIdentityLte cid = ((CellInfoLte)cellInfo).getCellIdentity();
            if (cid == null) {
                return;
            }
            radioType = RadioType.LTE;
            mcc = cid.getMcc();
            mnc = cid.getMnc();
            // For LTE the tracking area code is stored in lac and the cell identity in cid, so
            // equals, hashCode and toString treat LTE cells like GSM ones.
            lac = cid.getTac();
            this.cid = cid.getCi();
        } else if (cellInfo instanceof CellInfoWcdma) {
            final CellIdentityWcdma cid = ((CellInfoWcdma)cellInfo).getCellIdentity();
            if (cid == null) {
                return;
            }
            radioType = RadioType.UMTS;
            mcc = cid.getMcc();
            mnc = cid.getMnc();
            lac = cid.getLac();
            this.cid = cid.getCid();
        }
        // Writes the identity's MCC and MNC into the OperatorInfo set by the superclass; if the
        // CellInfo matched none of the three types, zeros are written.
        network.setMcc(mcc);
        network.setMnc(mnc);

        networkTypes = ServiceResolver.resolveServices(this.network);
        // The CellInfo timestamp is in nanoseconds and is converted to milliseconds.
        this.timestamp = DateFormatter.nanosToMillis(cellInfo.getTimeStamp());
        applyToGsmLocation();
        this.valid = this.isValid();
    }

    GsmLocationInfo(String[] data) {
        this();
        // Only exactly two parts are parsed, and a failure in either part resets both to 0, which
        // makes the object invalid.
        if (data != null && data.length == 2) {
            try {
                lac = Integer.parseInt(data[0]);
                cid = Integer.parseInt(data[1]);
            } catch (Exception e) {
                lac = 0;
                cid = 0;
            }
        }
        // The string carries no operator or radio data, so MCC, MNC and radio type are reset to
        // their empty values.
        mcc = 0;
        mnc = 0;
        radioType = RadioType.UNKNOWN;
        applyToGsmLocation();
        this.valid = this.isValid();
    }
}
