package app.speedtest.engine;

import app.prefs.AppPrefs;

import java.util.HashMap;
import java.util.Map;

/**
 * RouterVendor Detector by MAC Address OUI-Prefix
 */
public class RouterVendorDetector {

    /**
     * Class as Singleton
     */
    private static RouterVendorDetector instance = null;

    /**
     * Map of OUI Prefixes
     */
    private HashMap<String, RouterVendor> vendorMap = new HashMap<>();

    /**
     * Known router vendors
     */
    public enum RouterVendor {
        FRITZBOX,
        EASYBOX,
        UNKNOWN,
        NOT_SUPPORTED
    }


    /**
     * Constructor
     */
    private RouterVendorDetector() {
        // Ensure List is loaded
        ensureLoaded();
    }


    /**
     * Retrieve Instance
     *
     * @return instance of RouterVendorDetector
     */
    public static RouterVendorDetector getInstance() {
        // Created on first call; the constructor loads the map.
        if (instance == null) {
            instance = new RouterVendorDetector();
        }
        return instance;
    }


    /**
     * Ensure OUI List is  Loaded
     */
    private void ensureLoaded() {
        // Loads only while the map is empty, so entries added at runtime are never replaced by the
        // defaults.
        if ((this.vendorMap == null) || (this.vendorMap.isEmpty())) {
            populateDefaults();
        }
    }


    /**
     * Populate default data on first launch
     * or add UserPrefs data
     */
    private void populateDefaults() {

        // Create Map Instance
        if (this.vendorMap == null) {
            this.vendorMap = new HashMap<>();
        }

        String userDefinedOuiListEasybox = AppPrefs.getOuiEasybox();
        // Only the Easybox preference chooses between the built-in defaults and the stored lists:
        // once it is non-empty, an empty Fritzbox list leaves no Fritzbox entries.
        if (userDefinedOuiListEasybox.length() == 0) {

            // Identify Easybox
            this.vendorMap.put("002308", RouterVendor.EASYBOX);
            this.vendorMap.put("8A252C", RouterVendor.EASYBOX);
            this.vendorMap.put("944A0C", RouterVendor.EASYBOX);
            this.vendorMap.put("507E5D", RouterVendor.EASYBOX);
            this.vendorMap.put("00264D", RouterVendor.EASYBOX);

            // Identify FritzBox
            this.vendorMap.put("00040E", RouterVendor.FRITZBOX);
            this.vendorMap.put("00150C", RouterVendor.FRITZBOX);
            this.vendorMap.put("001A4F", RouterVendor.FRITZBOX);
            this.vendorMap.put("001C4A", RouterVendor.FRITZBOX);
            this.vendorMap.put("001F3F", RouterVendor.FRITZBOX);
            this.vendorMap.put("0024FE", RouterVendor.FRITZBOX);
            this.vendorMap.put("0896D7", RouterVendor.FRITZBOX);
            this.vendorMap.put("246511", RouterVendor.FRITZBOX);
            this.vendorMap.put("3431C4", RouterVendor.FRITZBOX);
            this.vendorMap.put("3481C4", RouterVendor.FRITZBOX);
            this.vendorMap.put("5C4979", RouterVendor.FRITZBOX);
            this.vendorMap.put("9CC7A6", RouterVendor.FRITZBOX);
            this.vendorMap.put("BC0543", RouterVendor.FRITZBOX);
            this.vendorMap.put("C02506", RouterVendor.FRITZBOX);
            this.vendorMap.put("C80E14", RouterVendor.FRITZBOX);

            // store in preferences
            persistOuiLists();

        } else {

            // Add user defined OUI
            addEntries(AppPrefs.getOuiEasybox(), RouterVendor.EASYBOX);

            // fritzbox
            String userDefinedOuiListFritzbox = AppPrefs.getOuiFritzbox();
            addEntries(userDefinedOuiListFritzbox, RouterVendor.FRITZBOX);
        }
    }


    /**
     * Store the OUI lists in the preferences, at most 100 entries per vendor, each followed by '#'
     */
    private void persistOuiLists() {

        if ((this.vendorMap != null) && (!this.vendorMap.isEmpty())) {

            // Each list keeps at most 100 entries; which ones survive past that follows HashMap
            // iteration order, not insertion order.
            final int maxEntries = 100;
            StringBuilder ouiEasybox = new StringBuilder(256);
            StringBuilder ouiFritzbox = new StringBuilder(256);
            int currentEntryCountEasybox = 0;
            int currentEntryCountFritzbox = 0;

            // Only EASYBOX and FRITZBOX entries are written; UNKNOWN or NOT_SUPPORTED mappings
            // live in memory only and are gone after a restart.
            for (Map.Entry vendor : this.vendorMap.entrySet()) {

                if ((vendor.getValue() == RouterVendor.EASYBOX) && (currentEntryCountEasybox < maxEntries)) {
                    currentEntryCountEasybox += 1;
                    // Each prefix is followed by '#', e.g. "002308#8A252C#"; the trailing empty
                    // piece is dropped again when the list is split.
                    ouiEasybox
                            .append(vendor.getKey())
                            .append("#");

                } else if ((vendor.getValue() == RouterVendor.FRITZBOX) && (currentEntryCountFritzbox < maxEntries)) {
                    currentEntryCountFritzbox += 1;
                    ouiFritzbox
                            .append(vendor.getKey())
                            .append("#");
                }
            }

            // Update User Prefs
            AppPrefs.setOuiEasybox(ouiEasybox.toString());
            AppPrefs.setOuiFritzbox(ouiFritzbox.toString());
        }
    }


    /**
     * Adds OUI prefixes that are not yet mapped
     *
     * @param ouiList OUI prefixes separated by '#'
     * @param vendor  vendor to map the prefixes to
     */
    private void addEntries(String ouiList, RouterVendor vendor) {
        if ((ouiList != null) && (ouiList.length() > 0)) {

            // Iterate OUI List
            String[] ouiPrefixList = ouiList.split("#");
            if (ouiPrefixList.length > 0) {
                for (String ouiPrefix : ouiPrefixList) {
                    // Existing keys win, so duplicates and prefixes already mapped to another
                    // vendor are skipped; empty pieces such as those from "##" are ignored.
                    if ((ouiPrefix.length() > 0) && (!this.vendorMap.containsKey(ouiPrefix))) {
                        this.vendorMap.put(ouiPrefix, vendor);
                    }
                }
            }
        }
    }


    /**
     * @param mac    Mac Address to add with Vendor as Mapping
     * @param vendor vendor of the router
     */
    public void addMapping(String mac, RouterVendor vendor) {

        if (mac == null) {
            return;
        }
        // Only colons are stripped; "AA-BB-CC-DD-EE-FF" keeps 17 characters and fails the length
        // check.
        String ouiPrefix = mac.trim().replace(":", "");
        if (ouiPrefix.length() != 12) {
            return;
        }
        ouiPrefix = ouiPrefix.substring(0, 6).toUpperCase();

        // Add to in memory HashMap
        if ((ouiPrefix != null) && (this.vendorMap != null) && (!this.vendorMap.containsKey(ouiPrefix))) {
            this.vendorMap.put(ouiPrefix, vendor);
        }

        // persist in UserPrefs
        persistOuiLists();
    }


    /**
     * Identify Vendor
     *
     * @param mac from router
     * @return mapped vendor or UNKNOWN
     */
    public RouterVendor getVendor(String mac) {

        if (mac == null) {
            return RouterVendor.UNKNOWN;
        }
        // Twelve characters with or without colons are accepted; null or any other length gives
        // UNKNOWN.
        String ouiPrefix = mac.trim().replace(":", "");
        if (ouiPrefix.length() != 12) {
            return RouterVendor.UNKNOWN;
        }
        ouiPrefix = ouiPrefix.substring(0, 6).toUpperCase();

        // Check List
        if (this.vendorMap.containsKey(ouiPrefix)) {
            return this.vendorMap.get(ouiPrefix);
        } else {
            return RouterVendor.UNKNOWN;
        }
    }
}
