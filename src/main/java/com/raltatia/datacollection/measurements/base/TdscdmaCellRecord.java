/*
 * Extends the cell's JSON record with the fields of a TD-SCDMA cell: cell id, parameter id, area
 * code, channel number, country and network codes, and signal readings, all tagged with type
 * "tdscdma". A JSONException stops the filling silently and keeps the fields already put.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.CellIdentityTdscdma;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellSignalStrengthTdscdma;

import com.raltatia.datacollection.CellDataContext;

import org.json.JSONException;
import org.json.JSONObject;

public class TdscdmaCellRecord
    extends CellInfoRecord
{
  public TdscdmaCellRecord(CellInfoTdscdma cellInfo, CellDataContext scanContext)
  {
    super(cellInfo, scanContext);
    try
    {
      CellSignalStrengthTdscdma signalStrength = cellInfo.getCellSignalStrength();
      CellIdentityTdscdma identity = cellInfo.getCellIdentity();
      json.put("type", "tdscdma");
      json.put("cid", identity.getCid());
      json.put("cpid", identity.getCpid());
      json.put("lac", identity.getLac());
      json.put("uarfcn", identity.getUarfcn());
      json.put("mcc", getMccOrNull(identity));
      json.put("mnc", getMncOrNull(identity));
      json.put("asu", signalStrength.getAsuLevel());
      json.put("dbm", signalStrength.getDbm());
      json.put("level", signalStrength.getLevel());
      json.put("rscp", signalStrength.getRscp());
    } catch (JSONException ignored) {}
  }

  /**
   * getMccString returns null when the code is unknown; JSONObject.NULL keeps the key with a JSON
   * null, since putting a plain null would remove the key.
   */
  public final Object getMccOrNull(CellIdentityTdscdma tds_cdma_identity)
  {
    Object returnValue;
    returnValue = tds_cdma_identity.getMccString();
    if (returnValue == null)
    {
      returnValue = JSONObject.NULL;
    }
    return returnValue;
  }

  /**
   * Same rule for the network code: unknown values become JSON null.
   */
  public final Object getMncOrNull(CellIdentityTdscdma tds_cdma_identity)
  {
    Object returnValue;
    returnValue = tds_cdma_identity.getMncString();
    if (returnValue == null)
    {
      returnValue = JSONObject.NULL;
    }
    return returnValue;
  }
}
