/*
 * Fills the JSON of a CellInfoRecord for one WCDMA cell: a type tag of wcdma, the MCC and MNC,
 * cell id, signal as ASU, dBm and level, and the UARFCN. A JSONException stops filling at the
 * failing key and is swallowed, so the record keeps every key written before it.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.SuppressLint;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;

import com.raltatia.datacollection.CellDataContext;

import org.json.JSONException;
import org.json.JSONObject;

public class WcdmaCellInfo extends CellInfoRecord {

    @SuppressLint("NewApi")
    public WcdmaCellInfo(final CellInfoWcdma cellInfo, final CellDataContext cellDataContext) {
        super(cellInfo, cellDataContext);

        try {
            CellIdentityWcdma cellIdentity = cellInfo.getCellIdentity();
            CellSignalStrengthWcdma cellSignalStrength = cellInfo.getCellSignalStrength();
            this.json.put("type", "wcdma");
            // mccValue and mncValue pick the string or the int getter by isStringApi.
            this.json.put("mcc", mccValue(cellIdentity));
            this.json.put("mnc", mncValue(cellIdentity));
            this.json.put("cid", cellIdentity.getCid());
            this.json.put("asu", cellSignalStrength.getAsuLevel());
            this.json.put("dbm", cellSignalStrength.getDbm());
            this.json.put("level", cellSignalStrength.getLevel());
            // When isUarfcnSupported is false the key is still written with JSONObject.NULL, so
            // readers always find a uarfcn entry.
            this.json.put("uarfcn", isUarfcnSupported() ? Integer.valueOf(cellIdentity.getUarfcn()) : JSONObject.NULL);
        } catch (JSONException e) {

        }
    }

    /**
     * @return value or JSONObject.NULL
     */
    @SuppressLint("NewApi")
    public final Object mccValue(final CellIdentityWcdma cellIdentity) {
        // On the int path the value is a boxed Integer and never null; only the string getter can
        // return null.
        Object value;

        if (isStringApi()) {
            value = cellIdentity.getMccString();
        } else {
            value = cellIdentity.getMcc();
        }

        if (value == null) {
            // org.json's put drops a key whose value is null, so JSONObject.NULL keeps the mcc key
            // present.
            value = JSONObject.NULL;
        }

        return value;
    }

    /**
     * @return value or JSONObject.NULL
     */
    @SuppressLint("NewApi")
    public final Object mncValue(final CellIdentityWcdma cellIdentity) {
        Object value;

        if (isStringApi()) {
            value = cellIdentity.getMncString();
        } else {
            value = cellIdentity.getMnc();
        }

        if (value == null) {
            // As with mcc, JSONObject.NULL keeps the mnc key in the JSON when no string is
            // available.
            value = JSONObject.NULL;
        }

        return value;
    }
}
