/*
 * Splits the device's daily traffic counters by place: home, work, out (SPENT_OUT) or roaming.
 * Wifi-state and cell callbacks from the telephony observers decide the current place. When the
 * place changes, and on each isReady, updateCounters turns the recorder's cumulative per-day
 * counters into deltas and credits them to the TrafficHistory of the place held until then. Home
 * and work are recognised by a stored BSSID, or by serving cells learned while connected to that
 * access point. isReady also saves the BSSIDs, names and cell lists to preferences, and
 * restoreState reads them back together with the stored histories.
 */
package app.traffic;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.core.CoreMediator;
import app.event.monitor.CellInfoListener;
import app.event.monitor.TelephonyObservers;
import app.event.monitor.WifiListener;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;
import app.prefs.PrefsEditor;
import app.radio.trace.TrafficCounters;
import app.signal.CellSignalInfo;
import app.system.api.WifiSource;
import app.traffic.data.TrafficRecorder;

import com.tm.netperform.Database;
import com.tm.netperform.Logger;
import com.tm.netperform.ProbeTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class LocationTraffic implements WifiListener, CellInfoListener, ProbeTask {
    /**
     * Outside the constructor it is changed only through setPlace, which credits pending traffic
     * to the old place first.
     */
    private Place place;
    private final WifiSource wifiProvider;
    private String homeBssid;
    private String homeName;
    private String workBssid;
    private String workName;
    /**
     * Serving cells seen while connected to the home or work access point. They identify the place
     * whenever wifi is not in state 3.
     */
    private ArrayList<CellLocationInfo> homeCells;
    private ArrayList<CellLocationInfo> workCells;
    private final TrafficRecorder recorder;
    private final TrafficHistory homeHistory;
    private final TrafficHistory workHistory;
    private final TrafficHistory spentOutHistory;
    private final TrafficHistory roamingHistory;
    /**
     * Date and counters of the last update. lastCounters holds absolute values so that the next
     * update can subtract them.
     */
    private Calendar lastCalendar;
    private TrafficCounters lastCounters;
    private final Calendar calendar = new GregorianCalendar();
    /**
     * Last serving cell reported. resolvePlace looks it up when it is still null.
     */
    private CellLocationInfo currentCell;
    /**
     * Wifi state from the last non-roaming resolvePlace call. It is reused when a cell change
     * re-evaluates the place.
     */
    private int lastWifiState;

    public LocationTraffic(TrafficRecorder recorder) {
        this.place = LocationTraffic.Place.SPENT_OUT;
        this.homeCells = new ArrayList(5);
        this.workCells = new ArrayList(5);
        this.wifiProvider = DeviceInfo.getWifiSource();
        this.recorder = recorder;
        this.homeHistory = new TrafficHistory(LocationTraffic.Place.HOME);
        this.workHistory = new TrafficHistory(LocationTraffic.Place.WORK);
        this.spentOutHistory = new TrafficHistory(LocationTraffic.Place.SPENT_OUT);
        this.roamingHistory = new TrafficHistory(LocationTraffic.Place.ROAMING);
        this.lastCalendar = new GregorianCalendar();
        this.lastCalendar.setTimeInMillis(Clock.now());
        // Today's cumulative counters become the baseline, so traffic counted before construction
        // is credited to no place.
        this.lastCounters = this.recorder.getTrafficForDate(this.lastCalendar);
        // Registration happens here, so callbacks can arrive before restoreState loads the stored
        // BSSIDs and cells.
        TelephonyObservers cache = CoreMediator.getInstance().getRequestCache();
        if (cache != null) {
            cache.addListener((CellInfoListener) this);
            cache.addListener((WifiListener) this);
        }
    }


    /**
     * Computes a place without changing this.place; callers pass the result to setPlace.
     */
    private LocationTraffic.Place resolvePlace(int wifiState) {
        LocationTraffic.Place place = LocationTraffic.Place.SPENT_OUT;
        WifiInfo info = wifiProvider.getConnectionInfo();
        String bssid = info != null ? info.getBSSID() : null;
        // Roaming is sticky here: while the place is ROAMING, the result stays ROAMING and
        // lastWifiState is not updated. onCellChanged clears it by setting SPENT_OUT first.
        if (this.place == LocationTraffic.Place.ROAMING) {
            return LocationTraffic.Place.ROAMING;
        } else if (wifiState == 3) {
            // connected to a wifi: the access point decides the place
            if (bssid != null) {
                // An unknown access point, or a null BSSID, leaves the result SPENT_OUT.
                if (bssid.equals(homeBssid)) {
                    place = LocationTraffic.Place.HOME;
                } else if (bssid.equals(workBssid)) {
                    place = LocationTraffic.Place.WORK;
                }
                // Being on the home or work access point records the current cell as a serving
                // cell of that place. For SPENT_OUT, addServingCell does nothing.
                if (this.currentCell != null) {
                    this.addServingCell(this.currentCell, place);
                }
            }
        } else {
            if (currentCell == null) {
                currentCell = CoreMediator.getLocationData(DeviceInfo.getTelephonyProvider());
            }
            // Without wifi, the current cell is matched against the learned cells, home first, so
            // a cell in both lists counts as HOME.
            if (containsCell(this.homeCells, currentCell)) {
                place = LocationTraffic.Place.HOME;
            } else if (containsCell(this.workCells, currentCell)) {
                place = LocationTraffic.Place.WORK;
            } else {
                place = LocationTraffic.Place.SPENT_OUT;
            }
        }
        this.lastWifiState = wifiState;
        return place;
    }



    @Override
    public void onIdleModeChanged(CellLocationInfo cell) {
        // Only cells that offer a data service trigger a re-evaluation.
        if (cell.hasNetworkType(CellRecord.ServiceType.DATA)) {
            this.onCellChanged(cell);
        }

    }

    @Override
    public void onWifiStateChanged(int state) {
        try {
            Logger.log("RO.LocationTraffic", "Wifi state changed: " + state);
            setPlace(this.resolvePlace(state));
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    @Override
    public boolean isReady() {
        // Credits pending traffic to the current place before the histories take their snapshots
        // below.
        this.updateCounters();
        PrefsEditor editor = new PrefsEditor();
        editor.putString("loctraffic.bssid_home", homeBssid);
        editor.putString("loctraffic.name_home", homeName);
        StringBuffer buffer = new StringBuffer();
        // Cells are joined with a trailing separator, as in A|B|. restoreState splits on | and
        // skips empty entries, so the trailing separator adds no cell.
        for (CellLocationInfo cell : homeCells) {
            buffer.append(cell.toString());
            buffer.append("|");
        }
        editor.putString("loctraffic.servingcells_home", buffer.toString());
        editor.putString("loctraffic.bssid_work", workBssid);
        editor.putString("loctraffic.name_work", workName);
        buffer = new StringBuffer();
        for (CellLocationInfo cell : workCells) {
            buffer.append(cell.toString());
            buffer.append("|");
        }
        editor.putString("loctraffic.servingcells_work", buffer.toString());
        editor.applyChanges();
        // Each history prunes old days and copies its map into the snapshot that handle later
        // saves.
        this.spentOutHistory.isReady();
        this.workHistory.isReady();
        this.homeHistory.isReady();
        this.roamingHistory.isReady();
        return true;
    }


    public void clearRoaming() {
        this.roamingHistory.clear();
    }

    public LocationTraffic.Place getPlace() {
        return this.place;
    }

    @Override
    public void start() {
        // Clearing the snapshots means a handle call before the next isReady saves empty maps.
        this.spentOutHistory.start();
        this.workHistory.start();
        this.homeHistory.start();
        this.roamingHistory.start();
    }

    /**
     * Credits the traffic since the last call to the current place. For example, on the same day a
     * lastCounters.wifiRx of 1000 and a counter of 1500 record 500, and lastCounters.wifiRx moves
     * to 1500.
     */
    public void updateCounters() {
        long ts = Clock.now();
        calendar.setTimeInMillis(ts);
        TrafficCounters current = null;
        // On a day change, the old day is closed with its final counters, and then the new day's
        // counters are recorded whole. Only the day of year is compared, so the same day one year
        // later counts as the same day.
        if (lastCalendar.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR)) {
            current = this.recorder.getTrafficForDate(this.lastCalendar);
            accumulateDelta(this.lastCounters, current);
            this.recordTraffic(this.lastCalendar.getTimeInMillis(), current);
            TrafficCounters newDay = this.recorder.getTrafficForDate(this.calendar);
            this.recordTraffic(this.calendar.getTimeInMillis(), newDay);
            // TrafficHistory.record adds newDay into its own bucket rather than keeping the
            // object, so newDay can serve as the absolute baseline.
            this.lastCounters = newDay;
        } else {
            current = this.recorder.getTrafficForDate(this.calendar);
            accumulateDelta(this.lastCounters, current);
            this.recordTraffic(this.calendar.getTimeInMillis(), current);
        }

        this.lastCalendar.setTimeInMillis(ts);
    }

    public void resetHome() {
        this.homeHistory.clear();
        this.homeBssid = null;
        this.homeName = null;
        this.homeCells.clear();
        // The home identifiers were just cleared, so re-evaluating right away moves the place off
        // HOME unless roaming applies.
        onCellChanged(currentCell);
    }

    private void onCellChanged(CellLocationInfo location) {
        try {
            // A null location is replaced by a fresh lookup.
            if (location == null) {
                location = CoreMediator.getLocationData(DeviceInfo.getTelephonyProvider());
            }

            Logger.log("RO.LocationTraffic", "Cell location changed ");
            // While roaming, the place becomes ROAMING and currentCell is left unchanged.
            if (NetworkHelper.isCurrentlyRoaming()) {
                setPlace(LocationTraffic.Place.ROAMING);
                return;
            }
            currentCell = location;
            // Setting SPENT_OUT first clears a sticky ROAMING so that resolvePlace can evaluate.
            // If the place was anything other than SPENT_OUT, this step also credits the traffic
            // up to now to that place.
            setPlace(LocationTraffic.Place.SPENT_OUT);
            setPlace(resolvePlace(lastWifiState));
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    /**
     * Adds the cell to the home or work list unless an equal cell is already there, so this method
     * never adds a duplicate. Other places are ignored.
     */
    private void addServingCell(CellLocationInfo location, LocationTraffic.Place place) {
        boolean found = false;
        Iterator<CellLocationInfo> i;
        CellLocationInfo tmpInfo;
        if (place == LocationTraffic.Place.HOME) {
            for (i = homeCells.iterator(); i.hasNext(); ) {
                tmpInfo = i.next();
                if (tmpInfo.equals(location)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                homeCells.add(location);
            }
        } else if (place == LocationTraffic.Place.WORK) {
            for (i = workCells.iterator(); i.hasNext(); ) {
                tmpInfo = i.next();
                if (tmpInfo.equals(location)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                workCells.add(location);
            }
        }
    }

    public void resetWork() {
        this.workHistory.clear();
        this.workBssid = null;
        this.workName = null;
        this.workCells.clear();
        onCellChanged(currentCell);
    }

    void setPlace(LocationTraffic.Place place) {
        // Traffic is credited before the place changes, so it goes to the place where it was used.
        // Setting the same place again records nothing.
        if (place != this.place) {
                this.updateCounters();
        }
        this.place = place;
    }

    /**
     * Matches with CellLocationInfo.equals. A null list or a null location gives false.
     */
    private boolean containsCell(ArrayList<CellLocationInfo> cells, CellLocationInfo location) {
        if (cells != null && location != null) {
            Iterator<CellLocationInfo> iterator = cells.iterator();
            while (iterator.hasNext()) {
                CellLocationInfo tmp = iterator.next();
                if (location.equals(tmp)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void handle(Database database) throws Exception {
        this.spentOutHistory.handle(database);
        this.workHistory.handle(database);
        this.homeHistory.handle(database);
        this.roamingHistory.handle(database);
    }

    public void clearSpentOut() {
        this.spentOutHistory.clear();
    }

    private void recordTraffic(long timestamp, TrafficCounters delta) {
        // Routes by the current place. When called through setPlace, that is still the old place.
        switch (this.place) {
            case HOME:
                this.homeHistory.record(timestamp, delta);
                break;
            case WORK:
                this.workHistory.record(timestamp, delta);
                break;
            case SPENT_OUT:
                this.spentOutHistory.record(timestamp, delta);
                break;
            case ROAMING:
                this.roamingHistory.record(timestamp, delta);
        }

    }

    // Turns the absolute counters in current into deltas since last and stores the absolute values in last.
    private static void accumulateDelta(TrafficCounters last, TrafficCounters current) {
        long newValue = current.wifiRx;
        long lastValue = last.wifiRx;
        // A counter that dropped, such as from 1500 to 200, gives a delta of 0 rather than a
        // negative one, and the baseline becomes 200.
        current.wifiRx = newValue > lastValue ? newValue - lastValue : 0L;
        last.wifiRx = newValue;
        newValue = current.wifiTx;
        lastValue = last.wifiTx;
        current.wifiTx = newValue > lastValue ? newValue - lastValue : 0L;
        last.wifiTx = newValue;
        newValue = current.mobileRx;
        lastValue = last.mobileRx;
        current.mobileRx = newValue > lastValue ? newValue - lastValue : 0L;
        last.mobileRx = newValue;
        newValue = current.mobileTx;
        lastValue = last.mobileTx;
        current.mobileTx = newValue > lastValue ? newValue - lastValue : 0L;
        last.mobileTx = newValue;
    }

    public TreeMap<Long, TrafficCounters> getTraffic(LocationTraffic.Place place, long start, long end) {
        TreeMap result = new TreeMap();
        TrafficHistory source;
        switch (place) {
            case HOME:
                source = homeHistory;
                break;
            case WORK:
                source = workHistory;
                break;
            case SPENT_OUT:
                source = spentOutHistory;
                break;
            case ROAMING:
                source = roamingHistory;
                break;
            default:
                source = null;
        }

        // The result is the source history's daily buckets between start and end.
        if (source != null) {
            result = source.getRange(start, end);
        }

        return result;
    }

    public void restoreState(Database database) {
        this.homeBssid = AppPrefs.getString("loctraffic.bssid_home", null);
        this.homeName = AppPrefs.getString("loctraffic.name_home", null);
        String serving = AppPrefs.getString("loctraffic.servingcells_home", "");
        // Entries are appended to the current lists, which are not cleared first. Only the
        // database calls below are inside the try, so an exception from fromString reaches the
        // caller.
        if (serving != null && serving.length() > 0) {
            String[] att = serving.split("\\|");
            int count = att.length;

            for (int idx = 0; idx < count; ++idx) {
                String entry = att[idx];
                if (entry != null && entry.length() > 0) {
                    CellLocationInfo cell = CellLocationInfo.fromString(entry);
                    this.homeCells.add(cell);
                }
            }
        }
        Logger.log("RO.LocationTraffic", "Restore_DB");
        this.workBssid = AppPrefs.getString("loctraffic.bssid_work", null);
        Logger.log("RO.LocationTraffic", "Restore_DB BSSID_WORK: " + (this.workBssid == null ? "null" : this.workBssid));
        this.workName = AppPrefs.getString("loctraffic.name_work", null);
        serving = AppPrefs.getString("loctraffic.servingcells_work", "");
        if (serving != null && serving.length() > 0) {
            String[] att = serving.split("\\|");
            int att_count = att.length;

            for (int att_i = 0; att_i < att_count; ++att_i) {
                String entry = att[att_i];
                if (entry != null && entry.length() > 0) {
                    CellLocationInfo tmp = CellLocationInfo.fromString(entry);
                    this.workCells.add(tmp);
                }
            }
        }

        try {
            // Each call receives the history's live map, not a copy.
            database.restore(this.spentOutHistory.getByDay(), LocationTraffic.Place.SPENT_OUT);
            database.restore(this.workHistory.getByDay(), LocationTraffic.Place.WORK);
            database.restore(this.homeHistory.getByDay(), LocationTraffic.Place.HOME);
            database.restore(this.roamingHistory.getByDay(), LocationTraffic.Place.ROAMING);
        } catch (Exception ex) {
            Logger.error("RO.LocationTraffic", ex, "store to database: LocTrafficMediator");
        }

    }

    @Override
    public void onRssiChanged(int rssi) {

    }

    @Override
    public void onNetworkStateChanged(NetworkInfo networkInfo) {

    }

    @Override
    public void onScanResultsAvailable(List<ScanResult> result) {

    }

    @Override
    public void onCellInfoChanged(CellRecord cellInfo) {

    }

    @Override
    public void onDisplayStateOn(CellSignalInfo state) {

    }

    @Override
    public String getName() {
        return "RO.LocationTraffic";
    }

    public enum Place {
        SPENT_OUT,
        HOME,
        WORK,
        ROAMING
    }
}
