/*
 * Holds the latest connection type and derives a Wi-Fi flag from it. The type is the only output
 * field, and the flag decides the reported ConnectionState.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

public class NetworkConnectionData
        implements MeasurementResult
{
  /**
   * Starts at -1, so -1 is written until setConnectionType runs.
   */
  public Integer networkType = -1;
  public Boolean wifiConnected;

  public ContentValues toContentValues(ContentValues fields)
  {
    NetworkConnectionData.NetworkConnectionField[] fieldList = NetworkConnectionField.values();
    int count = fieldList.length;

    for (int index = 0; index < count; index++)
    {
      NetworkConnectionData.NetworkConnectionField f = fieldList[index];
      // Any field added to the enum later would be written here as null.
      ContentValuesHelper.put(fields, f.getName(), f == NetworkConnectionField.NETWORK_CONNECTION_TYPE ? networkType : null);
    }
    return fields;
  }

  public ConnectionState getState()
  {
    // Null until setConnectionType is called, so an unset result reports EMPTY.
    if (wifiConnected == null) {
      return ConnectionState.EMPTY;
    }
    return wifiConnected.booleanValue() ? ConnectionState.WIFI_CONNECTED : ConnectionState.WIFI_DISCONNECTED;
  }

  public void setConnectionType(int type)
  {
    networkType = type;
    // Only type 1 sets the Wi-Fi flag, e.g. 1 gives WIFI_CONNECTED and 0 gives WIFI_DISCONNECTED.
    wifiConnected = (networkType.intValue() == 1);
  }

  public static enum NetworkConnectionField
          implements FieldDefinition
  {
    NETWORK_CONNECTION_TYPE(3000000, Integer.class);

    public final Class valueType;
    public final int code;

    private NetworkConnectionField(int code, Class cls) {
      valueType = cls;
      this.code = code;
    }

    public Class getType() {
      return valueType;
    }

    public int getMinVersion() {
      return code;
    }

    public String getName() {
      return name();
    }
  }
}
