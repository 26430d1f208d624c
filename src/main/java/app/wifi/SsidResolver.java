package app.wifi;

import app.core.CoreConfig;
import app.core.CoreMediator;

/**
 * Resolver for the wifi SSID
 */
public class SsidResolver {

    /**
     * Resolves the SSID by the filter list and mask that have been set up in the CoreConfig.
     * An SSID that is not contained in the filter list resolves to an empty string.
     *
     * @param ssid Requested uncovered SSID
     * @return The requested SSID or a filtered value
     */
    public static String resolveSsid(String ssid) {
        if (ssid == null || ssid.length() < 1) {
            return "";
        }

        // Quotes are stripped before comparing, because the filters are matched against the bare
        // name.
        ssid = stripQuotes(ssid);

        final CoreConfig config = CoreMediator.getAppSettings();

        boolean listed = false;
        final String[] ssidFilters = config.getWifiSsidFilters();
        if (ssidFilters != null && ssidFilters.length > 0) {
            for (String ssidFilter : ssidFilters) {
                if (ssidFilter.equals(ssid)) {
                    listed = true;
                    break;
                }
            }
        }
        // Only an exact, case-sensitive match with a filter keeps the SSID. With no filters
        // configured, every SSID resolves to "".
        if (!listed) {
            ssid = "";
        }

        // and then check the SSID mask
        final String ssidMask = config.getWifiSsidMask();
        // The mask replaces only an SSID that passed the filter. An unlisted SSID stays "".
        if (ssidMask != null && ssidMask.length() > 0 && ssid.length() > 0) {
            ssid = ssidMask;
        }

        return ssid;
    }

    /**
     * Removes quotes out of the SSID which are sent by Android
     *
     * @param ssid SSID to remove quotes from
     * @return The SSID without quotes
     */
    private static String stripQuotes(String ssid) {
        // Each end is stripped on its own, so a lone quote character becomes "".
        if (ssid.startsWith("\"")) {
            ssid = ssid.substring(1, ssid.length());
        }

        if (ssid.endsWith("\"")) {
            ssid = ssid.substring(0, ssid.length() - 1);
        }

        return ssid;
    }
}
