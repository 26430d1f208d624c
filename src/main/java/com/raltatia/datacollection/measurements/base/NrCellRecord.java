/*
 * Extends the cell's JSON record with the fields of a 5G NR cell: identity values such as the cell
 * id, channel number, country and network codes, physical cell id and tracking area, and signal
 * readings from the CSI and SS reference signals, all tagged with type "nr". A JSONException stops
 * the filling silently and keeps the fields already put.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrengthNr;

import com.raltatia.datacollection.CellDataContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NrCellRecord
    extends CellInfoRecord
{
  /**
   * CellInfoNr exists only from API 29, so callers must build this record only on such devices.
   */
  @TargetApi(VERSION_CODES.Q)
  public NrCellRecord(CellInfoNr cellInfo, CellDataContext scanContext)
  {
    super(cellInfo, scanContext);
    try
    {
      // The casts are needed because CellInfoNr returns the generic identity and signal-strength
      // types.
      CellIdentityNr identity = (CellIdentityNr) cellInfo.getCellIdentity();
      CellSignalStrengthNr signalStrength = (CellSignalStrengthNr) cellInfo.getCellSignalStrength();
      json.put("type", "nr");
      json.put("nci", identity.getNci());
      json.put("nr_arfcn", identity.getNrarfcn());
      json.put("mcc", getMccOrNull(identity));
      json.put("mnc", getMncOrNull(identity));
      json.put("pci", identity.getPci());
      json.put("tac", identity.getTac());
      json.put("asu", signalStrength.getAsuLevel());
      json.put("csi_rsrp", signalStrength.getCsiRsrp());
      json.put("csi_rsrq", signalStrength.getCsiRsrq());
      json.put("csi_sinr", signalStrength.getCsiSinr());
      json.put("dbm", signalStrength.getDbm());
      json.put("level", signalStrength.getLevel());
      json.put("ss_rsrp", signalStrength.getSsRsrp());
      json.put("ss_rsrq", signalStrength.getSsRsrq());
      json.put("ss_sinr", signalStrength.getSsSinr());
    } catch (JSONException ignored) {}
  }

  /**
   * getMccString returns null when the code is unknown; JSONObject.NULL keeps the key with a JSON
   * null, whereas putting a plain null would remove the key.
   */
  public final Object getMccOrNull(CellIdentityNr nrIdentity)
  {
    Object returnValue;
    returnValue = nrIdentity.getMccString();
    if (returnValue == null)
    {
      returnValue = JSONObject.NULL;
    }
    return returnValue;
  }

  /**
   * Same rule as the country code: an unknown network code is stored as JSON null instead of
   * dropping the key.
   */
  public final Object getMncOrNull(CellIdentityNr nrIdentity)
  {
    Object returnValue;
    returnValue = nrIdentity.getMncString();
    if (returnValue == null)
    {
      returnValue = JSONObject.NULL;
    }
    return returnValue;
  }
}
