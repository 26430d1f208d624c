/*
 * Filters incoming location fixes and keeps the accepted ones as LocationRecord entries,
 * optionally enriched with the current cell description, service state, network type, the last
 * received signal and a report from the WifiCollector. The constructor picks one of two modes from
 * the settings: when the disabled flag is set, each record is serialized at once and stored as a
 * tag named "LocT" while only a count and length are kept; otherwise records are buffered in a
 * list guarded by traceLock and later written out, and optionally drained, by writeTrace. Apart
 * from acceptance, the latest fix from each provider is kept for getBestLocation.
 */
package app.traffic;

import android.location.GpsStatus;
import android.location.Location;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.core.CoreConfig;
import app.core.CoreMediator;
import app.core.InfoProvider;
import app.core.RoMonitor;
import app.event.monitor.CellInfoListener;
import app.net.NetworkTypes;
import app.platform.services.DeviceInfo;
import app.signal.CellSignalInfo;
import app.wifi.WifiCollector;

import com.tm.netperform.CellState;
import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class LocationTrace implements InfoProvider, InfoProvider.TextSink, CellInfoListener {
    /**
     * Acceptance thresholds for addLocation; they are static, so each constructor that finds
     * settings overwrites them for every instance.
     */
    private static long minTimeGapMs = 55000;
    private static long shortTimeGapMs = 2000;
    private static double minDistanceM = 15.0;
    private static long maxAgeMs = 600000;
    private static int accuracyDivisor = 2;
    private static int accuracyLimit = 1000;
    private boolean disabled = false;
    /**
     * Buffered records; stays null in disabled mode, where records go straight into tags instead.
     */
    private ArrayList<LocationRecord> traces = null;
    private int traceCount;
    private int traceLength;
    private ReentrantLock traceLock = null;
    private Location lastLocation;
    private WifiCollector builderSource = null;
    private boolean networkFirst = true;
    private boolean useShortGap = false;
    private Location networkLocation;
    private Location gpsLocation;
    private Location passiveLocation;
    private CellSignalInfo cellSignal = null;
    private GpsStatus gpsStatus;

    public LocationTrace(WifiCollector bs) {
        CoreConfig settings = CoreMediator.getAppSettings();
        // Without settings nothing is configured: the list and lock stay null, the static defaults
        // stay in force and the instance is not registered as a listener.
        if (settings != null) {
            this.disabled = settings.isLocationsPersistent();
            if (this.isDisabled()) {
                this.traces = null;
                this.traceLock = null;
                this.traceCount = 0;
                this.traceLength = 0;
            } else {
                int maxItems = settings.getLocationsMax();
                this.traces = new ArrayList<>(maxItems);
                this.traceLock = new ReentrantLock();
            }
            this.builderSource = bs;
            this.networkFirst = settings.isLocationsWifiScan();
            accuracyLimit = settings.getCritAccMin();
            minTimeGapMs = settings.getCritDur();
            minDistanceM = settings.getCritDist();
            maxAgeMs = settings.getCritDistShort();
            accuracyDivisor = settings.getCritAcc();
            useShortGap = settings.isCritForce();
            CoreMediator.getInstance().getRequestCache().addListener(this);
        }
    }

    public synchronized void addLocation(Location location) {
        CoreConfig cfg = CoreMediator.getAppSettings();
        int maxTraces = cfg.getLocationsMax();
        String provider = location.getProvider();
        // traceCount only grows in disabled mode, so this cap counts tagged records since the last
        // openBuffer.
        if (this.traceCount < maxTraces) {
            // Holds the absolute time gap in milliseconds to the last accepted fix, and distance
            // is in metres; both stay 0 for the very first fix.
            long accuracyThreshold = 0L;
            float distance = 0.0f;
            if (lastLocation != null) {
                distance = location.distanceTo(lastLocation);
                accuracyThreshold = Math.abs(location.getTime() - lastLocation.getTime());
            }
            // Accepted if short-gap mode is on and at least shortTimeGapMs passed (accuracy then
            // ignored), or if accuracy is within accuracyLimit and the fix is the first, or at
            // least minTimeGapMs later and minDistanceM away, or at least maxAgeMs later, or
            // better than the last accuracy divided by accuracyDivisor. With the defaults, a fix
            // 30 s and 5 m after one of accuracy 100 still passes at accuracy 40, since 40 < 100 /
            // 2 = 50.
            if ((this.useShortGap && accuracyThreshold >= shortTimeGapMs) ||
                (location.getAccuracy() <= accuracyLimit &&
                 (lastLocation == null
                  || (accuracyThreshold >= minTimeGapMs && distance >= minDistanceM)
                  || accuracyThreshold >= maxAgeMs
                  || location.getAccuracy() < lastLocation.getAccuracy() / accuracyDivisor))) {
                // Only accepted fixes move lastLocation, so later gaps and distances are measured
                // against the last accepted fix, not the last one received.
                lastLocation = location;
                StringBuilder report = null;
                // The WifiCollector report is built only for network-provider fixes when
                // networkFirst is set; otherwise the record carries null.
                if (this.networkFirst) {
                    if (provider.equals("network")) {
                        report = builderSource.buildReport();
                    }
                }
                RoMonitor core = CoreMediator.getCore();
                LocationRecord rec = null;
                // The stored signal is attached only if its timestamp is positive and within
                // 120000 ms of the fix time: a signal 90 s older than the fix is used, one 3
                // minutes older is not.
                if (core != null && cellSignal != null && cellSignal.getTimestamp() > 0
                        && Math.abs(cellSignal.getTimestamp() - location.getTime()) <= 120000) {
                    rec = new LocationRecord(location, CellState.currentDescription(), CoreMediator.getInstance().getServiceState(), NetworkTypes.getNetworkType(), cellSignal, cellSignal.getTimestamp(), report);
                    Logger.log("RO.Location", "add location w/ cell and signal level, trace size: " + getTraceSize());
                } else {
                    // Without a core no record is built, and addRecord then returns on the null.
                    if (core != null) {
                        rec = new LocationRecord(location, CellState.currentDescription(), CoreMediator.getInstance().getServiceState(), report);
                    }
                    Logger.log("RO.Location", "add location w/o cell and signal level, trace size: " + getTraceSize());
                }
                addRecord(rec);
                Logger.log("RO.Location", "Location[mProvider=" + location.getProvider()
                         + ",mTime=" + location.getTime()
                         + ",mLatitude=" + location.getLatitude()
                         + ",mLongitude=" + location.getLongitude()
                         + ",mHasAltitude=" + location.hasAltitude()
                         + ",mAltitude=" + location.getAltitude()
                         + ",mHasSpeed=" + location.hasSpeed()
                         + ",mSpeed=" + location.getSpeed()
                         + ",mHasBearing=" + location.hasBearing()
                         + ",mBearing=" + location.getBearing()
                         + ",mHasAccuracy=" + location.hasAccuracy()
                         + ",mAccuracy=" + location.getAccuracy()
                         + ",mExtras=" + location.getExtras() + "]");
            }
        }
        // Runs for every fix, accepted or not and even past the cap; any provider other than gps
        // or network lands in the passive slot.
        if (provider.equals("gps")) {
            gpsLocation = location;
        } else if (provider.equals("network")) {
            networkLocation = location;
        } else {
            passiveLocation = location;
        }
    }

    // Returns the stored fix with the latest timestamp.
    public Location getBestLocation() {
        // Later providers win only with a strictly newer time, so on a tie passive beats network
        // and network beats gps.
        Location best = null;
        if (passiveLocation != null) best = passiveLocation;
        if (networkLocation != null) {
            if (best == null) best = networkLocation;
            else if (networkLocation.getTime() > best.getTime()) best = networkLocation;
        }
        if (gpsLocation != null) {
            if (best == null) best = gpsLocation;
            else if (gpsLocation.getTime() > best.getTime()) best = gpsLocation;
        }
        return best;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    public int getTraceSize() {
        return this.isDisabled() ? this.traceCount : (this.traces != null ? this.traces.size() : 0);
    }

    @Override
    public StringBuilder openBuffer() {
        this.traceCount = 0;
        this.traceLength = 0;
        return new StringBuilder();
    }

    public void onGpsEvent(int event) {
        // Only event value 4 refreshes the cached status; the previous object is passed in so the
        // platform call can fill it, and any failure leaves the field null.
        if (event == 4) {
            try {
                this.gpsStatus = DeviceInfo.getLocationProvider().getGpsStatus(this.gpsStatus);
            } catch (Exception e) {
                this.gpsStatus = null;
            }
        }
    }

    public Location getLastLocation() {
        return this.lastLocation;
    }

    private void addRecord(LocationRecord rec) {
        if (rec == null) return;
        if (this.isDisabled()) {
            StringBuilder sb = new StringBuilder();
            rec.appendTo(sb);
            String recStr = sb.toString();
            // An empty serialization is neither tagged nor counted.
            if (recStr != null && recStr.length() > 0) {
                CoreMediator.getInstance().setTag(this.getAppName(), recStr);
                this.traceLength += recStr.length();
                this.traceCount++;
            }
        } else {
            // The lock orders list changes against writeTrace, which is not synchronized on this
            // object.
            this.traceLock.lock();
            try {
                this.traces.add(rec);
            } finally {
                this.traceLock.unlock();
            }
        }
    }

    public void writeTrace(StringBuilder out, boolean clearAfter) {
        if (out == null) return;
        // With no buffered records, including disabled mode, nothing at all is appended, not even
        // an empty LocT block.
        if (this.traces != null && this.traces.size() > 0) {
            this.traceLock.lock();
            try {
                // records stop once the output reaches the length it had on entry
                int maxLen = out.length() - 1;
                out.append("LocT{");
                out.append(this.getAppVersion());
                Iterator<LocationRecord> it = this.traces.iterator();
                while (it.hasNext()) {
                    it.next().appendTo(out);
                    if (clearAfter) it.remove();
                    // maxLen is one less than the entry length, so for an entry length of 0 or 1
                    // it is not positive and every record is written; for a longer entry the
                    // header alone already reaches it, and the loop ends after the first record.
                    if (maxLen > 0 && out.length() >= maxLen) break;
                }
                out.append("}");
                // Clearing drops only the written records; those cut off by the length check stay.
            } catch (Exception ex) {
                // After a failure the block is still closed and clearing empties the whole list,
                // including records not yet written; other throwables are rethrown after the same
                // cleanup.
                out.append("}");
                if (clearAfter) this.traces.clear();
            } catch (Throwable th) {
                out.append("}");
                if (clearAfter) this.traces.clear();
                throw th;
            } finally {
                this.traceLock.unlock();
            }
        }
    }

    @Override
    public void onDisplayStateOn(CellSignalInfo signal) {
        this.cellSignal = signal;
    }

    @Override
    public void onCellInfoChanged(CellRecord cellInfo) {
    }

    @Override
    public void onIdleModeChanged(CellLocationInfo locationInfo) {
    }

    @Override
    public TextSink getReportWriter() {
        return this;
    }

    @Override
    public String getAppName() {
        return "LocT";
    }

    @Override
    public String getAppVersion() {
        return "v{5}";
    }
}
