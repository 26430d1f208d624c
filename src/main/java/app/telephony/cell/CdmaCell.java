/*
 * Holds a CDMA cell's base station id, network id, system id and base station coordinates, filled
 * from either the legacy CdmaCellLocation or the newer CellIdentityCdma. Both public constructors
 * first run the private one to set the technology, then copy values only when the source is
 * non-null and keep the defaults otherwise. Equality and hashing add the three ids to the base
 * network-type check; the coordinates are serialized but never compared.
 */
package app.telephony.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.cdma.CdmaCellLocation;

import json.JsonObject;

public class CdmaCell extends BaseCell {

    /**
     * -1 marks an id that was not read; the coordinates default to 0 instead.
     */
    private int baseStationId = -1;
    private int networkId = -1;
    private int systemId = -1;
    private int latitude = 0;
    private int longitude = 0;

    public CdmaCell(CdmaCellLocation cellLocation) {
        // The private constructor sets technology to CDMA before any field is copied.
        this();

        if (null != cellLocation) {
            baseStationId = cellLocation.getBaseStationId();
            networkId = cellLocation.getNetworkId();
            systemId = cellLocation.getSystemId();
            latitude = cellLocation.getBaseStationLatitude();
            longitude = cellLocation.getBaseStationLongitude();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public CdmaCell(CellIdentityCdma cellIdentityCdma) {
        this();

        if (null != cellIdentityCdma) {
            baseStationId = cellIdentityCdma.getBasestationId();
            networkId = cellIdentityCdma.getNetworkId();
            systemId = cellIdentityCdma.getSystemId();
            latitude = cellIdentityCdma.getLatitude();
            longitude = cellIdentityCdma.getLongitude();
        }
    }

    private CdmaCell() {
        this.technology = CellTech.CDMA;
    }

    @Override
    public void writeJson(JsonObject o) {
        super.writeJson(o);
        // Writes technology code 1 after the base keys.
        o.putLong("t", technology.getCode());
        o.putLong("bi", baseStationId);
        o.putLong("ni", networkId);
        o.putLong("si", systemId);
        o.putLong("la", latitude);
        o.putLong("lo", longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // super.equals also compares networkType, so identical ids under a different network type
        // are unequal.
        if (!super.equals(o)) {
            return false;
        }

        CdmaCell cdmaCell = (CdmaCell) o;

        if (baseStationId != cdmaCell.baseStationId) {
            return false;
        }
        if (networkId != cdmaCell.networkId) {
            return false;
        }
        return systemId == cdmaCell.systemId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds in each id with multiplier 31; for example, networkType 4 and ids 1, 2 and 3 give
        // ((4*31+1)*31+2)*31+3 = 120190.
        result = 31 * result + baseStationId;
        result = 31 * result + networkId;
        result = 31 * result + systemId;
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public String toString() {
        // Renders the same JSON as writeJson, so log text matches the serialized form.
        JsonObject jo = new JsonObject();
        writeJson(jo);
        return jo.toString();
    }
}
