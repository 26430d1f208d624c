/*
 * Holds a GSM cell's MCC, MNC, cell id, LAC and, from Android N, its ARFCN. Values come either
 * from a legacy GsmCellLocation plus operator codes supplied by the caller, or from a
 * CellIdentityGsm. Both paths start from the private constructor that sets the GSM technology.
 * Equality and hashing cover MCC, MNC, cell id and LAC on top of the base network type.
 */
package app.telephony.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.gsm.GsmCellLocation;

import json.JsonObject;

public class GsmCell extends BaseCell {

    /**
     * -1 marks a value that was not read.
     */
    private int mcc = -1;
    private int mnc = -1;
    private int cellId = -1;
    private int lac = -1;
    private int arfcn = -1;

    /**
     * mcc and mnc are stored even when loc is null, because they come from the caller
     * (fromLocation passes the current operator's codes).
     */
    public GsmCell(GsmCellLocation loc, int mcc, int mnc) {
        this();
        this.mcc = mcc;
        this.mnc = mnc;
        if (null != loc) {
            cellId = loc.getCid();
            lac = loc.getLac();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public GsmCell(CellIdentityGsm cellIdentityGsm) {
        this();

        if (null != cellIdentityGsm) {
            mcc = cellIdentityGsm.getMcc();
            mnc = cellIdentityGsm.getMnc();
            cellId = cellIdentityGsm.getCid();
            lac = cellIdentityGsm.getLac();
            // getArfcn exists only from Android N; on older versions arfcn stays -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                arfcn = cellIdentityGsm.getArfcn();
            }
        }
    }

    private GsmCell() {
        this.technology = CellTech.GSM;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void writeJson(JsonObject o) {
        super.writeJson(o);
        // Writes technology code 2.
        o.putLong("t", technology.getCode());
        o.putLong("lc", lac);
        o.putLong("ci", cellId);
        o.putLong("cc", mcc);
        o.putLong("nc", mnc);
        // Key "f" is omitted unless arfcn is positive, so both the default -1 and 0 are left out.
        if (arfcn > 0) {
            o.putLong("f", arfcn);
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

        GsmCell gsmCell = (GsmCell) o;

        if (mcc != gsmCell.mcc) {
            return false;
        }
        if (mnc != gsmCell.mnc) {
            return false;
        }
        // arfcn takes no part in equality or hashing.
        if (cellId != gsmCell.cellId) {
            return false;
        }
        return lac == gsmCell.lac;
    }

    @Override
    public int hashCode() {
        // Same 31-multiplier fold as equals, over MCC, MNC, cell id and LAC.
        int result = super.hashCode();
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + cellId;
        result = 31 * result + lac;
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
