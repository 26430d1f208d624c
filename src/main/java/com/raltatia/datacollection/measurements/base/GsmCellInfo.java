/*
 * Builds the GSM variant of the CellInfoRecord JSON: the type tag, MCC and MNC, LAC and CID,
 * signal readings, and ARFCN, BSIC and timing advance. Each optional value is read only when the
 * matching capability check, called unqualified and so not declared in this file, allows it, and
 * JSONObject.NULL is written otherwise. getMccValue and getMncValue pick between the string and
 * integer forms of the network code.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.SuppressLint;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfoGsm;
import android.telephony.CellSignalStrengthGsm;

import com.raltatia.datacollection.CellDataContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GsmCellInfo extends CellInfoRecord {

    /**
     * Lint's NewApi check is suppressed here; the canRead calls are the runtime guards for the
     * newer getters.
     */
    @SuppressLint("NewApi")
    public GsmCellInfo(final CellInfoGsm cellInfo, final CellDataContext context) {
        super(cellInfo, context);

        // A JSONException from any put is caught and ignored, leaving the keys already written.
        try {
            final CellIdentityGsm identityGsm = cellInfo.getCellIdentity();
            final CellSignalStrengthGsm signalStrengthGsm = cellInfo.getCellSignalStrength();

            this.json.put("type", "gsm");

            // Uses the string form of MCC/MNC where available, otherwise the integer form
            this.json.put("mcc", getMccValue(identityGsm));
            this.json.put("mnc", getMncValue(identityGsm));

            this.json.put("lac", identityGsm.getLac());
            this.json.put("cid", identityGsm.getCid());

            this.json.put("asu", signalStrengthGsm.getAsuLevel());
            this.json.put("dbm", signalStrengthGsm.getDbm());
            this.json.put("level", signalStrengthGsm.getLevel());

            // JSONObject.NULL is written rather than null because org.json's put with a null value
            // removes the key, while NULL keeps it present as JSON null.
            this.json.put("arfcn", canReadArfcn() ? identityGsm.getArfcn() : JSONObject.NULL);
            this.json.put("bsic", canReadArfcn() ? identityGsm.getBsic() : JSONObject.NULL);

            this.json.put("timing_advance",
                    canReadTimingAdvance() ? signalStrengthGsm.getTimingAdvance() : JSONObject.NULL);

        } catch (final JSONException ex) {
        }
    }

    /**
     * Returns getMccString when it can be read, otherwise the boxed getMcc int. Only the string
     * getter can give null, which becomes JSONObject.NULL, so the "mcc" value may be a JSON
     * string, a number or null depending on the device.
     */
    @SuppressLint("NewApi")
    public final Object getMccValue(final CellIdentityGsm identityGsm) {
        final Object mccVal;
        if (canReadMccString()) {
            mccVal = identityGsm.getMccString();
        } else {
            mccVal = identityGsm.getMcc();
        }
        return (mccVal == null) ? JSONObject.NULL : mccVal;
    }

    /**
     * The string form keeps leading zeros where the int form cannot: an MNC string "01" is written
     * as "01", while getMnc gives 1.
     */
    @SuppressLint("NewApi")
    public final Object getMncValue(final CellIdentityGsm identityGsm) {
        final Object mncVal;
        // The MNC choice uses the same canReadMccString check, so "mcc" and "mnc" always share one
        // form.
        if (canReadMccString()) {
            mncVal = identityGsm.getMncString();
        } else {
            mncVal = identityGsm.getMnc();
        }
        return (mncVal == null) ? JSONObject.NULL : mncVal;
    }
}
