/*
 * Extends the engine's speed test configuration with a battery limit for automatic runs, kept
 * under its own key and carried through JSON next to the base fields, and labels the configuration
 * as automatic.
 */
package app.autotest;

import org.json.JSONObject;

import app.core.CoreMediator;

public class SpeedTestConfig extends app.speedtest.engine.SpeedTestConfig {

  public SpeedTestConfig(JSONObject json) {
    // Here applyJson runs the override below, so the battery limit is read along with the base
    // fields.
    applyJson(json);
  }

  @Override
  public JSONObject toJson() {

    JSONObject json = super.toJson();
    // The limit is added only when the base class produced an object.
    if (json != null) {
      try {
        json.put("core.st.auto.battlimit", getBatteryLimit());
      } catch (Exception e) {
        CoreMediator.logException(e);
      }
    }

    return json;
  }

  @Override
  public void applyJson(JSONObject json) {
    super.applyJson(json);
    // Without the key the limit keeps its current value, which is -1 if never set.
    if (json.has("core.st.auto.battlimit")) {
      setBatteryLimit(json.optInt("core.st.auto.battlimit", -1));
    }
  }

  public int getBatteryLimit() {
    return getInt("core.st.auto.battlimit", -1);
  }

  public void setBatteryLimit(int limit) {
    put("core.st.auto.battlimit", limit);
  }

  public SpeedTestConfig() {
    super();
  }

  @Override
  public String getTypeName() {
    return "automatic";
  }

  public void describe(StringBuilder builder) {
    builder.append("stCfg{");
    builder.append("bl{");
    builder.append(getBatteryLimit());
    builder.append("}");
    builder.append("vUrl{");
    builder.append(getVideoUrl());
    builder.append("}");
    builder.append("ulMin{");
    builder.append(getAutoUlEval());
    builder.append("}");
    builder.append("pingMin{");
    builder.append(getAutoPingEval());
    builder.append("}");
    builder.append("webMin{");
    builder.append(getAutoWebEval());
    builder.append("}");
    builder.append("videoMin{");
    builder.append(getAutoVideoEval());
    builder.append("}");
    builder.append("}");
  }
}
