/*
 * Picks the cell-identity wrapper that matches the concrete CellInfo subclass (GSM, WCDMA, LTE or
 * CDMA) and writes it to JSON under the key "cid".
 */
package app.cell;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import app.platform.services.DeviceInfo;
import app.telephony.cell.BaseCell;
import app.telephony.cell.CdmaCell;
import app.telephony.cell.GsmCell;
import app.telephony.cell.LteCell;
import app.telephony.cell.WcdmaCell;
import json.JsonConvertible;
import json.JsonObject;

public class CellIdentityHolder implements JsonConvertible {

    private BaseCell identity = null;

    /**
     * The subclasses are tested in a fixed order and only the first match sets identity; any other
     * CellInfo type leaves it null.
     */
    @TargetApi(18)
    public CellIdentityHolder(CellInfo cellInfo) {
        if (cellInfo != null && DeviceInfo.getSdkVersion() >= 18) {
            if (cellInfo instanceof CellInfoGsm) {
                final CellInfoGsm gsm = (CellInfoGsm)cellInfo;
                identity = new GsmCell(gsm.getCellIdentity());
            } else if (cellInfo instanceof CellInfoWcdma) {
                final CellInfoWcdma wcdma = (CellInfoWcdma)cellInfo;
                identity = new WcdmaCell(wcdma.getCellIdentity());
            } else if (cellInfo instanceof CellInfoLte) {
                final CellInfoLte lte = (CellInfoLte)cellInfo;
                identity = new LteCell(lte.getCellIdentity());
            } else if (cellInfo instanceof CellInfoCdma) {
                final CellInfoCdma cdma = (CellInfoCdma)cellInfo;
                identity = new CdmaCell(cdma.getCellIdentity());
            }
        }
    }

    /**
     * null if the cell info was null, the API level is below 18,
     * or the cell info was not recognized as GSM / WCDMA / LTE / CDMA
     */
    public BaseCell getIdentity() {
        return identity;
    }

    /**
     * The "cid" key is omitted when there is no identity, so readers of the JSON must treat it as
     * optional.
     */
    @Override
    public void writeJson(JsonObject jsobj) {
        final BaseCell cid = identity;
        if (cid != null) {
            jsobj.putConvertible("cid", cid);
        }
    }
}
