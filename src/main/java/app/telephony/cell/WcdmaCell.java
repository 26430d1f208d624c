/*
 * Holds a WCDMA cell's MCC, MNC, full cell id, LAC and, from Android N, its UARFCN. Values come
 * either from a legacy GsmCellLocation plus operator codes supplied by the caller, or from a
 * CellIdentityWcdma. Both paths run the private constructor that sets the WCDMA technology, and
 * both call normalizeCid once cid is known. Equality, hashing and JSON use the full cid.
 */
package app.telephony.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityWcdma;
import android.telephony.gsm.GsmCellLocation;

import json.JsonObject;

public class WcdmaCell extends BaseCell {

    private int mcc = -1;
    private int mnc = -1;
    private int cidShort = -1;
    private int lac = -1;
    private int uarfcn = -1;
    private int cid = -1;

    /**
     * mcc and mnc are stored even when loc is null; normalizeCid then never runs, so cidShort
     * stays -1.
     */
    public WcdmaCell(GsmCellLocation loc, int mcc, int mnc) {
        this();
        this.mcc = mcc;
        this.mnc = mnc;
        if (null != loc) {
            cid = loc.getCid();
            lac = loc.getLac();
            normalizeCid();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public WcdmaCell(CellIdentityWcdma cellIdentityWcdma) {
        this();

        if (null != cellIdentityWcdma) {
            mcc = cellIdentityWcdma.getMcc();
            mnc = cellIdentityWcdma.getMnc();
            cid = cellIdentityWcdma.getCid();
            lac = cellIdentityWcdma.getLac();
            normalizeCid();
            // getUarfcn exists only from Android N; earlier, uarfcn stays -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uarfcn = cellIdentityWcdma.getUarfcn();
            }
        }
    }

    private WcdmaCell() {
        this.technology = CellTech.WCDMA;
    }

    // keeps the lower 16 bits of the cell id
    private void normalizeCid() {
        // For example, cid 0x12345 (74565) gives 0x2345 (9029); a negative cid such as -1 gives
        // -1.
        if (cid >= 0) {
            cidShort = cid & 0xFFFF;
        } else {
            cidShort = -1;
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

        WcdmaCell wcdmaCell = (WcdmaCell) o;

        if (mcc != wcdmaCell.mcc) {
            return false;
        }
        if (mnc != wcdmaCell.mnc) {
            return false;
        }
        // Compares the full cid, not cidShort.
        if (cid != wcdmaCell.cid) {
            return false;
        }
        return lac == wcdmaCell.lac;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + cid;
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void writeJson(JsonObject o) {
        super.writeJson(o);
        // Writes technology code 3; "ci" holds the full cid.
        o.putLong("t", technology.getCode());
        o.putLong("lc", lac);
        o.putLong("ci", cid);
        o.putLong("cc", mcc);
        o.putLong("nc", mnc);
        // Key "f" is omitted unless uarfcn is positive.
        if (uarfcn > 0) {
            o.putLong("f", uarfcn);
        }
    }
}
