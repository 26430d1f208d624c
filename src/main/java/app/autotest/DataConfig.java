/*
 * Holds the conditions for automatic data tasks as keyed properties: connection type, timeout,
 * radio subtype and family, minimum delay between sends, battery limit and excluded network types.
 * As ConditionCheckTask reads them, -1 or an empty list means no restriction. Values round-trip
 * through JSON: toJson writes every key with exclusions joined by "|", and fromJson overwrites
 * only the keys present. describe gives a compact tagged summary of the same values.
 */
package app.autotest;

import org.json.JSONObject;

import app.core.CoreMediator;
import com.tm.netperform.PropertyBag;

public class DataConfig extends PropertyBag {
  public enum ConnType {
    MOBILE(0), WIFI(1), ALL(2);

    private final int value;

    ConnType(int val) {
      value = val;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Serves both as the stored default and as the JSON fallback; because each constant's value
   * equals its ordinal, it indexes values() as ALL.
   */
  private final static int defaultConnType = ConnType.ALL.getValue();
  private static final String[] noRats = new String[0];

  DataConfig() {
  }

  /**
   * Joins exclusions with "|", so {3, 13} becomes "3|13" and no exclusions give an empty string.
   */
  private String ratExclusionsString() {
    int[] exclude = getRatExclusions();
    String ex = "";
    if (exclude.length > 0) {
      for (int i = 0; i < exclude.length; i++) {
        if (i == 0) {
          ex += String.valueOf(exclude[i]);
        } else {
          ex += "|" + String.valueOf(exclude[i]);
        }
      }
    }
    return ex;
  }

  public void setConnType(ConnType connType) {
    // Stored by ordinal and read back by indexing values(), while JSON uses getValue(). These
    // agree because MOBILE, WIFI and ALL have values 0, 1 and 2, matching their ordinals.
    put("core.auto.data.conn.type", connType.ordinal());
  }

  public ConnType getConnType() {
    int val = getInt("core.auto.data.conn.type", defaultConnType);
    return ConnType.values()[val];
  }

  public int getBatteryLimit() {
    return getInt("core.data.battlimit", -1);
  }

  public int getTimeout() {
    return getInt("core.auto.data.timeout", -1);
  }

  public int getRatSubtype() {
    return getInt("core.auto.data.conn.rat.subtype", -1);
  }

  public int getRatFamily() {
    return getInt("core.auto.data.conn.rat.familiy", -1);
  }

  public long getTransDelay() {
    return getLong("core.auto.data.conn.trans.delay", -1L);
  }

  /**
   * Exclusions are stored as a String array and converted to ints on every read; a non-numeric
   * entry makes Integer.valueOf throw NumberFormatException.
   */
  public int[] getRatExclusions() {
    String[] ex = getStringArray("core.auto.data.rat.excl", noRats);
    int[] res = new int[ex.length];
    if (ex.length > 0) {
      for (int i = 0; i < ex.length; i++) {
        res[i] = Integer.valueOf(ex[i]);
      }
    }
    return res;
  }

  JSONObject toJson() {
    JSONObject result = new JSONObject();
    try {
      result.put("core.auto.data.conn.type", getConnType().getValue());
      result.put("core.auto.data.timeout", getTimeout());
      result.put("core.auto.data.conn.rat.subtype", getRatSubtype());
      result.put("core.auto.data.conn.rat.familiy", getRatFamily());
      result.put("core.auto.data.conn.trans.delay", getTransDelay());
      result.put("core.data.battlimit", getBatteryLimit());
      result.put("core.auto.data.rat.excl", ratExclusionsString());

    } catch (Exception e) {
      CoreMediator.logException(e);
    }
    return result;
  }

  public void setBatteryLimit(int limit) {
    put("core.data.battlimit", limit);
  }

  public void setTimeout(int timeout) {
    put("core.auto.data.timeout", timeout);
  }

  public void setRatSubtype(int subType) {
    put("core.auto.data.conn.rat.subtype", subType);
  }

  public void setRatFamily(int family) {
    put("core.auto.data.conn.rat.familiy", family);
  }

  public void setTransDelay(long delay) {
    put("core.auto.data.conn.trans.delay", delay);
  }

  public void setRatExclusions(int[] exclude) {
    // A null array is ignored and leaves existing exclusions in place, while an empty array stores
    // an empty list.
    if (exclude != null) {
      String[] ex = new String[exclude.length];
      if (exclude.length > 0) {
        for (int i = 0; i < exclude.length; i++) {
          ex[i] = String.valueOf(exclude[i]);
        }
      }

      // The cast passes the whole array as a single value.
      put("core.auto.data.rat.excl", (Object) ex);
    }
  }

  private void parseRatExclusions(String exclude) {
    // Inverse of ratExclusionsString: "3|13" splits into {3, 13}. An empty string is skipped, so
    // JSON cannot clear exclusions set earlier.
    if (exclude.length() > 0) {
      String[] ex = exclude.split("\\|");
      if (ex.length > 0) {
        int[] ret = new int[ex.length];
        for (int i = 0; i < ex.length; i++) {
          ret[i] = Integer.valueOf(ex[i]);
        }
        setRatExclusions(ret);
      }
    }

  }

  public void fromJson(JSONObject json) {
    try {
      // Keys absent from the JSON keep their current values. Any exception, such as a non-numeric
      // exclusion or an out-of-range connection type index, is logged, and the keys after it are
      // not applied.
      if (json != null && json.length() > 0) {
        if (json.has("core.auto.data.conn.type")) {
          setConnType(ConnType.values()[json.optInt("core.auto.data.conn.type", defaultConnType)]);
        }
        if (json.has("core.auto.data.timeout")) {
          setTimeout(json.optInt("core.auto.data.timeout", -1));
        }
        if (json.has("core.auto.data.conn.rat.subtype")) {
          setRatSubtype(json.optInt("core.auto.data.conn.rat.subtype", -1));
        }
        if (json.has("core.auto.data.conn.rat.familiy")) {
          setRatFamily(json.optInt("core.auto.data.conn.rat.familiy", -1));
        }
        if (json.has("core.auto.data.conn.trans.delay")) {
          setTransDelay(json.optLong("core.auto.data.conn.trans.delay", -1L));
        }
        if (json.has("core.data.battlimit")) {
          setBatteryLimit(json.optInt("core.data.battlimit", -1));
        }
        if (json.has("core.auto.data.rat.excl")) {
          parseRatExclusions(json.optString("core.auto.data.rat.excl"));
        }
      }
    } catch (Exception e) {
      CoreMediator.logException(e);
    }
  }

  public void describe(StringBuilder builder) {
    builder.append("dataCfg{");
    builder.append("ct{");
    builder.append(getConnType().getValue());
    builder.append("}");
    builder.append("cto{");
    builder.append(getTimeout());
    builder.append("}");
    builder.append("sub{");
    builder.append(getRatSubtype());
    builder.append("}");
    builder.append("fam{");
    builder.append(getRatFamily());
    builder.append("}");
    builder.append("del{");
    builder.append(getTransDelay());
    builder.append("}");
    builder.append("bl{");
    builder.append(getBatteryLimit());
    builder.append("}");
    builder.append("excl{");
    builder.append(ratExclusionsString());
    builder.append("}");
    builder.append("}");
  }

}
