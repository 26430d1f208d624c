/*
 * Holds per-uid traffic counter snapshots from two moments and turns the pair for one selected uid
 * into output fields. getUidCounters builds each snapshot map, keyed by DataUsageField enum names.
 * The measurement fills initialSnapshots, currentSnapshots and the topUid fields. toContentValues
 * then reads topUidInitial and topUidCurrent through getCounterIfSupported and getDelta, both of
 * which gate each value by an SDK range. All fields are public and are written from the
 * measurement's timer task.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class DataUsageData
  implements MeasurementResult
{
  /**
   * Counter map for topUid from the first snapshot; while it is null, every delta is null.
   */
  public Map<String, Long> topUidInitial;
  public Map<String, Long> topUidCurrent;
  /**
   * Keyed by uid; each value is a map built by getUidCounters.
   */
  public SparseArray<Map<String, Long>> initialSnapshots;
  public SparseArray<Map<String, Long>> currentSnapshots;
  /**
   * Elapsed-realtime milliseconds; DT_APP_0_DELTA_INTERVAL is endTime minus startTime.
   */
  public Long startTime;
  public Long endTime;
  public int topUid;
  public String topPackage;
  
  public DataUsageData() {}
  
  /**
   * Packet entries are added only on SDK 12 and up, which is why every packet field below passes a
   * minSdk of 12 before looking its key up.
   */
  public final Map<String, Long> getUidCounters(int uid)
  {
    HashMap<String, Long> counterMap = new HashMap();
    counterMap.put(DataUsageField.DT_APP_0_TOT_RX_BYTES.name(), Long.valueOf(TrafficStats.getUidRxBytes(uid)));
    counterMap.put(DataUsageField.DT_APP_0_TOT_TX_BYTES.name(), Long.valueOf(TrafficStats.getUidTxBytes(uid)));
    if (Build.VERSION.SDK_INT >= 12)
    {
      counterMap.put(DataUsageField.DT_APP_0_TOT_RX_PACKETS.name(), Long.valueOf(TrafficStats.getUidRxPackets(uid)));
      counterMap.put(DataUsageField.DT_APP_0_TOT_TX_PACKETS.name(), Long.valueOf(TrafficStats.getUidTxPackets(uid)));
    }
    return counterMap;
  }
  
  /**
   * Returns null when the running SDK is outside [minSdk, maxSdk] (a null bound is open) or no top
   * uid map exists; otherwise returns the current counter, which is null if the key is absent.
   */
  public final Long getCounterIfSupported(DataUsageField field, Integer minSdk, Integer maxSdk)
  {
    if ((minSdk != null) && (Build.VERSION.SDK_INT < minSdk.intValue())) {
      return null;
    }
    if ((maxSdk != null) && (Build.VERSION.SDK_INT > maxSdk.intValue())) {
      return null;
    }
    if (topUidCurrent == null) {
      return null;
    }
    return topUidCurrent.get(field.name());
  }
  
  /**
   * Uses the same SDK gate, then subtracts the initial counter from the current one, e.g. initial
   * 1000 and current 1500 give 500; both maps must hold the key, since unboxing a missing entry
   * throws.
   */
  public final Long getDelta(DataUsageField field, Integer minSdk, Integer maxSdk)
  {
    if ((minSdk != null) && (Build.VERSION.SDK_INT < minSdk.intValue())) {
      return null;
    }
    if ((maxSdk != null) && (Build.VERSION.SDK_INT > maxSdk.intValue())) {
      return null;
    }
    if ((topUidInitial == null) || (topUidCurrent == null)) {
      return null;
    }
    long initial = topUidInitial.get(field.name()).longValue();
    long current = topUidCurrent.get(field.name()).longValue();
    return Long.valueOf(current - initial);
  }
  
  /**
   * Adds rx and tx bytes as BigInteger so the sum of two large longs cannot overflow; both byte
   * keys must be present.
   */
  public final BigInteger totalBytes(Map<String, Long> counters)
  {
    return BigInteger.valueOf(counters.get(DataUsageField.DT_APP_0_TOT_RX_BYTES.name()).longValue()).add(BigInteger.valueOf(counters.get(DataUsageField.DT_APP_0_TOT_TX_BYTES.name()).longValue()));
  }
  
  public ContentValues toContentValues(ContentValues fields)
  {
    // Every field is handed to the helper in enum order, with a null value whenever its SDK gate
    // or data check fails.
    DataUsageData.DataUsageField[] fieldList = DataUsageField.values();
    int count = fieldList.length;
    for (int index = 0; index < count; index++)
    {
      DataUsageData.DataUsageField f = fieldList[index];
      Object value = null;
      switch (f)
      {
      case DT_APP_0_PACKAGE: 
        // The package name is reported only on SDK 23 or lower.
        if (Build.VERSION.SDK_INT <= 23) {
          value = topPackage;
        }
        break;
      case DT_APP_0_TOT_RX_BYTES: 
        // Totals are reported as null above SDK 21, because maxSdk is 21.
        value = getCounterIfSupported(DataUsageField.DT_APP_0_TOT_RX_BYTES, null, Integer.valueOf(21));
        break;
      case DT_APP_0_TOT_RX_PACKETS: 
        value = getCounterIfSupported(DataUsageField.DT_APP_0_TOT_RX_PACKETS, Integer.valueOf(12), Integer.valueOf(21));
        break;
      case DT_APP_0_TOT_TX_BYTES: 
        value = getCounterIfSupported(DataUsageField.DT_APP_0_TOT_TX_BYTES, null, Integer.valueOf(21));
        break;
      case DT_APP_0_TOT_TX_PACKETS: 
        value = getCounterIfSupported(DataUsageField.DT_APP_0_TOT_TX_PACKETS, Integer.valueOf(12), Integer.valueOf(21));
        break;
      case DT_APP_0_DELTA_INTERVAL: 
        // Worked example: startTime 10000 and endTime 12000 give 2000 ms.
        if ((Build.VERSION.SDK_INT <= 23) && (endTime != null)) {
          value = Long.valueOf(endTime.longValue() - startTime.longValue());
        }
        break;
      case DT_APP_0_DELTA_RX_BYTES: 
        // Deltas look up the TOT_ keys, because the snapshot maps hold only total counters.
        value = getDelta(DataUsageField.DT_APP_0_TOT_RX_BYTES, null, Integer.valueOf(21));
        break;
      case DT_APP_0_DELTA_RX_PACKETS: 
        value = getDelta(DataUsageField.DT_APP_0_TOT_RX_PACKETS, Integer.valueOf(12), Integer.valueOf(21));
        break;
      case DT_APP_0_DELTA_TX_BYTES: 
        value = getDelta(DataUsageField.DT_APP_0_TOT_TX_BYTES, null, Integer.valueOf(21));
        break;
      case DT_APP_0_DELTA_TX_PACKETS: 
        value = getDelta(DataUsageField.DT_APP_0_TOT_TX_PACKETS, Integer.valueOf(12), Integer.valueOf(21));
      }
      ContentValuesHelper.put(fields, f.getName(), value);
    }
    return fields;
  }
  
  /**
   * Always EMPTY; this result carries no connection state.
   */
  public ConnectionState getState()
  {
    return ConnectionState.EMPTY;
  }
  
  public static enum DataUsageField
    implements FieldDefinition
  {
    /**
     * All fields share one minimum version code, which getMinVersion returns.
     */
    DT_APP_0_PACKAGE(3021000, String.class),  DT_APP_0_TOT_RX_BYTES(3021000, Long.class),  DT_APP_0_TOT_RX_PACKETS(3021000, Long.class),  DT_APP_0_TOT_TX_BYTES(3021000, Long.class),  DT_APP_0_TOT_TX_PACKETS(3021000, Long.class), 
    
    DT_APP_0_DELTA_INTERVAL(3021000, Long.class),  DT_APP_0_DELTA_RX_BYTES(3021000, Long.class),  DT_APP_0_DELTA_RX_PACKETS(3021000, Long.class),  DT_APP_0_DELTA_TX_BYTES(3021000, Long.class),  DT_APP_0_DELTA_TX_PACKETS(3021000, Long.class);
    
    public final Class valueType;
    public final int code;
    
    private DataUsageField(int code, Class cls)
    {
      valueType = cls;
      this.code = code;
    }
    
    public Class getType()
    {
      return valueType;
    }
    
    public int getMinVersion()
    {
      return code;
    }
    
    public String getName()
    {
      return name();
    }
  }
}
