/*
 * Supplies report parameters keyed by ParameterKey through getValue. These are install UTM fields
 * from LocalPrefs, permission states, configuration switches as 0/1, operator names and codes, and
 * location. Some values come from running a measurement on the spot: checkPermission starts and
 * refreshes a NetworkMeasurement, roaming comes from a PerManagerMeasurement, and getLocation runs
 * a LocationMeasurement. Operator names, the subscription code and the location result are kept in
 * public fields once a load yields non-null. Booleans go through booleanToInt and end up as
 * Integer 1, 0 or null.
 */
package com.raltatia.datacollection.measurements.deviceinfo;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.base.LocationInfo;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.NetworkMeasurement;
import com.raltatia.datacollection.measurements.base.PerManagerMeasurement;
import com.raltatia.datacollection.measurements.base.PerManagerState;
import com.raltatia.datacollection.network.FieldDefinition;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.device.DeviceCapabilities;

import java.util.ArrayList;
import java.util.Arrays;

public class ParameterProvider {

    /**
     * Defines utm fields
     */
    public final ParameterKey[] utmKeys = new ParameterKey[]{
            ParameterKey.UTM_SOURCE, ParameterKey.UTM_MEDIUM,
            ParameterKey.UTM_TERM, ParameterKey.UTM_CONTENT, ParameterKey.UTM_CAMPAIGN
    };

    /**
     * Easier to check if utm key belong to this group
     */
    public final ArrayList<ParameterKey> utmKeyList =
            new ArrayList<>(Arrays.asList(utmKeys));

    /**
     * First non-null LocationMeasurement result, shared by both coordinate keys.
     */
    public LocationInfo locationInfo;

    /**
     * Cached by loadOperatorNames; null means not loaded yet.
     */
    public String networkName;
    public String simOperatorName;
    /**
     * Code of the default data subscription. It stays null when unavailable, so the lookup is
     * retried on the next request.
     */
    public String subscriptionCode;

    /**
     * UTM keys are handled first and read from preferences under the constant's name, defaulting
     * to "". Every other key goes through the switch.
     */
    public Object getValue(ParameterKey key) {
        if (utmKeyList.contains(key)) {
            return LocalPrefs.LocalPrefsHolder.instance.getPreferences().getString(key.getName(), "");
        }

        switch (key) {
            case PM_READ_PHONE_STATE: {
                return checkPermission(Manifest.permission.READ_PHONE_STATE);
            }
            case PM_ACCESS_FINE_LOCATION: {
                return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            case PM_ACCESS_COARSE_LOCATION: {
                return checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            case PM_ACCESS_BACKGROUND_LOCATION: {
                DeviceCapabilities capabilities = DeviceCapabilities.LocationAvailabilityHolder.INSTANCE;

                // Below Android 10 the result is null. Otherwise it is the permission checker's
                // answer boxed as an Integer, and unlike checkPermission it runs no
                // NetworkMeasurement first.
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? Integer.valueOf(capabilities.permissionChecker.checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) : null;
            }
            case IS_NETWORK_ROAMING: {
                // A fresh PerManagerMeasurement is started with no measurement context, and its
                // result is read straight back.
                PerManagerMeasurement perManagerMeasurement = new PerManagerMeasurement();
                perManagerMeasurement.start((MeasurementContext) null);
                PerManagerState state = (PerManagerState) perManagerMeasurement.getResult();
                Boolean roaming = null;
                try {
                    // A null state or a non-Boolean value leaves roaming null, and booleanToInt
                    // keeps that as null.
                    roaming = (Boolean) state.getValue(PerManagerState.StateField.IS_NETWORK_ROAMING);
                } catch (ClassCastException | NullPointerException e) {
                    // no roaming value available
                }
                return booleanToInt(roaming);
            }
            case IS_CORE_ENABLED: {
                // The three switches are read from the current configuration on each call; true
                // becomes 1 and false becomes 0.
                return booleanToInt(ConfigurationManager.getInstance().config.isCoreEnabled());
            }
            case IS_SPEED_CELL_ENABLED: {
                return booleanToInt(ConfigurationManager.getInstance().config.isSpeedCellEnabled());
            }
            case IS_SPEED_WIFI_ENABLED: {
                return booleanToInt(ConfigurationManager.getInstance().config.isSpeedWifiEnabled());
            }
            case TOS_NETWORK_NAME: {
                // loadOperatorNames sets both names, so requesting one also caches the other. An
                // empty name counts as loaded.
                if (networkName == null) {
                    loadOperatorNames();
                }
                return networkName;
            }
            case TOS_NETWORK_NAME_SIM: {
                if (simOperatorName == null) {
                    loadOperatorNames();
                }
                return simOperatorName;
            }
            case TOS_SB_NETWORK_ID: {
                if (subscriptionCode == null) {
                    // The subscription lookup needs Android 7. Below that, null is returned and
                    // nothing is cached.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        return null;
                    }
                    // Without phone-state access the cached value, still null, is returned.
                    if (DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.canReadPhoneState()) {
                        try {
                            SubscriptionManager subsMan = (SubscriptionManager) AppContextHolder.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                            if (subsMan != null) {
                                // Uses the default data subscription; a null info leaves the code
                                // null.
                                SubscriptionInfo info = subsMan.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
                                if (info != null) {
                                    // MCC followed by MNC with leading zeros kept, e.g. "310" and
                                    // "026" give "310026"; a missing part leaves the code null.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        subscriptionCode = info.getMccString() + info.getMncString();
                                    } else {
                                        TelephonyManager tel = ((TelephonyManager) AppContextHolder.context.getSystemService(Context.TELEPHONY_SERVICE));
                                        // Below Android 10 the SIM operator is read from a
                                        // TelephonyManager bound to that subscription id.
                                        subscriptionCode = tel.createForSubscriptionId(info.getSubscriptionId()).getSimOperator();
                                    }
                                    // Concatenation writes a null part as the text "null", so
                                    // "310" plus a null MNC gives "310null". This check turns that
                                    // back into null, and it drops an empty SIM operator the same
                                    // way.
                                    if (TextUtils.isEmpty(subscriptionCode) || subscriptionCode.contains("null")) {
                                        subscriptionCode = null;
                                    }
                                }
                            }
                        } catch (NoClassDefFoundError e) {
                            // subscription API not available on this device
                        }

                        return subscriptionCode;
                    }
                }
                return subscriptionCode;
            }
            case TOS_LATITUDE: {
                LocationInfo locationInfo = getLocation();
                // Coordinates come from the last location of the cached result's source. The
                // result is null when no location result was obtained.
                return (locationInfo != null) ? Double.valueOf(locationInfo.getLocationSource().getLastLocation().mLatitude) : null;
            }
            case TOS_LONGITUDE: {
                LocationInfo locationInfo = getLocation();
                return (locationInfo != null) ? Double.valueOf(locationInfo.getLocationSource().getLastLocation().mLongitude) : null;
            }
            case TOS_GOOGLE_PLAY_SERVICES_VERSION: {
                // Read from a static constant of the Play services client library rather than
                // queried from the device.
                return com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            }
        }

        // Every non-UTM constant has a case above and UTM keys return earlier, so this line is
        // reached only for a constant added without a case.
        return null;
    }

    /**
     * Expects AppContextHolder.context to be set and the telephony service to exist. Both names
     * are overwritten on each call.
     */
    public final void loadOperatorNames() {
        TelephonyManager tel = ((TelephonyManager) AppContextHolder.context.getSystemService(Context.TELEPHONY_SERVICE));
        networkName = tel.getNetworkOperatorName();
        String message = "mNetworkName " + networkName;
        message.toString();
        simOperatorName = tel.getSimOperatorName();
    }

    /**
     * Runs the location measurement once and caches its result.
     */
    public final LocationInfo getLocation() {
        // Only a non-null result is cached; a null result makes the next call run the measurement
        // again.
        if (locationInfo == null) {
            LocationMeasurement locMeas = new LocationMeasurement();
            locMeas.start((MeasurementContext) null);
            locationInfo = (LocationInfo) locMeas.getResult();
        }
        return locationInfo;
    }

    /**
     * Keeps an unknown value distinct from false: null stays null, true becomes 1 and false
     * becomes 0.
     */
    public static Integer booleanToInt(Boolean value) {
        if (value == null)
            return null;
        return value ? 1 : 0;
    }

    /**
     * Checks the given permission after running a NetworkMeasurement.
     *
     * @param permission which permission to check
     */
    public final Object checkPermission(String permission) {
        // A new NetworkMeasurement is started and refreshed on every call, before the shared
        // permission checker is asked.
        NetworkMeasurement networkMeasurement = new NetworkMeasurement();
        networkMeasurement.start((MeasurementContext) null);
        networkMeasurement.refresh();

        return DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.permissionChecker.checkPermission(permission);
    }

    /**
     * Each constant pairs a minimum version with its value class. getName gives the constant name,
     * which for the five UTM constants is also the preference key.
     */
    public enum ParameterKey implements FieldDefinition {
        UTM_SOURCE(3019000, String.class),
        UTM_MEDIUM(3019000, String.class),
        UTM_TERM(3019000, String.class),
        UTM_CONTENT(3019000, String.class),
        UTM_CAMPAIGN(3019000, String.class),
        PM_READ_PHONE_STATE(3028000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3028000, Integer.class),
        PM_ACCESS_COARSE_LOCATION(3028000, Integer.class),
        PM_ACCESS_BACKGROUND_LOCATION(3043000, Integer.class),
        IS_NETWORK_ROAMING(3028000, Boolean.class),
        IS_CORE_ENABLED(3028000, Boolean.class),
        IS_SPEED_CELL_ENABLED(3028000, Boolean.class),
        IS_SPEED_WIFI_ENABLED(3028000, Boolean.class),
        TOS_NETWORK_NAME(3028000, String.class),
        TOS_NETWORK_NAME_SIM(3028000, String.class),
        TOS_SB_NETWORK_ID(3028000, String.class),
        TOS_LATITUDE(3029000, Double.class),
        TOS_LONGITUDE(3029000, Double.class),
        TOS_GOOGLE_PLAY_SERVICES_VERSION(3033000, Integer.class);

        public final int minVersion;
        public final Class type;

        ParameterKey(int minVersion, Class type) {
            this.minVersion = minVersion;
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getMinVersion() {
            return minVersion;
        }
    }
}
