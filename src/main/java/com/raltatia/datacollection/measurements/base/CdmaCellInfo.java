/*
 * Builds the JSON record for one CDMA cell by copying its identity and its CDMA and EV-DO signal
 * readings into the json object it inherits from CellInfoRecord, tagged with type "cdma". The
 * superclass constructor runs first, so json already exists when these puts run.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;

import com.raltatia.datacollection.CellDataContext;

import org.json.JSONException;

public class CdmaCellInfo extends CellInfoRecord {

    public CdmaCellInfo(final CellInfoCdma cellInfo, final CellDataContext context) {
        super(cellInfo, context);

        // A JSONException from any put is caught and ignored, so keys written before the failing
        // put stay in json, later ones are missing, and the object is still constructed.
        try {
            final CellSignalStrengthCdma signalStrengthCdma = cellInfo.getCellSignalStrength();
            final CellIdentityCdma identityCdma = cellInfo.getCellIdentity();

            this.json.put("type", "cdma");

            // "dbm", "asu" and "level" come from the generic getters, while the cdma_ and evdo_
            // keys below keep each technology's own readings apart.
            this.json.put("dbm", signalStrengthCdma.getDbm());
            this.json.put("asu", signalStrengthCdma.getAsuLevel());
            this.json.put("level", signalStrengthCdma.getLevel());

            this.json.put("basestation_id", identityCdma.getBasestationId());
            this.json.put("latitude", identityCdma.getLatitude());
            this.json.put("longitude", identityCdma.getLongitude());
            this.json.put("network_id", identityCdma.getNetworkId());
            this.json.put("system_id", identityCdma.getSystemId());

            this.json.put("cdma_ecio", signalStrengthCdma.getCdmaEcio());
            this.json.put("cdma_dbm", signalStrengthCdma.getCdmaDbm());
            this.json.put("cdma_level", signalStrengthCdma.getCdmaLevel());

            this.json.put("evdo_ecio", signalStrengthCdma.getEvdoEcio());
            this.json.put("evdo_dbm", signalStrengthCdma.getEvdoDbm());
            this.json.put("evdo_level", signalStrengthCdma.getEvdoLevel());
            this.json.put("evdo_snr", signalStrengthCdma.getEvdoSnr());

        } catch (final JSONException ex) {
        }
    }
}
