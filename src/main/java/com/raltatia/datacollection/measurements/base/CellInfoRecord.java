package com.raltatia.datacollection.measurements.base;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;

import com.raltatia.datacollection.CellDataContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visible cell as JSON: whether it is the serving (registered) cell, the reading's time stamp
 * and the SIM's operator; each subclass adds its technology's identity and signal values.
 */
public class CellInfoRecord {
    public final JSONObject json = new JSONObject();
    public final CellDataContext context;

    public CellInfoRecord(CellInfo cellInfo, CellDataContext context) {
        this.context = context;
        try {
            json.put("registered", cellInfo.isRegistered());
            json.put("timestamp_ns", cellInfo.getTimeStamp());
            json.put("operator", context.operator != null ? context.operator : JSONObject.NULL);
        } catch (JSONException e) {
        }
    }

    /**
     * The record of a cell's technology, or null for one without a record (or NR and TD-SCDMA
     * below API 29).
     */
    public static CellInfoRecord create(CellInfo cellInfo, CellDataContext context) {
        if (cellInfo instanceof CellInfoGsm) {
            return new GsmCellInfo((CellInfoGsm) cellInfo, context);
        } else if (cellInfo instanceof CellInfoWcdma) {
            return new WcdmaCellInfo((CellInfoWcdma) cellInfo, context);
        } else if (cellInfo instanceof CellInfoLte) {
            return new LteCellRecord((CellInfoLte) cellInfo, context);
        } else if (cellInfo instanceof CellInfoCdma) {
            return new CdmaCellInfo((CellInfoCdma) cellInfo, context);
        } else if (context.sdkVersion >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            return new NrCellRecord((CellInfoNr) cellInfo, context);
        } else if (context.sdkVersion >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
            return new TdscdmaCellRecord((CellInfoTdscdma) cellInfo, context);
        }
        return null;
    }

    /**
     * GSM ARFCN and BSIC: API 24.
     */
    public boolean canReadArfcn() {
        return context.sdkVersion >= Build.VERSION_CODES.N;
    }

    /**
     * MCC and MNC as strings: API 28.
     */
    public boolean canReadMccString() {
        return context.sdkVersion >= Build.VERSION_CODES.P;
    }

    /**
     * GSM timing advance: API 26.
     */
    public boolean canReadTimingAdvance() {
        return context.sdkVersion >= Build.VERSION_CODES.O;
    }

    /**
     * WCDMA UARFCN: API 24.
     */
    public boolean isUarfcnSupported() {
        return context.sdkVersion >= Build.VERSION_CODES.N;
    }

    public boolean isStringApi() {
        return canReadMccString();
    }
}
