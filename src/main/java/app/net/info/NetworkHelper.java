package app.net.info;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.ServiceState;

import app.core.CoreMediator;
import app.prefs.AppPrefs;
import app.platform.services.DeviceInfo;
import app.system.api.ConnectivityProvider;
import app.system.api.TelephonyProvider;
import app.system.api.WifiSource;
import app.telephony.sim.OperatorInfo;

import com.tm.netperform.ApnInfo;
import com.tm.util.VpnUtils;

import java.util.HashSet;
import java.util.List;

public class NetworkHelper {

    /**
     * Getting current gateway address
     *
     * @return address as string
     */
    public static String getGatewayAddress() {
        String address = "";
        final WifiSource ws = DeviceInfo.getWifiSource();
        if (ws != null) {
            final DhcpInfo di = ws.getDhcpInfo();
            if (di != null) {
                int ipAddress = di.gateway;
                address = "";
                address += (ipAddress & 0xFF);
                address += ".";
                address += ((ipAddress >> 8) & 0xFF);
                address += ".";
                address += ((ipAddress >> 16) & 0xFF);
                address += ".";
                address += ((ipAddress >> 24) & 0xFF);
            }
        }
        return address;
    }

    /**
     * Determines if a mobile data connection can be used. The method takes roaming,
     * VPN connection and data privacy settings into account.
     *
     * @return <code>true</code> if mobile data can be used, else <code>false</code>
     */
    public static boolean isMobileDataUsable() {
        try {
            ConnectivityProvider cp = DeviceInfo.getConnectivityProvider();
            final NetworkInfo networkActive = cp.getActiveNetworkInfo();
            boolean negativeDataPrivacy = CoreMediator.getCore() != null
                    && CoreMediator.getCore().hasNegativeDataPrivacy();
            // A personalized user (exempt from data privacy) cancels negative data privacy for
            // both the Wi-Fi and the mobile decision.
            if (negativeDataPrivacy && CoreMediator.isUserOnlyMode()) {
                // Negative data privacy is ignored while the user identity is exempt
                negativeDataPrivacy = false;
            }

            final boolean isVpnActive = VpnUtils.isVpnActive();

            // With no connected active network, this is false before Wi-Fi or mobile is
            // considered.
            if (networkActive == null || !networkActive.isConnected()) {
                return false;
            }

            // An active WiFi connection can be used if negative data privacy is not set
            if (networkActive.getType() == ConnectivityManager.TYPE_WIFI && !negativeDataPrivacy) {
                return true;
            }

            // in any other case check if we can use mobile data
            TelephonyProvider tp = DeviceInfo.getTelephonyProvider();
            if (tp == null) {
                return false;
            }
            // Any connected non-Wi-Fi network, and Wi-Fi under negative privacy, must pass the
            // roaming, privacy and VPN checks. A missing telephony provider or any exception gives
            // false.
            return !isRoaming(tp) && !negativeDataPrivacy && !isVpnActive;
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        return false;
    }

    /**
     * Check if device is connected via Wifi
     *
     * @return true if device connected to wifi, false otherwise
     */
    public static boolean isWifiConnected() {
        try {
            ConnectivityProvider cp = DeviceInfo.getConnectivityProvider();
            final NetworkInfo activeNetInfo = cp.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && activeNetInfo.isConnected()) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Determines if device is connected to a mobile network.
     *
     * @return <code>true</code> when device is connected to a mobile network,
     * else <code>false</code>
     */
    public static boolean isMobileNetworkConnected() {
        return isMobileNetwork(true);
    }

    /**
     * Determines if there is a internet connection on the device.<br>
     * This might be both a mobile connection or a WIFI connection.
     *
     * @return <code>true</code> if device is connected to a network, else <code>false</code>
     */
    public static boolean isNetworkConnected() {
        try {
            ConnectivityProvider cp = DeviceInfo.getConnectivityProvider();
            final NetworkInfo activeNetInfo = cp.getActiveNetworkInfo();
            return activeNetInfo != null && activeNetInfo.isConnected();
        } catch (Exception e) {
            CoreMediator.logException(e);
            return false;
        }
    }

    /**
     * Returns a shared string builder instance
     *
     * @return String builder instance
     */
    public static StringBuilder getSharedBuilder() {
        return CoreMediator.getInstance().getTraceDump();
    }

    @SuppressWarnings("deprecation")
    public static int getPreferredNetworkMode() {
        Context ctx = CoreMediator.getContext();
        // These settings moved to Settings.Global in API 17. -1 means unset.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.System.getInt(ctx.getContentResolver(), "preferred_network_mode", -1) :
                Settings.Global.getInt(ctx.getContentResolver(), "preferred_network_mode", -1);
    }

    public static DataRoamingState getDataRoamingState() {
        // This value is the default when the setting is absent, so a missing setting maps to
        // UNKNOWN.
        int dataRoamingState = DataRoamingState.UNKNOWN.getValue();

        Context ctx = CoreMediator.getContext();
        dataRoamingState = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.DATA_ROAMING, dataRoamingState)
                : Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.DATA_ROAMING, dataRoamingState);

        return DataRoamingState.fromValue(dataRoamingState);
    }

    @SuppressWarnings("deprecation")
    public static int getAirplaneMode() {
        Context ctx = CoreMediator.getContext();
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.System.getInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1) :
                Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
    }

    public static OperatorInfo getCurrentSimInfo() {
        return resolveOperator(DeviceInfo.getTelephonyProvider());
    }

    public static OperatorInfo getCurrentNetworkInfo() {
        return getNetworkOperatorInfo(DeviceInfo.getTelephonyProvider());
    }

    /**
     * Returns the first registered cell of the telephony provider.
     *
     * @return First telephony info marked as registered or <code>null</code>
     * if none was found
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static CellInfo getRegisteredCellInfo() {
        // getAllCellInfo needs API 17. With several registered cells, the first in list order is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return null;
        }

        final TelephonyProvider tp = DeviceInfo.getTelephonyProvider();
        if (tp == null) {
            return null;
        }

        List<CellInfo> cellInfoList = tp.getAllCellInfo();
        if (cellInfoList == null) {
            return null;
        }

        for (CellInfo cellInfo : cellInfoList) {
            if (cellInfo.isRegistered()) {
                return cellInfo;
            }
        }

        return null;
    }

    /**
     * Retrieves the network capabilities of the active network connection - requires Marshmallow.
     *
     * @return Network capabilities on Marshmallow, else <code>null</code>
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static NetworkCapabilities getActiveNetworkCapabilities() {
        // getActiveNetwork needs API 23.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) {
            // not supported on system versions below marshmallow
            return null;
        }
        final ConnectivityProvider cp = DeviceInfo.getConnectivityProvider();
        final Network activeNetwork = DeviceInfo.getConnectivityProvider().getActiveNetwork();
        if (activeNetwork != null) {
            return cp.getNetworkCapabilities(activeNetwork);
        }

        return null;
    }

    /**
     * Determines if the device is currently roaming.
     *
     * @return <code>true</code> if device is currently roaming, else <code>false</code>
     */
    public static boolean isCurrentlyRoaming() {
        final TelephonyProvider provider = DeviceInfo.getTelephonyProvider();
        return isRoaming(provider);
    }

    @SuppressWarnings("deprecation")
    public static int getDataEnabledState() {
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.O) {
            return DeviceInfo.getTelephonyProvider().isDataEnabled() ? 1 : 0;
        }

        Context ctx = CoreMediator.getContext();
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.Secure.getInt(ctx.getContentResolver(), "mobile_data", -1) :
                Settings.Global.getInt(ctx.getContentResolver(), "mobile_data", -1);
    }

    private static OperatorInfo getSimOperatorInfo() {
        OperatorInfo operatorInfo = new OperatorInfo(OperatorInfo.NetworkType.SIM);

        // Without a service state, code and name stay unset, and the result may fail isValid.
        final ServiceState serviceState = CoreMediator.getInstance().getServiceState();
        if (serviceState != null) {
            operatorInfo.setOperatorCode(serviceState.getOperatorNumeric());
            operatorInfo.setOperatorName(serviceState.getOperatorAlphaLong());
        }

        return operatorInfo;
    }

    private static OperatorInfo getSimInfo(TelephonyProvider tp) {
        OperatorInfo operatorInfo = new OperatorInfo(OperatorInfo.NetworkType.SIM);

        if (tp != null) {
            operatorInfo.setOperatorCode(tp.getSimOperator());
            operatorInfo.setOperatorName(tp.getSimOperatorName());
            operatorInfo.setCountryCode(tp.getLine1Number());
        }

        return operatorInfo;
    }

    /**
     * Determines if the device is currently roaming according to the quota manager.
     *
     * @param tp Telephony provider to use
     * @return <code>true</code> if the quota manager reports roaming, else <code>false</code>.
     */
    public static boolean isRoaming(TelephonyProvider tp) {
        // tp is passed through unchecked and may be null.
        return CoreMediator.getInstance().getQuotaManager().isRoaming(tp);
    }

    /**
     * Determines if the active network is a mobile network type
     *
     * @param connectedOnly <code>true</code> if the active network must also be connected
     * @return <code>true</code> if the active network is a mobile network,
     * <code>false</code> otherwise
     */
    public static boolean isMobileNetwork(boolean connectedOnly) {
        try {
            ConnectivityProvider cp = DeviceInfo.getConnectivityProvider();
            NetworkInfo network = cp.getActiveNetworkInfo();
            if (network == null) {
                return false;
            }
            // With connectedOnly false, an active mobile network counts even while disconnected.
            // Any exception gives false.
            if (connectedOnly && !network.isConnected()) {
                return false;
            }
            final int type = network.getType();
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return true;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    return false;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static HashSet<ApnInfo> getApnList(Context context) {
        HashSet<ApnInfo> apns = new HashSet<ApnInfo>();
        // The telephony carriers provider is queried only below API 17. On newer versions, only
        // the active mobile APN below can be added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Cursor cursor = context.getContentResolver().query(
                    Uri.parse("content://telephony/carriers/current"), null,
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                ApnInfo apn = new ApnInfo();
                // Version 2 marks entries from the current APN list.
                apn.setVersion(2);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    if (name != null && name.equals("apn")) {
                        apn.setHost(cursor.getString(i));
                    } else if (name != null && name.equals("name")) {
                        apn.setName(cursor.getString(i));
                    }
                }
                apns.add(apn);
            }
            if (cursor != null)
                cursor.close();

            cursor = context.getContentResolver()
                    .query(Uri.parse("content://telephony/carriers/preferapn"),
                            null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                ApnInfo apn = new ApnInfo();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    if (name != null && name.equals("apn")) {
                        apn.setHost(cursor.getString(i));
                    } else if (name != null && name.equals("name")) {
                        apn.setName(cursor.getString(i));
                    }
                }
                // The preferred APN is removed before its version is set and then re-added as
                // version 1. Any entry from the current list that ApnInfo equality treats as the
                // same is replaced.
                apns.remove(apn);
                apn.setVersion(1);
                apns.add(apn);
            }
            if (cursor != null)
                cursor.close();
        }

        final ConnectivityProvider cp = DeviceInfo.getConnectivityProvider();
        final NetworkInfo network = cp.getActiveNetworkInfo();
        // On every version, the active mobile network's extra info is added as version 3 with an
        // empty name.
        if (network != null
                && network.getType() == ConnectivityManager.TYPE_MOBILE
                && network.getExtraInfo() != null) {
            ApnInfo apn = new ApnInfo();
            apn.setVersion(3);
            apn.setHost(network.getExtraInfo());
            apn.setName("");
            apns.add(apn);
        }
        return apns;
    }

    public static OperatorInfo getNetworkOperatorInfo(TelephonyProvider tp) {
        OperatorInfo operatorInfo = new OperatorInfo(OperatorInfo.NetworkType.NETWORK);

        if (tp != null) {
            operatorInfo.setOperatorCode(tp.getNetworkOperator());
            operatorInfo.setOperatorName(tp.getNetworkOperatorName());
        }

        return operatorInfo;
    }

    public static OperatorInfo resolveOperator(TelephonyProvider tp) {
        // The stored operator is compared with the current one. The current one is taken from the
        // telephony provider, or from the service state when that is not valid. On a difference it
        // is persisted and returned; otherwise the stored instance is returned.
        OperatorInfo operatorInfo = AppPrefs.getSimOperatorInfo();
        OperatorInfo currentOperatorInfo = getSimInfo(tp);
        if (!currentOperatorInfo.isValid()) {
            currentOperatorInfo = getSimOperatorInfo();
        }

        if (!operatorInfo.equals(currentOperatorInfo)) {
            AppPrefs.setSimOperatorInfo(currentOperatorInfo);
            return currentOperatorInfo;
        }

        return operatorInfo;
    }

    public enum DataRoamingState {
        UNKNOWN(-1), DISABLED(0), ENABLED(1);

        private final int value;

        DataRoamingState(int value) {
            this.value = value;
        }

        public static DataRoamingState fromValue(int value) {
            switch (value) {
                case 0:
                    return DISABLED;
                case 1:
                    return ENABLED;

                // -1 and any unrecognised value both map to UNKNOWN.
                case -1:

                default:
                    return UNKNOWN;
            }
        }

        public int getValue() {
            return value;
        }
    }
}
