/*
 * Holds the app's feature switches and location request modes as static fields with built-in
 * defaults, and lets a JSON config override them through applyJson. Each setting pairs a JSON key
 * string with a value field and a getter. When a key is present, applyJson reads an int for it and
 * stores it, as a non-zero test for flags or as-is for modes. Keys absent from the JSON leave the
 * current value untouched. Because the fields are static, every FeatureFlags instance reads and
 * writes the same values, and an override lasts until a later applyJson call replaces it.
 */
package app.flags;

import com.tm.netperform.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry no state of their own, so every instance returns the same values from its
 * getters, and applyJson on one instance changes what all the others return.
 */
public class FeatureFlags {

    /**
     * Key and default for WiFi connectivity tests; as with every flag below, the JSON value is an
     * int where 0 means off and any other number means on.
     */
    private static String conntestWifiFlag = "flag.conntest.wifi";
    private static boolean conntestWifiEnabled = true;
    public boolean getConntestWifiEnabled() {
        return conntestWifiEnabled;
    }

    // controls whether mobile data connectivity tests must run
    private static String conntestMobileFlag = "flag.conntest.mobile";
    private static boolean conntestMobileEnabled = true;
    public boolean getConntestMobileEnabled() {
        return conntestMobileEnabled;
    }

    // controls whether roaming connectivity tests must run
    private static String conntestRoamFlag = "flag.conntest.roam";
    /**
     * Off by default, unlike the WiFi and mobile test flags, so roaming tests stay off until a
     * config supplies a non-zero value.
     */
    private static boolean conntestRoamEnabled = false;
    public boolean getConntestRoamEnabled() {
        return conntestRoamEnabled;
    }

    // controls the calls feature
    private static String callsFlag = "flag.calls";
    private static boolean callsEnabled = true;
    public boolean getCallsEnabled() {
        return callsEnabled;
    }

    // controls whether WiFi network locations are included
    private static String locationWifiFlag = "flag.location.wifi";
    private static boolean locationWifiEnabled = true;
    public boolean getLocationWifiEnabled() {
        return locationWifiEnabled;
    }
    // controls whether cell network locations are included
    private static String locationCellFlag = "flag.location.cell";
    private static boolean locationCellEnabled = true;
    public boolean getLocationCellEnabled() {
        return locationCellEnabled;
    }
    // controls whether gps locations are included
    private static String locationGpsFlag = "flag.location.gps";
    private static boolean locationGpsEnabled = true;
    public boolean getLocationGpsEnabled() {
        return locationGpsEnabled;
    }

    // location request modes per measurement type; a mode of 0 counts as not set
    // at speedtest
    private static String speedtestLocationMode = "mode.location.req.speedtest";
    /**
     * Speedtest is the only mode with a non-zero default, so hasSpeedtestLocationMode is true
     * before any config arrives while the other four modes start unset.
     */
    private static int speedtestLocationValue = 3;
    public boolean hasSpeedtestLocationMode() {
        return speedtestLocationValue != 0;
    }
    public int getSpeedtestLocationMode() {
        return speedtestLocationValue;
    }
    // at connection testing
    private static String conntestLocationMode = "mode.location.req.conntest";
    private static int conntestLocationValue = 0;
    public boolean hasConntestLocationMode() {
        return conntestLocationValue != 0;
    }
    public int getConntestLocationMode() {
        return conntestLocationValue;
    }
    // at post call
    private static String postcallLocationMode = "mode.location.req.postcall";
    private static int postcallLocationValue = 0;
    public boolean hasPostcallLocationMode() {
        return postcallLocationValue != 0;
    }
    public int getPostcallLocationMode() {
        return postcallLocationValue;
    }
    // in call
    private static String incallLocationMode = "mode.location.req.incall";
    private static int incallLocationValue = 0;
    public boolean hasIncallLocationMode() {
        return incallLocationValue != 0;
    }
    public int getIncallLocationMode() {
        return incallLocationValue;
    }
    // at FS loss
    private static String fsslossLocationMode = "mode.location.req.fsloss";
    private static int fsslossLocationValue = 0;
    public boolean hasFsslossLocationMode() {
        return fsslossLocationValue != 0;
    }
    public int getFsslossLocationMode() {
        return fsslossLocationValue;
    }

    // general display
    private static String generalDisplayFlag = "flag.display.general";
    private static boolean generalDisplayEnabled = true;
    public boolean isGeneralDisplayEnabled() {
        return generalDisplayEnabled;
    }

    // controls whether READ_PHONE_STATE is a required permission
    private static String readPhoneStateFlag = "flag.permissions.required.read_phone_state";
    private static boolean readPhoneStateEnabled = true;
    public boolean isReadPhoneStateEnabled() {
        return readPhoneStateEnabled;
    }
    // controls whether READ_CALL_LOG is a required permission
    private static String readCallLogFlag = "flag.permissions.required.read_call_log";
    /**
     * Off by default, so this permission is not required until a config sets a non-zero value for
     * the key.
     */
    private static boolean readCallLogEnabled = false;
    public boolean isReadCallLogEnabled() {
        return readCallLogEnabled;
    }

    // controls server logging
    private static String logServerFlag = "flag.log.server";
    private static boolean logServerEnabled = false;
    public boolean isLogServerEnabled() {
        return logServerEnabled;
    }

    // Wifi SSID tracing enabled or not
    private static String wifiSsidFlag = "flag.wifi.ssid";
    private static boolean wifiSsidEnabled = false;
    public boolean isWifiSsidEnabled() {
        return wifiSsidEnabled;
    }

    // Watch the background data restriction (RestrictBackgroundListener)
    private static String restrictBackgroundFlag = "flag.restrict.background";
    private static boolean restrictBackgroundEnabled = true;
    public boolean isRestrictBackgroundEnabled() {
        return restrictBackgroundEnabled;
    }

    // Store Wifi SSID
    private static String wifiSsidStoreFlag = "flag.wifi.ssid.store";
    private static boolean wifiSsidStoreEnabled = false;
    public boolean isWifiSsidStoreEnabled() {
        return wifiSsidStoreEnabled;
    }

    // Enable SMS logging
    private static String smsLogFlag = "flag.sms.log";
    private static boolean smsLogEnabled = false;
    public boolean isSmsLogEnabled() {
        return smsLogEnabled;
    }

    // controls wifi traffic accounting (total)
    private static String dataTotalWifiFlag = "flag.data.total.wifi";
    private static boolean dataTotalWifiEnabled = true;
    public boolean isDataTotalWifiEnabled() {
        return dataTotalWifiEnabled;
    }

    // controls mobile traffic accounting (total)
    private static String dataTotalMobileFlag = "flag.data.total.mobile";
    private static boolean dataTotalMobileEnabled = true;
    public boolean isDataTotalMobileEnabled() {
        return dataTotalMobileEnabled;
    }

    // controls wifi traffic accounting (per application)
    private static String dataAppsWifiFlag = "flag.data.apps.wifi";
    private static boolean dataAppsWifiEnabled = true;
    public boolean isDataAppsWifiEnabled() {
        return dataAppsWifiEnabled;
    }

    // controls mobile traffic accounting (per application)
    private static String dataAppsMobileFlag = "flag.data.apps.mobile";
    private static boolean dataAppsMobileEnabled = true;
    public boolean isDataAppsMobileEnabled() {
        return dataAppsMobileEnabled;
    }

    // controls app data cleanup
    private static String dataAppsCleanupFlag = "flag.data.apps.cleanup";
    private static boolean dataAppsCleanupEnabled = false;
    public boolean isDataAppsCleanupEnabled() {
        return dataAppsCleanupEnabled;
    }

    // feedback app flag; only read, its value is not kept
    private static String feedbackAppFlag   = "flag.feedback.app";

    // controls cell data collection
    private static String dataCellFlag = "flag.data.cell";
    private static boolean dataCellEnabled = true;
    public boolean isDataCellEnabled() {
        return dataCellEnabled;
    }

    // controls location data collection
    private static String dataLocationFlag = "flag.data.location";
    private static boolean dataLocationEnabled = true;
    public boolean isDataLocationEnabled() {
        return dataLocationEnabled;
    }

    // controls battery status tracing
    private static String batteryTraceFlag = "flag.batterytrace";
    private static boolean batteryTraceEnabled = true;
    public boolean isBatteryTraceEnabled() {
        return batteryTraceEnabled;
    }

    // controls radio access technology tracing
    private static String ratTraceFlag = "flag.rattrace";
    private static boolean ratTraceEnabled = true;
    public boolean isRatTraceEnabled() {
        return ratTraceEnabled;
    }

    // controls TMS tracing
    private static String tmsTraceFlag = "flag.tmstrace";
    private static boolean tmsTraceEnabled = true;
    public boolean isTmsTraceEnabled() {
        return tmsTraceEnabled;
    }

    // controls whether app usage details are collected
    private static String appsUsageFlag = "flag.apps.usage";
    private static boolean appsUsageEnabled = true;
    public boolean getAppsUsageEnabled() {
        return appsUsageEnabled;
    }

    // controls whether installed apps are collected
    private static String appsInstalledFlag = "flag.apps.installed";
    private static boolean appsInstalledEnabled = true;
    public boolean getAppsInstalledEnabled() {
        return appsInstalledEnabled;
    }

    // controls app background throughput collection
    private static String appsBgTputFlag = "flag.apps.bgtput";
    private static boolean appsBgTputEnabled = true;
    public boolean getAppsBgTputEnabled() {
        return appsBgTputEnabled;
    }

    // enable extended data collection
    private static String extDataFlag = "flag.ext.data";
    private static boolean extDataEnabled = false;
    public boolean isExtDataEnabled() {
        return extDataEnabled;
    }

    // Enable journey cellular mobility collection
    private static String cellularMobilityFlag = "flag.journey.cellular.mobility";
    private static boolean cellularMobilityEnabled = true;
    public boolean isCellularMobilityEnabled() {
        return cellularMobilityEnabled;
    }

    // Enable wifi mobility collection
    private static String wifiMobilityFlag = "flag.wifi.mobility";
    private static boolean wifiMobilityEnabled = true;
    public boolean isWifiMobilityEnabled() {
        return wifiMobilityEnabled;
    }

    // Enable extended core features
    private static String extendedCoreFlag = "flag.extended.core";
    private static boolean extendedCoreEnabled = false;
    public boolean isExtendedCoreEnabled() {
        return extendedCoreEnabled;
    }

    // controls journey mode
    private static String journeyFlag = "flag.journey";
    private static boolean journeyEnabled = true;
    public boolean isJourneyEnabled() {
        return journeyEnabled;
    }

    /**
     * Sets nothing; the defaults come from the static initializers, and changes come only from
     * applyJson.
     */
    public FeatureFlags() { }

    /**
     * read and apply above parameters from a generic json config
     * @param json Json object from which all features and parameters are read
     */
    public void applyJson(JSONObject json){
        // One try block wraps every key, so the first exception ends the walk. Keys checked before
        // it keep their new values, keys after it keep their old ones, and the error is only
        // logged.
        try {
            // Null is tested first so length() is never called on it; an empty object has no keys
            // to apply, so both cases leave every value as it was.
            if (json == null || json.length() <= 0) {
                return;
            }
            // has() guards each key, so a missing key keeps its default or earlier value instead
            // of reaching getInt, which would throw for an absent key.
            if (json.has(readPhoneStateFlag)) {
                // readBooleanFlag returns null when the value cannot be read as an int. Unboxing
                // that null into the primitive field throws NullPointerException, which the outer
                // catch logs, ending the walk at this key; the same holds for every flag
                // assignment below.
                readPhoneStateEnabled = readBooleanFlag(json, readPhoneStateFlag);
            }
            if (json.has(readCallLogFlag)) {
                readCallLogEnabled = readBooleanFlag(json, readCallLogFlag);
            }
            if(json.has(logServerFlag)){
                logServerEnabled = readBooleanFlag(json, logServerFlag);
            }
            if(json.has(dataTotalWifiFlag)){
                dataTotalWifiEnabled = readBooleanFlag(json, dataTotalWifiFlag);
            }
            if(json.has(dataTotalMobileFlag)){
                dataTotalMobileEnabled = readBooleanFlag(json, dataTotalMobileFlag);
            }
            if(json.has(dataAppsWifiFlag)){
                dataAppsWifiEnabled = readBooleanFlag(json, dataAppsWifiFlag);
            }
            if(json.has(dataAppsMobileFlag)){
                dataAppsMobileEnabled = readBooleanFlag(json, dataAppsMobileFlag);
            }
            if(json.has(dataAppsCleanupFlag)){
                dataAppsCleanupEnabled = readBooleanFlag(json, dataAppsCleanupFlag);
            }
            if(json.has(dataCellFlag)){
                dataCellEnabled = readBooleanFlag(json, dataCellFlag);
            }
            if(json.has(dataLocationFlag)){
                dataLocationEnabled = readBooleanFlag(json, dataLocationFlag);
            }
            if (json.has(appsUsageFlag)) {
                appsUsageEnabled = readBooleanFlag(json, appsUsageFlag);
            }
            if (json.has(appsInstalledFlag)) {
                appsInstalledEnabled = readBooleanFlag(json, appsInstalledFlag);
            }
            if (json.has(appsBgTputFlag)) {
                appsBgTputEnabled = readBooleanFlag(json, appsBgTputFlag);
            }
            if(json.has(conntestWifiFlag)){
                conntestWifiEnabled = readBooleanFlag(json, conntestWifiFlag);
            }
            if(json.has(conntestMobileFlag)){
                conntestMobileEnabled = readBooleanFlag(json, conntestMobileFlag);
            }
            if(json.has(conntestRoamFlag)){
                conntestRoamEnabled = readBooleanFlag(json, conntestRoamFlag);
            }
            if(json.has(callsFlag)){
                callsEnabled = readBooleanFlag(json, callsFlag);
            }
            if(json.has(locationCellFlag)){
                locationCellEnabled = readBooleanFlag(json, locationCellFlag);
            }
            if(json.has(locationWifiFlag)){
                locationWifiEnabled = readBooleanFlag(json, locationWifiFlag);
            }
            if(json.has(locationGpsFlag)){
                locationGpsEnabled = readBooleanFlag(json, locationGpsFlag);
            }
            // Mode values are stored exactly as read, with no range check. Example: 5 stores 5,
            // while 0 makes hasSpeedtestLocationMode return false. A non-numeric value makes
            // getInt throw JSONException, which the outer catch handles.
            if(json.has(speedtestLocationMode)){
                speedtestLocationValue = json.getInt(speedtestLocationMode);
            }
            if(json.has(conntestLocationMode)){
                conntestLocationValue = json.getInt(conntestLocationMode);
            }
            if(json.has(postcallLocationMode)){
                postcallLocationValue = json.getInt(postcallLocationMode);
            }
            if(json.has(incallLocationMode)){
                incallLocationValue = json.getInt(incallLocationMode);
            }
            if(json.has(fsslossLocationMode)){
                fsslossLocationValue = json.getInt(fsslossLocationMode);
            }
            if (json.has(wifiSsidFlag)) {
                wifiSsidEnabled = readBooleanFlag(json, wifiSsidFlag);
            }
            if (json.has(wifiSsidStoreFlag)) {
                wifiSsidStoreEnabled = readBooleanFlag(json, wifiSsidStoreFlag);
            }
            if (json.has(restrictBackgroundFlag)) {
                restrictBackgroundEnabled = readBooleanFlag(json, restrictBackgroundFlag);
            }
            if (json.has(smsLogFlag)) {
                smsLogEnabled = readBooleanFlag(json, smsLogFlag);
            }
            if (json.has(generalDisplayFlag)) {
                generalDisplayEnabled = readBooleanFlag(json, generalDisplayFlag);
            }
            if (json.has(feedbackAppFlag)) {
                // The result is discarded, but the call still runs. If readBooleanFlag returns
                // null here, booleanValue() throws and the walk ends before the journey flag and
                // every key after it.
                readBooleanFlag(json, feedbackAppFlag).booleanValue();
            }
            if (json.has(journeyFlag)) {
                journeyEnabled = readBooleanFlag(json, journeyFlag);
            }
            if (json.has(cellularMobilityFlag)) {
                cellularMobilityEnabled = readBooleanFlag(json, cellularMobilityFlag);
            }
            if (json.has(wifiMobilityFlag)) {
                wifiMobilityEnabled = readBooleanFlag(json, wifiMobilityFlag);
            }
            if (json.has(extendedCoreFlag)) {
                extendedCoreEnabled = readBooleanFlag(json, extendedCoreFlag);
            }
            if (json.has(batteryTraceFlag)) {
                batteryTraceEnabled = readBooleanFlag(json, batteryTraceFlag);
            }
            if (json.has(ratTraceFlag)) {
                ratTraceEnabled = readBooleanFlag(json, ratTraceFlag);
            }
            if (json.has(tmsTraceFlag)) {
                tmsTraceEnabled = readBooleanFlag(json, tmsTraceFlag);
            }
            if (json.has(extDataFlag)) {
                extDataEnabled = readBooleanFlag(json, extDataFlag);
            }
        } catch (Exception e){
            // Logged under the class name and not rethrown, so a caller cannot tell a partial
            // apply from a full one.
            Logger.error(FeatureFlags.class.getName(), e);
        }
    }

    /**
     * @param json Json object to read value from
     * @param key  Json key name
     * @return true if the int value under key is non-zero, null if it cannot be read
     */
    private Boolean readBooleanFlag(final JSONObject json, final String key) {
        // Starts as null so a failed read yields null rather than false.
        Boolean read = null;
        // Example: 1 or -3 give true and 0 gives false. A JSON true or false is not a number, so
        // getInt throws for it, as it does for a word.
        try {
            // convert int to boolean
            read = (0 != json.getInt(key));
        } catch (JSONException e) {
            // Only JSONException is caught here; after logging, the method returns the initial
            // null.
            Logger.error(FeatureFlags.class.getName(), e);
        }
        return read;
    }
}
