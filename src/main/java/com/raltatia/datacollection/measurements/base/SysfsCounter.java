/*
 * Reads traffic counters from per-interface statistics files under /sys/class/net. Scope ordinal 0
 * tries three mobile interface names in turn. Scope ordinal 1 reads the Wi-Fi interface, whose
 * name is looked up once by reflection on android.os.SystemProperties and cached in a static
 * field.
 */
package com.raltatia.datacollection.measurements.base;

import android.text.TextUtils;

import com.raltatia.datacollection.network.FileUtils;

import java.io.File;

public class SysfsCounter
  implements CounterSource
{
  public static String cachedInterface;
  
  public Long readCounter(DataUsageSnapshot.NetworkType scope, DataUsageSnapshot.Direction direction, DataUsageSnapshot.Counter unit)
  {
    Long counter;
    // Cases follow the NetworkType declaration order; any other scope gives null.
    switch (scope.ordinal())
    {
    case 0: 
      // The first readable path wins, e.g. rmnet0 is read only if rmnet_data0 cannot be read.
      counter = readFirstCounter(new String[] { buildStatPath("rmnet_data0", direction, unit), buildStatPath("rmnet0", direction, unit), buildStatPath("rmnet_usb0", direction, unit) });
      break;
    case 1: 
      if (cachedInterface == null)
      {
        String iface = "";
        try
        {
          iface = (String)Class.forName("android.os.SystemProperties").getMethod("get", new Class[] { String.class }).invoke(null, new Object[] { "wifi.interface" });
        }
        catch (Exception ignored) {}
        // An empty or failed lookup falls back to eth0, and the name is cached for all later
        // calls.
        cachedInterface = (TextUtils.isEmpty(iface) ? "eth0" : iface);
      }
      counter = readFirstCounter(new String[] { buildStatPath(cachedInterface, direction, unit) });
      break;
    default: 
      counter = null;
    }
    return counter;
  }
  
  public String buildStatPath(String iface, DataUsageSnapshot.Direction dir, DataUsageSnapshot.Counter unit)
  {
    StringBuilder sb = new StringBuilder("/sys/class/net/");
    sb.append(iface).append("/statistics/");
    // Lower-cased enum names are joined with an underscore, e.g. names RX and BYTES on wlan0 give
    // /sys/class/net/wlan0/statistics/rx_bytes.
    sb.append(dir.name().toLowerCase()).append("_").append(unit.name().toLowerCase());
    return sb.toString();
  }
  
  // returns the value of the first readable file; -1 if its content is not a number
  public final Long readFirstCounter(String... paths)
  {
    Long val = null;
    for (String path : paths) {
      try
      {
        // A failed read throws past the inner catch to the outer one, which moves on to the next
        // path; if every path fails, the result stays null.
        long num = -1L;
        try
        {
          File f = new File(path);
          num = Long.parseLong(FileUtils.readFile(f));
        }
        catch (NumberFormatException ignored) {}
        val = Long.valueOf(num);
        break;
      }
      catch (Exception ignored) {}
    }
    return val;
  }
}
