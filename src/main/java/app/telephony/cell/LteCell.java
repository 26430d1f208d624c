/*
 * Holds an LTE cell's MCC, MNC, cell identity, physical cell id, tracking area code and, from
 * Android N, its EARFCN. A legacy GsmCellLocation supplies only cell identity and tracking area,
 * with MCC/MNC passed in by the caller; a CellIdentityLte supplies every field. Both paths start
 * from the private constructor that sets the LTE technology. Equality and hashing include the
 * physical cell id, so cells built by the two paths can differ even for the same cell.
 */
package app.telephony.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.gsm.GsmCellLocation;

import json.JsonObject;

public class LteCell extends BaseCell {

    private int mcc = -1;
    private int mnc = -1;
    private int cellIdentity = -1; //CI
    private int physicalCellId = -1; //PCI
    private int trackingArea = -1; //TAC
    private int earfcn = -1;

    /**
     * The legacy location reports the tracking area through getLac and the cell identity through
     * getCid; the physical cell id cannot be read here and stays -1.
     */
    public LteCell(GsmCellLocation loc, int mcc, int mnc) {
        this();
        this.mcc = mcc;
        this.mnc = mnc;
        if (null != loc) {
            this.cellIdentity = loc.getCid();
            this.trackingArea = loc.getLac();
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public LteCell(CellIdentityLte cellIdentityLte) {
        this();

        if (null != cellIdentityLte) {
            mcc = cellIdentityLte.getMcc();
            mnc = cellIdentityLte.getMnc();
            cellIdentity = cellIdentityLte.getCi();
            physicalCellId = cellIdentityLte.getPci();
            trackingArea = cellIdentityLte.getTac();
            // getEarfcn exists only from Android N; earlier, earfcn stays -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                earfcn = cellIdentityLte.getEarfcn();
            }
        }
    }

    private LteCell() {
        this.technology = CellTech.LTE;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void writeJson(JsonObject o) {
        super.writeJson(o);
        // Writes technology code 4.
        o.putLong("t", technology.getCode());
        o.putLong("cc", mcc);
        o.putLong("nc", mnc);
        o.putLong("ci", cellIdentity);
        o.putLong("pi", physicalCellId);
        o.putLong("tc", trackingArea);
        // Key "f" is written only for a positive earfcn, so the default -1 is omitted.
        if (earfcn > 0) {
            o.putLong("f", earfcn);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        LteCell lteCell = (LteCell) o;

        if (mcc != lteCell.mcc) {
            return false;
        }
        if (mnc != lteCell.mnc) {
            return false;
        }
        if (cellIdentity != lteCell.cellIdentity) {
            return false;
        }
        // Because pci is compared, a cell built from a legacy location (pci -1) never equals one
        // built from CellIdentityLte with a real pci.
        if (physicalCellId != lteCell.physicalCellId) {
            return false;
        }
        return trackingArea == lteCell.trackingArea;
    }

    @Override
    public int hashCode() {
        // Folds in MCC, MNC, CI, PCI and TAC with multiplier 31, over the base hash of
        // networkType; earfcn is excluded.
        int result = super.hashCode();
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + cellIdentity;
        result = 31 * result + physicalCellId;
        result = 31 * result + trackingArea;
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public String toString() {
        JsonObject jo = new JsonObject();
        writeJson(jo);
        return jo.toString();
    }
}
