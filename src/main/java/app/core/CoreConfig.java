/*
 * Holds the core library settings as typed values on top of PropertyBag, with each getter reading
 * one key and falling back to its own literal. A static map records the value type of every
 * accepted key, derived by typeOf from a sample value. loadConfig uses that map to parse each
 * entry of a JSON object before storing it with put. Two keys are not stored; instead their nested
 * objects are forwarded to the FeatureFlags and SpeedTestConfig instances this object owns.
 * loadConfig can apply part of an object and still report failure.
 */
package app.core;

import app.flags.FeatureFlags;
import app.speedtest.engine.SpeedTestConfig;
import com.tm.netperform.ByteUtils;
import com.tm.netperform.Logger;
import com.tm.netperform.PropertyBag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CoreConfig extends PropertyBag {
    /**
     * Never assigned, so it stays false; it serves as the fallback for isProcFlag and as the
     * sample that fixes that key's type.
     */
    private static boolean procFlag;
    /**
     * Empty arrays that serve both as getter fallbacks and as STRING_ARRAY samples in the defaults
     * map.
     */
    private static final String[] transPackages;
    private static final String[] wifiSsidFilters;
    private static final String[] prefsKeys;
    private static final String[] prefsValues;
    private static final String[] prefsValueTypes;

    /**
     * Every core.reset.* getter falls back to true when its key holds no value.
     */
    public boolean isResetAppTraces() {
        return getBoolean ("core.reset.apptraces",true);
    }

    public boolean isResetSmsData() {
        return getBoolean ("core.reset.smsdata",true);
    }

    public boolean isResetVoiceData() {
        return getBoolean ("core.reset.voicedata",true);
    }

    public boolean isResetQosTrace() {
        return getBoolean ("core.reset.qostrace",true);
    }

    public boolean isResetConnectionSetup() {
        return getBoolean ("core.reset.connectionsetup",true);
    }

    public boolean isResetSpeedTestHistory() {
        return getBoolean ("core.reset.speedtesthistory",true);
    }

    /**
     * FeatureFlags filled from the core.permissions object in loadConfig.
     */
    protected FeatureFlags getPermissions() {
        return permissions;
    }

    public boolean isResetScheduledTasks() {
        return getBoolean ("core.reset.scheduledtasks",true);
    }

    public boolean isResetFeedbackTickets() {
        return getBoolean ("core.reset.feedbacktickets",true);
    }

    public boolean isResetFaceTime() {
        return getBoolean ("core.reset.facetime",true);
    }

    public boolean isResetBattery() {
        return getBoolean ("core.reset.battery",true);
    }

    public boolean isResetRatTrace() {
        return getBoolean ("core.reset.rattrace",true);
    }

    public boolean isResetSignalStrength() {
        return getBoolean ("core.reset.signalstrength",true);
    }

    public String[] getTransPackages() {
        return getStringArray("core.msg.trans.pkgs", transPackages);
    }

    public SpeedTestConfig getConnSettings() {
        // Filled from the core.st.config object by loadConfig.
        return connSettings;
    }

    public String[] getWifiSsidFilters() {
        return getStringArray ("core.wifi.ssid.filter", wifiSsidFilters);
    }

    public String getWifiSsidMask() {
        return getString ("core.wifi.ssid.mask","");
    }

    /**
     * Builds key, value and type triples. If any array is empty or the lengths differ, the result
     * is an empty list; for example, 2 keys, 2 values and 1 type yield no entries.
     */
    public List<String[]> getResetPrefs() {
        String[] keys = getStringArray("core.reset.prefs.keys", prefsKeys);
        String[] values = getStringArray("core.reset.prefs.values",prefsValues);
        String[] valueTypes = getStringArray("core.reset.prefs.valuetypes",prefsValueTypes);
        List<String[]> prefs = new ArrayList<>();
        if((keys.length > 0) && (values.length > 0) && (valueTypes.length > 0) && (keys.length == values.length) && (keys.length == valueTypes.length)) {
            for(int i = 0; i < keys.length; ++i) {
                prefs.add(new String[]{keys[i], values[i], valueTypes[i]});
            }
        }
        return prefs;
    }

    public boolean isProcFlag() {
        return getBoolean ("core.flag.proc", procFlag);
    }

    public boolean isWifiCap() {
        return getBoolean ("core.wifi.cap", false);
    }

    /**
     * Owned instances that loadConfig updates in place rather than replacing.
     */
    private final FeatureFlags permissions = new FeatureFlags();
    private final SpeedTestConfig connSettings = new SpeedTestConfig();
    /**
     * Maps each accepted key to its value type. The sample values only pick the type; the
     * fallbacks come from each getter's own literal.
     */
    private static final HashMap<String, ValueType> defaults;

    static {
        // These arrays must exist before the map is filled, because typeOf calls getClass on its
        // argument and would throw on null.
        transPackages = new String[0];
        wifiSsidFilters = new String[0];

         prefsKeys = new String[0];
         prefsValues = new String[0];
         prefsValueTypes = new String[0];

        defaults = new HashMap<>();

        // Casts decide the stored type: (long)0 makes the key LONG, while a plain 850 boxes to
        // Integer and makes it INT.
        defaults.put ("core.config.id", typeOf((long)0));
        defaults.put ("core.config.isproduction", typeOf(false));
        defaults.put ("core.config.sdk.compat", typeOf(""));
        defaults.put ("core.app.vcode", typeOf(850));
        defaults.put ("core.app.ver", typeOf("5.1.0"));
        defaults.put ("core.app.vname", typeOf("CoreLib"));
        defaults.put ("core.lz.01", typeOf(""));
        defaults.put ("core.lz.02", typeOf(""));
        defaults.put ("core.lz.debug", typeOf(""));
        defaults.put ("core.lz.rt01", typeOf(""));
        defaults.put ("core.lz.rtic01", typeOf(""));

        // Hour counts, stored as LONG.
        defaults.put ("core.tx.interval.wifi.hours", typeOf((long)22));
        defaults.put ("core.tx.interval.mobile.hours", typeOf((long)30));
        defaults.put ("core.tx.interval.store.hours", typeOf((long)36));

        defaults.put ("core.url.fbk.QoS", typeOf(""));
        defaults.put ("core.url.fbk.App", typeOf(""));
        defaults.put ("core.url.fbk.Incident", typeOf(""));
        defaults.put ("core.url.fbk.SpeedOthers", typeOf(""));
        defaults.put ("core.url.service.store", typeOf("/Services/StoreMessage/"));
        defaults.put ("core.url.service.feedback", typeOf("/Services/Feedback/"));
        defaults.put ("core.url.service.incident", typeOf(""));

        defaults.put ("core.url.cfg", typeOf(""));
        defaults.put ("core.location.cfg.speedtest", typeOf(""));
        defaults.put ("core.location.cfg.coveragemap", typeOf("etc/heatmap_tm_v02.txt"));

        defaults.put ("core.url.fmt", typeOf(""));
        defaults.put ("core.db.name", typeOf("ro_core.db"));
        defaults.put ("core.localprefs.name", typeOf("ro_core_prefs"));
        defaults.put ("core.logprefs.name", typeOf("ro_core_logs"));
        defaults.put ("core.flag.tmplus", typeOf(false));
        defaults.put ("core.flag.optin.auto", typeOf(false));
        defaults.put ("core.flag.key_y1", typeOf(false));
        defaults.put ("core.flag.debugtrace", typeOf(false));
        defaults.put ("core.flag.rt", typeOf(false));
        defaults.put ("core.flag.rt.filter", typeOf(""));

        defaults.put ("core.conntest.url", typeOf("https://www.google.com/favicon.ico"));

        defaults.put ("core.locations.persistent", typeOf(true));
        defaults.put ("core.locations.max", typeOf(300));
        defaults.put ("core.locations.wifi.scan", typeOf(true));

        defaults.put ("core.locations.crit.acc.min", typeOf(1000));
        defaults.put ("core.locations.crit.dur", typeOf((long)55000));
        // (double)15 makes this key DOUBLE.
        defaults.put ("core.locations.crit.dist", typeOf((double)15));
        defaults.put ("core.locations.crit.dist.short", typeOf((long)600000));
        defaults.put ("core.locations.crit.acc", typeOf(2));
        defaults.put ("core.locations.crit.force", typeOf(false));

        defaults.put ("core.reset.apptraces", typeOf(true));
        defaults.put ("core.reset.smsdata", typeOf(true));
        defaults.put ("core.reset.voicedata", typeOf(true));
        defaults.put ("core.reset.qostrace", typeOf(true));
        defaults.put ("core.reset.connectionsetup", typeOf(true));
        defaults.put ("core.reset.speedtesthistory", typeOf(true));
        defaults.put ("core.reset.scheduledtasks", typeOf(true));
        defaults.put ("core.reset.feedbacktickets", typeOf(true));
        defaults.put ("core.reset.facetime", typeOf(true));

        defaults.put ("core.reset.signalstrength", typeOf(true));
        defaults.put ("core.reset.battery", typeOf(true));
        defaults.put ("core.reset.rattrace", typeOf(true));

        defaults.put ("core.reset.prefs.keys", typeOf(prefsKeys));
        defaults.put ("core.reset.prefs.values", typeOf(prefsValues));
        defaults.put ("core.reset.prefs.valuetypes", typeOf(prefsValueTypes));

        defaults.put ("core.msg.trans.pkgs", typeOf(transPackages));

        defaults.put ("core.wifi.ssid.filter", typeOf(wifiSsidFilters));
        defaults.put ("core.wifi.ssid.mask", typeOf(""));
        defaults.put ("core.wifi.cap", typeOf(false));

        // procFlag autoboxes to Boolean, giving the key the type BOOLEAN.
        defaults.put ("core.flag.proc", typeOf(procFlag));
    }

    /**
     * The parse rule loadConfig applies to each key.
     */
    private enum ValueType {
        STRING,
        BOOLEAN,
        INT,
        LONG,
        DOUBLE,
        STRING_ARRAY
    }

    protected CoreConfig() {
    }

    // Returns true only if every key of the given config was applied.
    protected boolean loadConfig(JSONObject configData) {
        // A null or empty object counts as not configured and changes nothing.
        if(configData != null && configData.length() != 0) {
            boolean configured = true;
            Iterator<String> iter = configData.keys();

            // Keys are handled independently: a bad key sets configured to false but does not stop
            // the loop, so earlier and later keys stay applied. For example, {core.db.name: x.db,
            // header.id: 5, foo: 1} stores the name, skips the header key, warns about foo and
            // returns false.
            while(iter.hasNext()) {
                String dataPath = iter.next();

                try {
                    // The nested sections are forwarded whole. getJSONObject throws for a value
                    // that is not an object, which is logged and marks failure.
                    if(dataPath.equals("core.permissions")) {
                        JSONObject e = configData.getJSONObject(dataPath);
                        this.permissions.applyJson(e);
                        continue;
                    } else if(dataPath.equals("core.st.config")) {
                        JSONObject e = configData.getJSONObject(dataPath);
                        this.connSettings.applyJson(e);
                        continue;
                    } else if(defaults.containsKey(dataPath)) {
                        ValueType valueType = defaults.get(dataPath);
                        // Each successful case continues the loop. Every break, the unknown-key
                        // warning and any exception fall through to configured = false.
                        switch (valueType) {
                            case STRING:
                                put(dataPath, configData.getString(dataPath));
                                continue;

                            case BOOLEAN:
                                // Booleans are read as numbers: 0 stores false and any other
                                // number stores true. A value that getInt cannot read throws and
                                // counts as a failure.
                                put(dataPath, configData.getInt(dataPath) != 0);
                                continue;

                            case INT:
                                put(dataPath, configData.getInt(dataPath));
                                continue;

                            case LONG:
                                put(dataPath, configData.getLong(dataPath));
                                continue;

                            case DOUBLE:
                                put(dataPath, configData.getDouble(dataPath));
                                continue;

                            case STRING_ARRAY:
                                // A missing or unreadable array yields null, which is not stored
                                // and counts as a failure.
                                String[] items = ByteUtils.optStringArray(configData, dataPath, null);
                                if (items != null) {
                                    put(dataPath, items);
                                    continue;
                                }
                                break;

                            default:
                                Logger.warn("RO.TMConfiguration", "Found unknown data type in config: " + valueType.toString() + ".");
                                break;
                        }
                    } else {
                        // Keys starting with header. are skipped without affecting the result.
                        if (dataPath.startsWith("header.")) {
                            continue;
                        }

                        Logger.warn("RO.TMConfiguration", "Found unknown key in config: " + dataPath + ".");
                    }
                } catch (Exception ex) {
                    Logger.error("RO.TMConfiguration", ex);
                }

                // Reached only when the key was not applied.
                configured = false;
            }

            return configured;
        } else {
            return false;
        }
    }

    public String getAppName() {
        return getString("core.app.vname","CoreLib");
    }

    public String getUrlFormat() {
        return getString("core.url.fmt","");
    }

    public String getAppVersion() {
        return getString("core.app.ver","5.1.0");
    }

    public String getSpeedTestConfig() {
        return getString("core.location.cfg.speedtest","");
    }

    public boolean isRtFlag() { return getBoolean("core.flag.rt",false); }

    public String getRtFilter() { return getString("core.flag.rt.filter",""); }

    /**
     * getAppVersionCode and getDefaultVersionCode share the fallback 850.
     */
    public int getAppVersionCode() { return getInt("core.app.vcode",850); }

    public boolean isLocationsPersistent() { return getBoolean("core.locations.persistent",true); }

    public long getConfigId() { return getLong("core.config.id",0L); }

    public int getLocationsMax() { return getInt("core.locations.max",300); }

    public boolean isProduction() { return getBoolean("core.config.isproduction",false); }

    public boolean isLocationsWifiScan() { return getBoolean("core.locations.wifi.scan",true); }

    public String getSdkCompat() { return getString("core.config.sdk.compat",""); }

    public int getCritAccMin() { return getInt("core.locations.crit.acc.min",1000); }

    public String getConnTestUrl() { return getString("core.conntest.url","https://www.google.com/favicon.ico"); }

    public long getCritDur() { return getLong("core.locations.crit.dur",55000L); }

    public String getLz01() { return getString("core.lz.01",""); }

    public double getCritDist() { return getDouble("core.locations.crit.dist",15.); }

    public String getLz02() { return getString("core.lz.02",""); }

    public long getCritDistShort() { return getLong("core.locations.crit.dist.short",600000L); }

    public String getLzRt01() { return getString("core.lz.rt01",""); }

    public String getFbkQos() { return getString("core.url.fbk.QoS",""); }

    public String getFbkApp() { return getString("core.url.fbk.App",""); }

    public long getTxIntervalWifiHours() { return getLong("core.tx.interval.wifi.hours",22L); }

    public long getTxIntervalMobileHours() { return getLong("core.tx.interval.mobile.hours",30L); }

    public long getTxIntervalStoreHours() { return getLong("core.tx.interval.store.hours",36L); }

    public String getCfgUrl() { return getString("core.url.cfg",""); }

    public int getCritAcc() { return getInt("core.locations.crit.acc",2); }

    public boolean isCritForce() { return getBoolean("core.locations.crit.force",false); }

    public String getLzRtic01() { return getString("core.lz.rtic01",""); }

    public String getFbkIncident() { return getString("core.url.fbk.Incident",""); }

    public String getFbkSpeedOthers() { return getString("core.url.fbk.SpeedOthers",""); }

    public String getServiceStoreUrl() { return getString("core.url.service.store","/Services/StoreMessage/"); }

    public String getServiceFeedbackUrl() { return getString("core.url.service.feedback","/Services/Feedback/"); }

    /**
     * Falls back to /Services/Incidents/ when the key holds no value; the defaults map entry only
     * fixes its type as STRING.
     */
    public String getServiceIncidentUrl() { return getString("core.url.service.incident","/Services/Incidents/"); }

    public boolean isTmPlus() { return getBoolean("core.flag.tmplus",false); }

    public boolean isKeyY1() { return getBoolean("core.flag.key_y1",false); }

    public boolean isOptInAuto() { return getBoolean("core.flag.optin.auto",false); }

    public String getLocalPrefsName() { return getString("core.localprefs.name","ro_core_prefs"); }

    public String getLogPrefsName() { return getString("core.logprefs.name","ro_core_logs"); }

    public String getDbName() { return getString("core.db.name","ro_core.db"); }

    // Unsupported value classes are treated as strings.
    private static ValueType typeOf(Object value) {
        // Matching is by exact class, so subclasses and any other class fall to STRING, and a null
        // argument throws.
        Class cls = value.getClass();
        return String.class == cls?ValueType.STRING:
                (Double.class == cls?ValueType.DOUBLE:
                        (Integer.class == cls?ValueType.INT:
                                (Long.class == cls?ValueType.LONG:
                                        (Boolean.class == cls?ValueType.BOOLEAN:
                                                (String[].class == cls?ValueType.STRING_ARRAY:ValueType.STRING)))));
    }

    public static String getBuildId() {
        // A fixed string that is not read from the loaded config.
        return "5.1.0-20181212-112806_cb21b5";
    }

    public int getDefaultVersionCode() {
        return 850;
    }

    public String getDefaultAppVersion() {
        return "5.1.0";
    }

}
