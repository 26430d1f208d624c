/*
 * Holds a CDMA cell's system, network and base-station IDs plus the base-station latitude and
 * longitude, built from a legacy CdmaCellLocation, from a CellInfo or from a '#'-split string.
 * Every constructor first chains to the private no-argument constructor, then fills the five
 * fields, rebuilds cellLocation from them with applyToCdmaLocation and stores the isValid() result
 * in valid. toString writes the fields in the order
 * systemId#networkId#baseStationId#longitude#latitude, which is the order the String[] constructor
 * reads back.
 */
package app.cell;

import android.annotation.TargetApi;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.cdma.CdmaCellLocation;

import app.cell.CellRecord.ServiceType;
import app.net.NetworkTypes.RadioType;
import app.telephony.sim.OperatorInfo;
import com.tm.netperform.DateFormatter;

public class CdmaLocationInfo extends CellLocationInfo {

    private int baseStationId;
    private int systemId;
    private int networkId;
    private int latitude;
    private int longitude;

    /**
     * Runs after the superclass constructor, which has already added UNKNOWN to networkTypes, so
     * the set ends up holding UNKNOWN, VOICE, DATA and SMS; the superclass's current-network
     * OperatorInfo is replaced by a fresh one.
     */
    private CdmaLocationInfo() {
        this.radioType = RadioType.CDMA;
        this.networkTypes.add(ServiceType.VOICE);
        this.networkTypes.add(ServiceType.DATA);
        this.networkTypes.add(ServiceType.SMS);
        this.network = new OperatorInfo(OperatorInfo.NetworkType.NETWORK);
    }

    /**
     * Builds a new CdmaCellLocation from the stored fields so that getCellLocation always matches
     * them; the platform setter takes the base-station ID first and the system and network IDs
     * last.
     */
    @TargetApi(5)
    private void applyToCdmaLocation() {
        CdmaCellLocation cdmaCellLocation = new CdmaCellLocation();
        cdmaCellLocation.setCellLocationData(
                baseStationId,
                latitude,
                longitude,
                systemId,
                networkId
        );
        cellLocation = cdmaCellLocation;
    }

    /**
     * All five fields must match, while hashCode uses only the three IDs, so any two equal objects
     * also share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CdmaLocationInfo)) {
            return false;
        }
        if (o == this) return true;
        final CdmaLocationInfo info = (CdmaLocationInfo)o;
        return
                   this.systemId  == info.systemId
                && this.networkId == info.networkId
                && this.baseStationId == info.baseStationId
                && this.latitude  == info.latitude
                && this.longitude == info.longitude;
    }

    /**
     * Latitude and longitude are ignored; for example, the all-zero fields left by a failed parse
     * give false.
     */
    @Override
    public boolean isValid() {
        return baseStationId > 0
                || networkId > 0
                || systemId > 0;
    }

    /**
     * Hashes only the three IDs, starting from 17 and multiplying by 31 at each step.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.baseStationId;
        result = 31 * result + this.systemId;
        result = 31 * result + this.networkId;
        return result;
    }

    @Override
    public String toString() {
        return systemId + "#" + networkId + "#" + baseStationId + "#" + longitude + "#" + latitude;
    }

    @TargetApi(5)
    CdmaLocationInfo(CdmaCellLocation cdmaCellLocation) {
        this();
        this.cellLocation = cdmaCellLocation;
        baseStationId = cdmaCellLocation.getBaseStationId();
        systemId = cdmaCellLocation.getSystemId();
        networkId= cdmaCellLocation.getNetworkId();
        latitude = cdmaCellLocation.getBaseStationLatitude();
        longitude = cdmaCellLocation.getBaseStationLongitude();
        // Overwrites the cellLocation assigned above with a copy rebuilt from the extracted
        // fields.
        applyToCdmaLocation();
        this.valid = this.isValid();
    }

    @TargetApi(17)
    CdmaLocationInfo(CellInfo cellInfo) {
        this();
        final CellIdentityCdma identityCdma = ((CellInfoCdma)cellInfo).getCellIdentity();
        // A null identity returns early, leaving every field at 0, valid false, cellLocation unset
        // and the timestamp taken from the superclass clock.
        if (identityCdma == null) {
            return;
        }
        baseStationId = identityCdma.getBasestationId();
        systemId = identityCdma.getSystemId();
        networkId = identityCdma.getNetworkId();
        latitude  = identityCdma.getLatitude();
        longitude = identityCdma.getLongitude();
        applyToCdmaLocation();
        this.valid = this.isValid();
        // The CellInfo timestamp is in nanoseconds and is converted to milliseconds.
        this.timestamp = DateFormatter.nanosToMillis(cellInfo.getTimeStamp());
    }

    CdmaLocationInfo(String[] data) {
        this();
        // Only an array of exactly five parts is parsed; any other length leaves all fields at 0,
        // so the object is invalid.
        if (data != null && data.length == 5) {
            try {
                systemId = Integer.parseInt(data[0]);
                networkId = Integer.parseInt(data[1]);
                baseStationId = Integer.parseInt(data[2]);
                longitude = Integer.parseInt(data[3]);
                latitude = Integer.parseInt(data[4]);
            } catch (Exception e) {
                systemId = 0;
                networkId = 0;
                baseStationId = 0;
                longitude = 0;
                latitude = 0;
            }
        }
        applyToCdmaLocation();
        this.valid = this.isValid();
    }
}
