/*
 * Collects device and telephony identifiers for reports through getValue, which dispatches on a
 * DeviceInfoKey and returns a String or null. One shared instance is created lazily by
 * DeviceInfoHolder and reached through getInstance. It keeps lazily filled caches in its public
 * fields: the raw and hashed device id, operator codes, phone type name, run speed and FCM id.
 * Several lookups go through a TelephonyManager obtained from AppContextHolder.context, and reads
 * that need phone-state access are gated on DeviceCapabilities canReadPhoneState. The generated
 * time-based id and the run speed persist across restarts in LocalPrefs preferences.
 */
package com.raltatia.datacollection.measurements.deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.exceptions.ClientConfig;
import com.raltatia.datacollection.network.FieldDefinition;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.network.NetworkUtils;
import com.raltatia.datacollection.network.ThreadUtils;
import com.raltatia.datacollection.device.DeviceCapabilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.util.Random;

public class DeviceInfo {

    /**
     * Used only by the CONFIG_ID case, which reads the configuration revision from it.
     */
    public final ConfigurationManager configuration;
    /**
     * Raw id from TelephonyManager.getDeviceId, filled by getDeviceId. It stays null on Android 10
     * and later, and when phone-state access or a context is absent.
     */
    public String deviceId;
    /**
     * Hex digest of deviceId. It is cached only once non-empty, so a null result is recomputed on
     * the next DEVICE_ID request.
     */
    public String hashedDeviceId;
    /**
     * networkOperator and simOperator are filled together by loadOperators; null means not loaded
     * yet.
     */
    public String networkOperator;
    public String simOperator;
    /**
     * Cached TYPE_ALLOCATION_CODE result; while null it is recomputed on each request.
     */
    public String typeAllocationCode;
    public String phoneTypeName;
    /**
     * -1 marks "not loaded". getRunSpeed replaces it with the stored "runSpeed" preference, which
     * also defaults to -1.
     */
    public int runSpeedCache = -1;
    /**
     * Set by loadOperators only on Android 10 and later. Below that it stays null, so each
     * MANUFACTURER_CODE request reloads the operator codes.
     */
    public String manufacturerCode;
    /**
     * Cached "fcmId" preference. Once read it is non-null (empty when the preference is absent)
     * and is not read again.
     */
    public String fcmId;

    /* random object use to hold the sequence */
    public final Random random = new Random();

    /**
     * In-memory copy of the persisted time-based id; null until getDeviceIdTime first runs.
     */
    public String deviceIdTime = null;

    public DeviceInfo(ConfigurationManager configuration) {
        this.configuration = configuration;
    }

    /**
     * Both this method and the holder take a lock, so concurrent first calls still create one
     * instance. The configuration passed on later calls is ignored because the instance already
     * exists.
     */
    public static synchronized DeviceInfo getInstance() {
        return DeviceInfoHolder.getOrCreate(ConfigurationManager.getInstance());
    }

    /**
     * Looks the service up through the application context and returns null when the context is
     * null.
     */
    public TelephonyManager getTelephonyManager(Context context) {
        return (context != null) ?
                ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
                : null;
    }

    /**
     * Returns the cached id when it is non-empty. Otherwise it queries TelephonyManager, but only
     * below Android 10, with a context set and with phone-state access.
     */
    public final String getDeviceId() {
        if (TextUtils.isEmpty(this.deviceId)) {
            // From Android 10 the id is never queried, so the cached value (null or empty) is
            // returned unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return deviceId;
            if (AppContextHolder.context != null) {
                if (DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.canReadPhoneState()) {
                    TelephonyManager tm = getTelephonyManager(AppContextHolder.context);
                    if (tm != null) {
                        this.deviceId = tm.getDeviceId();
                    }
                }
            }
        }
        return this.deviceId;
    }

    /**
     * Returns the id from memory, else from the "DEVICE_ID_TIME" preference, else generates and
     * stores a new one. This keeps the same id across restarts once the preference write has
     * landed.
     */
    public String getDeviceIdTime() {
        String message = "getDeviceIdFromTime() called " + "instance " + this;

        if (this.deviceIdTime != null) {
            return this.deviceIdTime;
        }

        this.deviceIdTime = LocalPrefs.LocalPrefsHolder.instance.getPreferences().getString("DEVICE_ID_TIME", null);
        if (deviceIdTime == null) {
            StringBuilder r = new StringBuilder();
            // The alphabet has 62 characters (10 digits, 26 upper-case and 26 lower-case letters),
            // so N is 62 and each nextInt(N) picks one of them uniformly.
            String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            int N = alphabet.length();

            int nb = 8;
            for (int i = 0; i < nb; i++) {
                r.append(alphabet.charAt(random.nextInt(N)));
            }

            // The id is the current epoch millisecond count, an underscore and the eight
            // characters, for example "12345_aZ09kLmQ" if the clock read 12345.
            this.deviceIdTime = System.currentTimeMillis() + "_" + r.toString();
            // apply() writes asynchronously. The field already holds the value, so this instance
            // returns the same id either way.
            LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit().putString("DEVICE_ID_TIME", deviceIdTime).apply();
        }

        return this.deviceIdTime;

    }

    /**
     * Loads the network and SIM operator codes and, on Android 10 and later, the manufacturer code.
     */
    public final void loadOperators() {
        TelephonyManager tel = getTelephonyManager(AppContextHolder.context);
        // Without a context or a telephony service, all three fields keep their previous values.
        if (tel != null) {
            this.networkOperator = tel.getNetworkOperator();
            this.simOperator = tel.getSimOperator();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.manufacturerCode = tel.getManufacturerCode();
            }
        }
    }

    /**
     * Every case returns a String or null, and numbers are turned into text by concatenation, so a
     * run speed of 5 becomes "5". Several cases fill a field on first use and return the cached
     * value afterwards.
     */
    public String getValue(DeviceInfoKey key) {
        switch (key) {
            case MODEL: {
                return Build.MODEL;
            }
            case MANUFACTURER: {
                return Build.MANUFACTURER;
            }
            case DEVICE_ID: {
                if (TextUtils.isEmpty(this.hashedDeviceId)) {
                    String hashedDeviceId = null;
                    String deviceId = getDeviceId();
                    if (deviceId != null) {
                        byte[] deviceIdHash = deviceId.getBytes();
                        MessageDigest md;

                        try {
                            // Tries MD5, then MD2, SHA-512 and SHA-256, and uses the first one the
                            // runtime provides. isDigestAvailable probes each by creating an
                            // instance.
                            if (isDigestAvailable("MD5")) {
                                md = MessageDigest.getInstance("MD5");
                            } else if (isDigestAvailable("MD2")) {
                                md = MessageDigest.getInstance("MD2");
                            } else if (isDigestAvailable("SHA-512")) {
                                md = MessageDigest.getInstance("SHA-512");
                            } else if (isDigestAvailable("SHA-256")) {
                                md = MessageDigest.getInstance("SHA-256");
                            } else {
                                throw new NoSuchAlgorithmException();
                            }
                            md.update(deviceIdHash);
                            byte byteData[] = md.digest();
                            //convert the byte to hex format method
                            StringBuilder sb = new StringBuilder();
                            for (byte aByteData : byteData) {
                                // Masking with 0xff turns a signed byte such as -1 into 255, which
                                // is written "ff".
                                sb.append(Integer.toHexString(0xff & aByteData));
                            }
                            hashedDeviceId = sb.toString();
                        } catch (NoSuchAlgorithmException ignored) {
                            // Reached when none of the four digests exists. The raw id bytes are
                            // then passed to NetworkUtils.hmacSha256Hex instead.
                            hashedDeviceId = NetworkUtils.hmacSha256Hex(deviceIdHash, "");
                        }
                    }
                    // A null device id leaves hashedDeviceId null, so the whole computation reruns
                    // on the next request.
                    this.hashedDeviceId = hashedDeviceId;
                }

                return this.hashedDeviceId;
            }
            case DEVICE_ID_TIME: {
                return getDeviceIdTime();
            }
            case SERIAL: {
                // Below Android 8, Build.SERIAL is read directly. Android 8 and 9 need phone-state
                // access for Build.getSerial. On Android 10 and later, or without access, the
                // result is "unknown".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        return Build.SERIAL;
                    } else if (DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.canReadPhoneState()) {
                        return Build.getSerial();
                    }
                }
                return "unknown";
            }
            case TOS_APP_VERSION_CODE: {
                return "" + ThreadUtils.getAppVersionCode(AppContextHolder.context);
            }
            case PHONE_TYPE: {
                // The name is cached after the first read that finds a TelephonyManager. Without
                // one the field stays null and the lookup is retried.
                if (this.phoneTypeName == null) {
                    TelephonyManager tel = getTelephonyManager(AppContextHolder.context);
                    if (tel != null) {
                        int phoneType = tel.getPhoneType();
                        switch (phoneType) {
                            case TelephonyManager.PHONE_TYPE_CDMA:
                                this.phoneTypeName = "CDMA";
                                break;
                            case TelephonyManager.PHONE_TYPE_GSM:
                                this.phoneTypeName = "GSM";
                                break;
                            case TelephonyManager.PHONE_TYPE_NONE:
                                this.phoneTypeName = "None";
                                break;
                            case TelephonyManager.PHONE_TYPE_SIP:
                                this.phoneTypeName = "SIP";
                                break;
                            default:
                                // Any other type code is returned as its decimal number in text.
                                this.phoneTypeName = phoneType + "";
                                break;
                        }
                    }
                }

                return this.phoneTypeName;
            }
            case TOS_NETWORK_ID: {
                // loadOperators fills both operator fields, so requesting either key also caches
                // the other.
                if (this.networkOperator == null) {
                    loadOperators();
                }

                return this.networkOperator;
            }
            case TOS_NETWORK_ID_SIM: {
                if (this.simOperator == null) {
                    loadOperators();
                }

                return this.simOperator;
            }
            case COLLECTION_SPEED: {
                // Gives "-1" when no run speed has been stored.
                int speed = getRunSpeed();
                return speed + "";
            }
            case TOS_TIME: {
                // Current epoch time in milliseconds as text, read afresh on every call.
                long time = System.currentTimeMillis();
                return time + "";
            }
            case CLIENT_CODE: {
                // Returns null when ClientConfig.get() has no configuration.
                return ClientConfig.get() != null ? ClientConfig.get().getClientId() : null;
            }
            case TYPE_ALLOCATION_CODE: {
                // On Android 10 and later the code comes from TelephonyManager. Below that it is
                // the first eight characters of the device id, so "123456789012345" gives
                // "12345678". Shorter ids are returned whole, and a null id gives null.
                if (this.typeAllocationCode == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        TelephonyManager tm = getTelephonyManager(AppContextHolder.context);
                        this.typeAllocationCode = (tm != null) ? tm.getTypeAllocationCode() : null;
                    } else {
                        String deviceId = getDeviceId();
                        this.typeAllocationCode = (deviceId != null && deviceId.length() >= 8) ? deviceId.substring(0, 8) : deviceId;
                    }
                }
                return this.typeAllocationCode;
            }
            case PACKAGE_NAME: {
                Context context = AppContextHolder.context;
                return (context != null) ? context.getPackageName() : null;
            }
            case FCM_ID: {
                if (this.fcmId == null) {
                    // The empty-string default keeps the field non-null, so an absent preference
                    // is not looked up again.
                    this.fcmId = LocalPrefs.LocalPrefsHolder.instance.getPreferences().getString("fcmId", "");
                }
                return this.fcmId;
            }
            case ANDROID_TARGET_SDK: {
                return ThreadUtils.getTargetSdkVersion(AppContextHolder.context) + "";
            }
            case CONFIG_ID: {
                // Reads the revision from the configuration given at construction, not from
                // ConfigurationManager.getInstance().
                return this.configuration.config.getConfigRevision() + "";
            }
            case MANUFACTURER_CODE: {
                if (this.manufacturerCode == null) {
                    loadOperators();
                }
                return this.manufacturerCode;
            }
            case PHONE_COUNT: {
                // -1 marks "unknown" and is returned as an empty string. getPhoneCount is called
                // only on Android 6 and later, and a count of 2 gives "2".
                int phoneCount = -1;
                TelephonyManager manager = getTelephonyManager(AppContextHolder.context);
                if (manager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        phoneCount = manager.getPhoneCount();
                    }
                }
                return phoneCount > -1 ? String.valueOf(phoneCount) : "";
            }
        }

        // Every DeviceInfoKey constant has a case above, so this line is reached only for a
        // constant added without one.
        return "";

    }

    /**
     * Rereads the preference while the value is -1, so a speed stored later is picked up on the
     * next call.
     */
    public int getRunSpeed() {
        if (this.runSpeedCache == -1) {
            this.runSpeedCache = LocalPrefs.LocalPrefsHolder.instance.getPreferences().getInt("runSpeed", -1);
        }
        return this.runSpeedCache;
    }

    /**
     * Probes the algorithm by creating a MessageDigest and discarding it.
     */
    public final boolean isDigestAvailable(String algorithm) {
        try {
            MessageDigest.getInstance(algorithm);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }


    /**
     * Returns true when PackageManager returns info for the name, and false on
     * NameNotFoundException.
     */
    public boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each constant pairs a minimum version with a declared value class, and getName returns the
     * constant name.
     */
    public enum DeviceInfoKey implements FieldDefinition {
        MODEL(3000000, String.class),
        MANUFACTURER(3000000, String.class),
        DEVICE_ID(3000000, String.class),
        DEVICE_ID_TIME(3009000, String.class),
        SERIAL(3009000, String.class),
        TOS_APP_VERSION_CODE(3000000, String.class),
        PHONE_TYPE(3006000, String.class),
        TOS_NETWORK_ID(3000000, String.class),
        TOS_NETWORK_ID_SIM(3000000, String.class),
        COLLECTION_SPEED(3002000, Integer.class),
        TOS_TIME(3005000, Time.class),

        CLIENT_CODE(3006000, String.class),
        TYPE_ALLOCATION_CODE(3009000, String.class),
        PACKAGE_NAME(3023000, String.class),
        FCM_ID(3023000, String.class),
        ANDROID_TARGET_SDK(3024000, Integer.class),
        CONFIG_ID(3025000, Integer.class),
        MANUFACTURER_CODE(3044000, String.class),
        PHONE_COUNT(3048000, Integer.class);

        public final int minVersion;
        public final Class type;

        DeviceInfoKey(int minVersion, Class type) {
            this.type = type;
            this.minVersion = minVersion;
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

    /**
     * Holds DeviceInfo instance
     */
    public static final class DeviceInfoHolder {
        /**
         * Assigned once by getOrCreate under the class lock and shared from then on.
         */
        public static DeviceInfo instance;

        public static DeviceInfo getOrCreate(ConfigurationManager configuration) {
            synchronized (DeviceInfoHolder.class) {
                if (instance == null) {
                    instance = new DeviceInfo(configuration);
                }
                return instance;
            }
        }
    }
}
