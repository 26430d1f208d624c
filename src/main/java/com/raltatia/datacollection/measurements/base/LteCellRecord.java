package com.raltatia.datacollection.measurements.base;

import android.annotation.SuppressLint;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthLte;

import com.raltatia.datacollection.CellDataContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON record of an LTE cell's identity and signal values, added to the base record.
 */
public class LteCellRecord extends CellInfoRecord {

    @SuppressLint("NewApi")
    public LteCellRecord(CellInfoLte cellInfo, CellDataContext context) {
        super(cellInfo, context);
        // A JSONException stops filling at the failing key; keys put before it stay.
        try {
            CellIdentityLte identity = cellInfo.getCellIdentity();
            CellSignalStrengthLte signal = cellInfo.getCellSignalStrength();
            json.put("type", "lte");
            Object mcc = isStringApi() ? identity.getMccString() : Integer.valueOf(identity.getMcc());
            Object mnc = isStringApi() ? identity.getMncString() : Integer.valueOf(identity.getMnc());
            json.put("mcc", mcc != null ? mcc : JSONObject.NULL);
            json.put("mnc", mnc != null ? mnc : JSONObject.NULL);
            json.put("ci", identity.getCi());
            json.put("pci", identity.getPci());
            json.put("tac", identity.getTac());
            json.put("earfcn", canReadArfcn() ? identity.getEarfcn() : JSONObject.NULL);
            json.put("asu", signal.getAsuLevel());
            json.put("dbm", signal.getDbm());
            json.put("level", signal.getLevel());
            // RSRP and RSRQ came with the timing advance getters (API 26)
            json.put("rsrp", canReadTimingAdvance() ? signal.getRsrp() : JSONObject.NULL);
            json.put("rsrq", canReadTimingAdvance() ? signal.getRsrq() : JSONObject.NULL);
            json.put("timing_advance", signal.getTimingAdvance());
        } catch (JSONException ignored) {
        }
    }
}
