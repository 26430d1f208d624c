/*
 * Turns the WifiInfo, DhcpInfo and ScanResult captured for the connected network into one
 * ContentValues row whose keys are the WifiField names. Each source feeds its own group of fields,
 * and a value is left null when its source object is null or the API level is too low for the
 * getter. Fields with no case below also get null. getState always returns EMPTY, so the record
 * carries data without reporting a connection change.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

public class WifiRecord implements MeasurementResult {

    public WifiInfo wifiInfo;
    public DhcpInfo dhcpInfo;
    public ScanResult scanResult;

    @Override
    public ContentValues toContentValues(ContentValues v) {
        // One put per WifiField constant, in declaration order: 27 calls, with a key for each
        // field whether or not a value was found.
        for (final FieldDefinition field : WifiField.values()) {
            // Reset for every field, so a value found for one field can never carry over to the
            // next.
            Object value = null;

            switch ((WifiField) field) {
                case WF_BSSID:
                    if (wifiInfo != null) {
                        value = wifiInfo.getBSSID();
                    }
                    break;
                case WF_FREQ:
                    // getFrequency needs API 21; below that WF_FREQ stays null even when wifiInfo
                    // is set.
                    if (Build.VERSION.SDK_INT >= 21 && wifiInfo != null) {
                        value = wifiInfo.getFrequency();
                    }
                    break;
                case WF_SSID:
                    if (wifiInfo != null) {
                        value = wifiInfo.getSSID();
                    }

                    // remove the quotes around the value
                    if (value != null && ((String) value).length() != 0 && ((String) value).substring(0, 1).equals("\"") && ((String) value).substring(((String) value).length() - 1, ((String) value).length()).equals("\"")) {
                        // Strips one pair of surrounding double quotes: a quoted HomeNet becomes
                        // HomeNet, while a name without both quotes is kept as it is.
                        value = ((String) value).substring(1, ((String) value).length() - 1);
                    }
                    break;
                case WF_HIDDEN_SSID:
                    if (wifiInfo != null) {
                        value = wifiInfo.getHiddenSSID();
                    }
                    break;
                case WF_LINK_SPD:
                    if (wifiInfo != null) {
                        value = wifiInfo.getLinkSpeed();
                    }
                    break;
                case WF_RSSI:
                    if (wifiInfo != null) {
                        value = wifiInfo.getRssi();
                    }
                    break;
                case WF_MAC_ADDRESS:
                    if (wifiInfo != null) {
                        value = wifiInfo.getMacAddress();
                    }
                    break;
                case WF_IP:
                    if (wifiInfo != null) {
                        // The IPv4 address comes as WifiInfo's packed int and is stored as that
                        // number, not as dotted text.
                        value = wifiInfo.getIpAddress();
                    }
                    break;
                case WF_SUPPLICANT_STATE:
                    if (wifiInfo != null) {
                        // The SupplicantState object itself is passed on; how it ends up in the
                        // row depends on ContentValuesHelper.
                        value = wifiInfo.getSupplicantState();
                    }
                    break;

                // The DHCP fields are the packed int addresses and the lease duration straight
                // from DhcpInfo, each null when no DhcpInfo was captured.
                case DHCP_DNS1:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.dns1;
                    }
                    break;
                case DHCP_DNS2:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.dns2;
                    }
                    break;
                case DHCP_GATEWAY:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.gateway;
                    }
                    break;
                case DHCP_IP:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.ipAddress;
                    }
                    break;
                case DHCP_LEASE_DUR:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.leaseDuration;
                    }
                    break;
                case DHCP_NETMASK:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.netmask;
                    }
                    break;
                case DHCP_SERVER_ADDR:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.serverAddress;
                    }
                    break;

                case WF_CAPABILITIES:
                    // The scan-result fields stay null whenever no scan entry matched the
                    // connection's BSSID.
                    if (scanResult != null) {
                        value = scanResult.capabilities;
                    }
                    break;
                case WF_80211MC:
                    // Greater than LOLLIPOP_MR1 means API 23 or later; on older devices these
                    // ScanResult members are not read and the fields stay null.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.is80211mcResponder();
                    }
                    break;
                case WF_PASSPOINT:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.isPasspointNetwork();
                    }
                    break;
                case WF_OPERATOR_NAME:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.operatorFriendlyName;
                    }
                    break;
                case WF_VENUE_NAME:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.venueName;
                    }
                    break;
                case WF_CENTER_FQ_0:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.centerFreq0;
                    }
                    break;
                case WF_CENTER_FQ_1:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.centerFreq1;
                    }
                    break;

                case WF_FQ:
                    if (scanResult != null) {
                        value = scanResult.frequency;
                    }
                    break;
                // WF_LEVEL comes from the scan result, separate from WF_RSSI, which comes from
                // WifiInfo.
                case WF_LEVEL:
                    if (scanResult != null) {
                        value = scanResult.level;
                    }
                    break;
                // WF_CHANNEL_WD and WF_SCAN_AGE have no case, so they always fall through to here
                // and are written as null.
                default:
                    break;
            }

            // Reached for every field, with null when no case set a value.
            ContentValuesHelper.put(v, field.getName(), value);
        }

        return v;
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    /**
     * getName() returns name(), which toContentValues uses as the key, so renaming a constant renames
     * the column.
     */
    public enum WifiField implements FieldDefinition {
        WF_BSSID(3000000, String.class),
        /**
         * WF_FREQ comes from WifiInfo, while WF_FQ further down comes from the matched scan
         * result.
         */
        WF_FREQ(3000000, Integer.class),
        WF_SSID(3000000, String.class),
        WF_HIDDEN_SSID(3000000, Boolean.class),
        WF_LINK_SPD(3000000, Integer.class),
        WF_RSSI(3000000, Integer.class),
        WF_MAC_ADDRESS(3000000, String.class),
        WF_IP(3000000, Integer.class),
        WF_SUPPLICANT_STATE(3000000, String.class),

        DHCP_DNS1(3000000, Integer.class),
        DHCP_DNS2(3000000, Integer.class),
        DHCP_GATEWAY(3000000, Integer.class),
        DHCP_IP(3000000, Integer.class),
        DHCP_LEASE_DUR(3000000, Integer.class),
        DHCP_NETMASK(3000000, Integer.class),
        DHCP_SERVER_ADDR(3000000, Integer.class),

        WF_CAPABILITIES(3000000, String.class),
        WF_CENTER_FQ_0(3000000, Integer.class),
        WF_CENTER_FQ_1(3000000, Integer.class),
        WF_CHANNEL_WD(3000000, Integer.class),
        WF_FQ(3000000, Integer.class),
        WF_80211MC(3000000, Boolean.class),
        WF_PASSPOINT(3000000, Boolean.class),
        WF_LEVEL(3000000, Integer.class),
        WF_OPERATOR_NAME(3000000, String.class),
        WF_VENUE_NAME(3000000, String.class),
        /**
         * The only field whose minimum version differs, 3020000 against 3000000 for the rest.
         */
        WF_SCAN_AGE(3020000, Long.class);

        public final int code;
        public final Class valueType;

        WifiField(int code, Class valueType) {
            this.code = code;
            this.valueType = valueType;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getMinVersion() {
            return code;
        }
    }
}
