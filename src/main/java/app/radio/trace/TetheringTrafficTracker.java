/*
 * Tracks how many bytes pass through the device's tethering interface and logs them as rows. Each
 * update() finds the active interface, first through the tethered-interface list fetched by
 * reflection and then, if that yields nothing, by testing the known names of each group under
 * /sys/class/net. update() then maps the interface to a type code and hands it to reportTraffic.
 * reportTraffic reads the interface's Rx/Tx counters and measures them against a stored baseline.
 * Every interface name that appears is added to a "#"-joined set, which is saved in AppPrefs and
 * read back in the constructor.
 */
package app.radio.trace;

import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.system.api.WifiSource;
import app.prefs.AppPrefs;
import app.telephony.sim.TrafficStatsReader;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;
import com.tm.netperform.ReflectiveCaller;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TetheringTrafficTracker {

    private static final String TAG = "RO.TetheringTraffic";
    /**
     * Type code of the current interface: 0 when none is found, 1 to 3 for the groups in
     * interfaceGroups, and 4 for an interface outside them.
     */
    private int uid = 0;
    /**
     * With lastInterface, this holds what the previous update() found. A change in either one
     * makes update() clear the baseline.
     */
    private int lastUid = 0;
    /**
     * Bytes counted since the baseline was stored. update() also treats zero in both fields as the
     * sign of a fresh baseline.
     */
    private long rxDelta = 0;
    private long txDelta = 0;
    private ReflectiveCaller reflectionHelper;
    /**
     * Empty map means no baseline yet. The next reportTraffic fills it from the live counters.
     */
    private HashMap<Integer, Long> baselineCounters;
    private HashMap<Integer, List<String>> interfaceGroups;
    private String lastInterface = "unknown";
    /**
     * Captured once at construction and read by isWifiTetheringActive. A null source counts as
     * Wi-Fi off.
     */
    private WifiSource settings;
    /**
     * Every interface name seen so far, including names restored from preferences. It is recorded
     * and persisted, not used to detect interfaces.
     */
    private HashSet<String> interfaceNames;

    public TetheringTrafficTracker() {
        reflectionHelper = DeviceInfo.getConnectivityProvider().getNetworkMonitor();
        baselineCounters = new HashMap<Integer, Long>(2);
        interfaceNames = new HashSet<String>();
        // Runs after interfaceNames is created, so restored names go into the same set that
        // addInterfaceName later extends.
        loadInterfaceNames();
        settings = DeviceInfo.getWifiSource();
        // Known interface names per tethering type: 1 = WiFi, 2 = USB, 3 = Bluetooth
        interfaceGroups = new HashMap<Integer, List<String>>(3);
        List<String> interfaceNamesWifi = new ArrayList<String>();
        interfaceNamesWifi.add("wlan0");
        interfaceNamesWifi.add("wl0.1");
        interfaceNamesWifi.add("swlan0");
        interfaceGroups.put(1, interfaceNamesWifi);
        List<String> interfaceNamesUsb = new ArrayList<String>();
        interfaceNamesUsb.add("rndis0");
        interfaceNamesUsb.add("usb0");
        interfaceGroups.put(2, interfaceNamesUsb);
        List<String> interfaceNamesBluetooth = new ArrayList<String>();
        interfaceNamesBluetooth.add("bt-pan");
        interfaceNamesBluetooth.add("bnep0");
        interfaceGroups.put(3, interfaceNamesBluetooth);
    }

    /**
     * Clears the deltas along with the baseline, so the next update() passes the zero-delta check
     * and reportTraffic stores a new baseline.
     */
    private void resetCounters() {
        rxDelta = 0;
        txDelta = 0;
        if (baselineCounters == null) baselineCounters = new HashMap<Integer, Long>(2);
        baselineCounters.clear();
    }

    /**
     * True only when the Wi-Fi client is off and the access point is on. This is the case in which
     * a wlan-type interface is taken to serve tethering.
     */
    private boolean isWifiTetheringActive() {

        boolean checkWifi = (settings != null ? settings.isWifiEnabled() : false);
        boolean checkTethering = DeviceInfo.getWifiSource().isWifiApEnabled();

        return (!checkWifi && checkTethering);
    }

    /**
     * Reads the "#"-separated string written by addInterfaceName. For example, "wlan0#rndis0" adds
     * two names, and any duplicate is added once. A null preference leaves the set unchanged.
     */
    private void loadInterfaceNames() {

        String name = AppPrefs.getUnknownTetheringInterface();

        if (name != null) {

            Logger.log(TAG, "There are interface names: " + name);
            String[] nameParts = name.split("#");

            if (interfaceNames == null) interfaceNames = new HashSet<String>(nameParts.length);

            for (String namePart : nameParts) {
                Logger.log(TAG, "Interface name to add: " + namePart);
                if (!interfaceNames.contains(namePart)) interfaceNames.add(namePart);
            }
        } else {
            Logger.log(TAG, "There are no interface names.");
        }
    }

    public Integer getUid() {
        return uid;
    }

    public long getRxDelta() {
        return rxDelta;
    }

    public long getTxDelta() {
        return txDelta;
    }

    /**
     * Joins the set with "#", with no leading separator. For example, {wlan0, bnep0} gives
     * "wlan0#bnep0" or "bnep0#wlan0", because HashSet order is not fixed. An empty set gives "".
     */
    public String getInterfaceNames() {

        if (interfaceNames == null) return "";

        StringBuilder result = new StringBuilder();

        for (String name : interfaceNames) {
            if (result.length() == 0) {
                result.append(name);
            } else {
                result.append("#");
                result.append(name);
            }
        }

        return result.toString();
    }

    /**
     * Detects the interface, sets uid, and then either logs a traffic row or clears the baseline.
     * It also records the interface and uid for the next call's comparison.
     */
    public void update() {

        // Returns null on API level 24 and above, so there only the group probing below runs.
        String interfaceName = findReflectedInterface(reflectionHelper);

        if (interfaceName != null) {

            // 4 marks a tethering interface outside the known groups
            uid = 4;

            for (Integer key : interfaceGroups.keySet()) {

                if (interfaceGroups.get(key).contains(interfaceName)) {
                    Logger.log(TAG, "Reflection: " + "Interface_UID: " + key + " Interface_Name: " + interfaceName);
                    uid = key;
                    break;
                }
            }

            // An unlisted interface is still counted as WiFi (1) when only the access point is on.
            // Otherwise it keeps code 4.
            if (uid == 4) {
                Logger.log(TAG, "A new Tethering interface occurs with name: " + interfaceName);
                if (isWifiTetheringActive()) {
                    Logger.log(TAG, "New Tethering interface is for WiFi.");
                    uid = 1;
                }
            }

            addInterfaceName(interfaceName);

        } else {

            // Probes groups in map order. A group counts only when exactly one of its names
            // exists. Group 1 needs active WiFi tethering as well, because wlan names also exist
            // while tethering is off.
            uid = 0;

            for (Integer key : interfaceGroups.keySet()) {

                interfaceName = pickInterfaceByGroup(interfaceGroups.get(key));

                if (interfaceName != null) {
                    Logger.log(TAG, "Gambling: " + "Interface_UID: " + key + " Interface_Name: " + interfaceName);

                    if (key == 1) {
                        if (isWifiTetheringActive()) {
                            Logger.log(TAG, "Gambling (WiFi): " + "Interface_UID: " + key + " Interface_Name: " + interfaceName);
                            uid = key;
                        } else {
                            Logger.log(TAG, "WiFi tethering is inactive!");
                            // Skips WiFi and tries the next group. That group's lookup overwrites
                            // interfaceName.
                            continue;
                        }
                    } else {
                        uid = key;
                    }
                    break;
                }
            }
        }


        if (interfaceName != null) {

            Logger.log(TAG, "current UID: " + uid);

            // Reports when the interface and uid match the previous call, or when both deltas are
            // zero. Otherwise it clears the baseline and writes no row this time. For example, if
            // wlan0/1 had delta 500 and rndis0/2 now appears, the baseline is reset. The following
            // call then stores a new baseline on rndis0.
            if ((interfaceName.equals(lastInterface) && uid == lastUid) || ((rxDelta == 0 && txDelta == 0))) {
                reportTraffic(interfaceName, "TetheringTraffic_Uid_" + String.valueOf(uid));
            } else {
                resetCounters();
            }

            lastInterface = interfaceName;

        } else {

            // Nothing found: the state goes back to its defaults, so a later interface starts from
            // a new baseline.
            uid = 0;
            lastInterface = "unknown";
            resetCounters();
        }

        lastUid = uid;
    }

    /**
     * Writes the whole joined set back to preferences, but only when the name is new. Repeated
     * updates on the same interface cost no write.
     */
    private void addInterfaceName(String name) {
        if (interfaceNames == null) interfaceNames = new HashSet<String>(1);

        if (!interfaceNames.contains(name)) {
            Logger.log(TAG, "Add occured interface name: " + name);
            interfaceNames.add(name);
            AppPrefs.setUnknownTetheringInterface(getInterfaceNames());
        }
    }

    /**
     * A name counts as present only if the kernel lists it under /sys/class/net.
     */
    private boolean interfaceExists(String name) {

        File file = new File("/sys/class/net/" + name);

        boolean exists = file.exists();
        Logger.log(TAG, "doesFileExist - file: " + name + " exists: " + exists);

        return exists;
    }

    /**
     * The first call after a reset sets the baseline equal to the current counters and logs deltas
     * of 0. Later calls subtract it. For example, a baseline Rx of 1000 and a current Rx of 1500
     * give rxDelta 500.
     */
    private void reportTraffic(String interfaceName, String tag) {

        Logger.log(TAG, "Tethering is active and interface name is valid. Interface name: " + interfaceName);

        long rx = TrafficStatsReader.getRxBytes(interfaceName);
        long tx = TrafficStatsReader.getTxBytes(interfaceName);

        if (baselineCounters == null) baselineCounters = new HashMap<Integer, Long>(2);

        // First report on this interface stores the counters as baseline (1 = Rx, 2 = Tx)
        if (baselineCounters.isEmpty()) {
            baselineCounters.put(1, rx);
            baselineCounters.put(2, tx);
            Logger.log(TAG, "mRxTetheringCounter = " + String.valueOf(baselineCounters.get(1)));
            Logger.log(TAG, "mTxTetheringCounter = " + String.valueOf(baselineCounters.get(2)));
        }

        rxDelta = 0;
        txDelta = 0;

        if ((baselineCounters != null) && (baselineCounters.containsKey(1))) {
            Logger.log(TAG, "TETHERING_Rx_UID is available.");
            rxDelta = rx - baselineCounters.get(1);
        }

        if ((baselineCounters != null) && (baselineCounters.containsKey(2))) {
            Logger.log(TAG, "TETHERING_Tx_UID is available.");
            txDelta = tx - baselineCounters.get(2);
        }

        Logger.log(TAG, "deltaRxTethering = " + rxDelta);
        Logger.log(TAG, "deltaTxTethering = " + txDelta);

        // One CSV row whose order matches the header passed to logRows: time, interface, absolute
        // Rx/Tx, then the deltas.
        final String values[] = {
                DateFormatter.formatTimestamp(Clock.now()),
                interfaceName,
                Long.toString(rx),
                Long.toString(tx),
                Long.toString(rxDelta),
                Long.toString(txDelta)
        };

        final List<String[]> valueList = new ArrayList<String[]>(1);
        valueList.add(values);

        if (tag != null) {
            Logger.logRows(tag, "Time,Interface,RxBytes,TxBytes,Rx_Bytes_delta,Tx_Bytes_delta", valueList);
        }

    }

    /**
     * Calls getTetheredIfaces on the helper's target with no arguments. It returns the first
     * listed name that exists under /sys/class/net. Access and invocation failures are logged and
     * end in null.
     */
    private String findReflectedInterface(ReflectiveCaller helper) {
        // The tethered interfaces are only queried by reflection below API level 24
        if ((helper != null) && (DeviceInfo.getSdkVersion() < 24)) {
            Method tetheringMethod = helper.findMethod("getTetheredIfaces", new Class[0]);
            if (tetheringMethod != null) {
                Logger.log(TAG, " Method available by reflection.");
                String[] tetheringIfaces = null;
                try {
                    tetheringIfaces = (String[]) tetheringMethod.invoke(helper.getTarget(), new Object[0]);
                    if (tetheringIfaces != null) {
                        for (String tetheringIface : tetheringIfaces) {
                            Logger.log(TAG, " Interface name found by reflection: " + tetheringIface);
                            if (interfaceExists(tetheringIface))
                                return tetheringIface;
                        }
                        Logger.log(TAG, " No interface name found by reflection.");
                    }
                } catch (IllegalAccessException e) {
                    Logger.log(TAG, e.toString());
                } catch (InvocationTargetException e) {
                    Logger.log(TAG, e.toString());
                    Logger.log(TAG, e.getCause().toString());
                }
            }
        }
        return null;
    }

    /**
     * Returns a name only when exactly one of the group's names exists. Zero matches, or two or
     * more, give null, so an ambiguous group is never chosen.
     */
    private String pickInterfaceByGroup(List<String> tetheringInterfaces) {

        if (tetheringInterfaces == null) return null;

        List<String> foundInterfaces = new ArrayList<String>();

        for (String interfaceName : tetheringInterfaces) {
            if (interfaceExists(interfaceName)) {
                foundInterfaces.add(interfaceName);
            }
        }

        if (foundInterfaces.size() == 0) {
                Logger.log(TAG, "Gambling unsuccessful. No interface found.");
            } else if(foundInterfaces.size() == 1) {
            Logger.log("RO.DataTrace", "Gambling successful with the interface name: " + foundInterfaces.get(0));
            Logger.log(TAG, "Gambling successful with the interface name: " + foundInterfaces.get(0));
            return foundInterfaces.get(0);
            } else {
                Logger.log(TAG, "Gambling find more than one interface name. No interface name will be used!");
        }

        return null;
    }
}
