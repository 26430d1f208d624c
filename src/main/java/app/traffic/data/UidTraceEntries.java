/*
 * Keeps the network traffic history of one UID as a time-ordered list of snapshots plus day and
 * month aggregate tables, and turns that history into summaries, an upload string and database
 * rows. updateEntry is fed counter readings and either extends the last snapshot or starts a new
 * one when the state changes. appendServerData later encodes finished snapshots hour by hour and
 * removes them through removeEntry, which folds each removed snapshot that has traffic into the
 * aggregates, so the summary methods still see its bytes. Every loop over the synchronized
 * snapshot list holds its lock, and persist and restore write and read the same columns so a saved
 * state can be reloaded.
 */
package app.traffic.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import app.net.info.Clock;
import app.packages.PackageInfos;
import app.platform.services.DeviceInfo;
import app.system.api.PackageProvider;
import app.encoding.EventFormatter;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.Database;
import com.tm.netperform.Logger;
import com.tm.netperform.TrafficTypes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Holds data traffic information for a single UID.
 */
public class UidTraceEntries {
    /**
     * Human-readable label set by the constructors, setNames or updateLabels, and written into the
     * upload header's name{} field.
     */
    private String appName;
    /**
     * Replaced by the first package returned for the UID in updateLabels, and compared with the
     * uidN label in appendServerData so that a redundant label is left out.
     */
    private String packageName;
    /**
     * Passed unchanged into every TrafficTotals built here and saved by persist.
     */
    public boolean isHidden;
    /**
     * Set by updateLabels when a system name or a package was found for the UID, and saved by
     * persist together with hasAppLabel.
     */
    public boolean hasPackageName;
    public boolean hasAppLabel;
    /**
     * Like isHidden, it is copied into each TrafficTotals and saved by persist.
     */
    public boolean isTethered;
    private int uid;
    /**
     * Snapshots, oldest first; updateEntry only reads and changes the last one. Because this is a
     * synchronized list, iteration must hold its lock, and every loop in this class does so.
     */
    private final List<TrafficSnapshot> entries;
    /**
     * Per-day totals of removed snapshots that are not background, keyed by dayKey; persisted as
     * period type 1.
     */
    private final Hashtable<Integer, TrafficCounters> dailyAggregates;
    /**
     * Per-day totals of removed background snapshots, keyed by dayKey; persisted as period type 0.
     */
    private final Hashtable<Integer, TrafficCounters> dailyOtherAggregates;
    /**
     * Per-month totals of removed snapshots, keyed by monthKey of each entry's billing calendar;
     * persisted as period type 2 and trimmed to about six months by pruneOldAggregates.
     */
    private final Hashtable<Integer, TrafficCounters> monthlyAggregates;
    /**
     * Fixed Locale.US pattern so the day{} tag in the upload does not depend on the device locale.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    

    /**
     * Copy constructor: Create a new instance that uses different instances of member objects.
     *
     * @param org NOT null
     */
    UidTraceEntries(UidTraceEntries org) {
        // Deep copy: each snapshot is copied and each counter is cloned, so changing the copy
        // never touches org. The lock on org's list is held during the walk, so structural changes
        // made through that list wait until the copy is done.
        this.entries = Collections.synchronizedList(new ArrayList<>(org.entries.size()));
        synchronized (org.entries) {
            for (TrafficSnapshot entry : org.entries) {
                this.entries.add(entry.copy());
            }
        }
        // Integer keys are immutable, so only the counter values need cloning.
        this.dailyAggregates = new Hashtable<>(org.dailyAggregates.size());
        Enumeration<Integer> keys = org.dailyAggregates.keys();
        while (keys.hasMoreElements()) {
            Integer key = keys.nextElement();
            this.dailyAggregates.put(key, (TrafficCounters) org.dailyAggregates.get(key).clone());
        }
        this.dailyOtherAggregates = new Hashtable<>(org.dailyOtherAggregates.size());
        keys = org.dailyOtherAggregates.keys();
        while (keys.hasMoreElements()) {
            Integer key = keys.nextElement();
            this.dailyOtherAggregates.put(key, (TrafficCounters) org.dailyOtherAggregates.get(key).clone());
        }
        this.monthlyAggregates = new Hashtable<>(org.monthlyAggregates.size());
        keys = org.monthlyAggregates.keys();
        while (keys.hasMoreElements()) {
            Integer key = keys.nextElement();
            this.monthlyAggregates.put(key, (TrafficCounters) org.monthlyAggregates.get(key).clone());
        }
        // The name strings are immutable, so sharing them with org is enough.
        this.isHidden = org.isHidden;
        this.isTethered = org.isTethered;
        this.hasAppLabel = org.hasAppLabel;
        this.packageName = org.packageName;
        this.hasPackageName = org.hasPackageName;
        this.appName = org.appName;
        this.uid = org.uid;
    }
    
    /**
     * Drops aggregate keys outside the retention window; it runs at the end of appendServerData. A
     * numeric comparison works as a date comparison because month indexes stay below 12 and days
     * below 32, so both fit under the multipliers in dayKey and monthKey.
     */
    private void pruneOldAggregates(){
        long now = Clock.now();
        Calendar last31days = new GregorianCalendar();
        Calendar lastMonth = new GregorianCalendar();
        // The cutoffs are 31 days back for daily keys and 186 days (31*6) back for monthly keys.
        // The 1000L literal makes the product a long, because 186 days in milliseconds would
        // overflow an int.
        last31days.setTime(new Date(now-1000L*60*60*24*31));
        lastMonth.setTime(new Date(now-1000L*60*60*24*31*6));
        int desiredDayKey = dayKey(last31days);
        int desiredMonthKey = monthKey(lastMonth);
        
        Enumeration<Integer> keys = dailyAggregates.keys();
        while (keys.hasMoreElements()) {
            Integer key = keys.nextElement();
            // The key of the cutoff day is removed as well, so only days after it survive.
            if (key <= desiredDayKey){
                dailyAggregates.remove(key);
            }
        }
        
        keys = dailyOtherAggregates.keys();
        while (keys.hasMoreElements()) {
            Integer key = keys.nextElement();
            if (key <= desiredDayKey){
                dailyOtherAggregates.remove(key);
            }
        }
        
        keys = monthlyAggregates.keys();
        while (keys.hasMoreElements()) {
            Integer key = keys.nextElement();
            if (key <= desiredMonthKey){
                monthlyAggregates.remove(key);
            }
        }
    }

    /**
     * Update the names for this item.
     */
    public void setNames(String pkgName, String appName){
        this.packageName = pkgName;
        this.appName = appName;
    }

    public int getUid() {
        return uid;
    }

    /**
     * @return The last/current entry. Only null if there is NO entry yet.
     */
    TrafficSnapshot getLastEntry() {
        // The result is null only for an empty list, because every constructor assigns entries.
        if (entries != null && entries.size() > 0) {
            return entries.get(entries.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * UIDs below 12, except 5 and 7, always qualify. Any other UID needs a snapshot with traffic
     * that is screen-on (UIDs 5 and 7 skip the screen test), or traffic in the monthly aggregate
     * of the current or previous calendar month.
     */
    boolean hasRecentData(){
        if (this.uid < 12 && this.uid != 5 && this.uid != 7){// Always show these even without any traffic entries...
            return true;
        }
        synchronized (entries) {
            for (TrafficSnapshot traffic : entries) {
                if ((traffic.isScreenOn() || this.uid == 5 || this.uid == 7) &&
                        traffic.hasTraffic()) {
                    return true;
                }
            }
        }
        Calendar cal = new GregorianCalendar();
        Integer monthCode = monthKey(cal);
        if (monthlyAggregates.containsKey(monthCode) && monthlyAggregates.get(monthCode).hasAnyTraffic()){
            return true;
        }
        // Example: at MONTH index 0, add rolls back to index 11 of the previous year, and monthKey
        // follows because yearOffset is computed again from the changed calendar.
        cal.add(Calendar.MONTH, -1);
        monthCode = monthKey(cal);
        return monthlyAggregates.containsKey(monthCode)
            && monthlyAggregates.get(monthCode).hasAnyTraffic();
    }

    /**
     * @return The label of this UID to display in the UI.
     */
    String getDisplayName() {
        // Example: package a.b, app Foo and uid 10050 give "a.b.Foo (10050)".
        return (packageName + "." + appName + " (" + uid + ")");
    }

    /**
     * Combines today's live snapshots with today's entries from both daily tables. removeEntry
     * adds a snapshot to an aggregate in the same step that deletes it from the list, so no
     * snapshot is counted in both sources.
     */
    TrafficTotals getTodaySummary() {
        // Reused as scratch space for each snapshot's time.
        GregorianCalendar cal = new GregorianCalendar();
        TrafficTotals returnValue = new TrafficTotals(uid, isHidden, isTethered);

        // Today's key is computed once, so every snapshot is compared against the same day even if
        // the loop runs across midnight.
        int dayCode = dayKey(new GregorianCalendar());
        synchronized (entries) {
            for (TrafficSnapshot trace : entries) {
                trace.toCalendar(cal);
                if (dayCode == dayKey(cal)) {
                    returnValue.addSnapshot(trace);
                }
            }
        }

        Integer dailyKey = dayCode;
        if (dailyAggregates.containsKey(dailyKey)){
            returnValue.addCounters(dailyAggregates.get(dailyKey));
        }
        if (dailyOtherAggregates.containsKey(dailyKey)){
            returnValue.addCounters(dailyOtherAggregates.get(dailyKey));
        }

        return returnValue;
    }
    /**
     * Sums the snapshots that markAllSent has not flagged: mobile ones go into the other* fields
     * and the rest into rxBytes/txBytes. Because flagged snapshots are skipped, reading the totals
     * and then calling markAllSent keeps those snapshots out of later totals.
     */
    public RawTraffic getTotals() {
        RawTraffic totals = new RawTraffic();
        synchronized (entries) {
            for (TrafficSnapshot entry : entries) {
                if (!entry.initialized) {
                    if (entry.mobile) {
                        totals.otherRxBytes += entry.getRxBytes();
                        totals.otherTxBytes += entry.getTxBytes();
                    } else {
                        totals.rxBytes += entry.getRxBytes();
                        totals.txBytes += entry.getTxBytes();
                    }
                }
            }
        }
        return totals;
    }
    /**
     * Flags only the snapshots present now. Holding the list lock keeps a concurrent add from
     * disturbing the loop.
     */
    void markAllSent(){
        synchronized (entries) {
            for (TrafficSnapshot entry : entries) {
                entry.initialized = true;
            }
        }
    }

    @Override
	public String toString()
	{
        // Debug dump with one line per snapshot. StopTime shows sessionId, the time of the last
        // reading that updateEntry applied, and the Uncleansed values come from
        // getRxMark/getTxMark.
        String outputstring = "";
        synchronized (entries) {
            for (TrafficSnapshot logSummary : entries)
            {
                if (logSummary.mobile)
                    outputstring += "   Mobile Traffic --";
                else
                    outputstring += "   Wifi Traffic --";
                outputstring += ("   StartTime: " + new Date(logSummary.timestamp));
                outputstring += ("   StopTime: " + new Date(logSummary.sessionId));
                outputstring += ("   RxBytes: " + logSummary.rxBytes);
                outputstring += ("   TxBytes: " + logSummary.txBytes);
                outputstring += ("   isCleaned: " + logSummary.isScreenOn());
                outputstring += ("   rxBytesUncleansed: " + logSummary.getRxMark());
                outputstring += ("   txBytesUncleansed: " + logSummary.getTxMark());
                outputstring += "\n";
            }
        }
		return outputstring;
	}

    /**
     * Adds the snapshots that isSameBillingCycle accepts (it receives two scratch calendars), then
     * adds the single monthly aggregate of the cycle that contains today.
     */
    TrafficTotals getCycleSummary(int billingDay) {
        GregorianCalendar billingStart = new GregorianCalendar();
        GregorianCalendar billingEnd = new GregorianCalendar();
        TrafficTotals returnValue = new TrafficTotals(uid, isHidden, isTethered);
        synchronized (entries) {
            for (TrafficSnapshot trace : entries) {
                if (trace.isSameBillingCycle(billingDay, billingStart, billingEnd)) {
                    returnValue.addSnapshot(trace);
                }
            }
        }
        Calendar now = new GregorianCalendar();
        // The current cycle began in the previous month when today is before the billing day.
        // Example: billingDay 15 and DAY_OF_MONTH 10 move back one month before the key is taken;
        // from day 15 on, the current month's key is used.
        if (now.get(Calendar.DAY_OF_MONTH) < billingDay) {
            now.add(Calendar.MONTH, -1);
        }
        Integer monthKey = monthKey(now);
        if (monthlyAggregates.containsKey(monthKey)) {
            returnValue.addCounters(monthlyAggregates.get(monthKey));
        }
        return returnValue;
    }
    /**
     * Example: YEAR 2001 and MONTH index 4 (Calendar months start at 0) give 101*100+4 = 10104.
     */
    private int monthKey(Calendar cal) {
        return yearOffset(cal) * 100 +
            cal.get(Calendar.MONTH);
    }
    /**
     * Returns the live synchronized list, not a copy, so callers that iterate it must synchronize
     * on it as the loops here do.
     */
    protected List<TrafficSnapshot> getEntries()
    {
        return this.entries;
    }
    /**
     * Changing the uid after entries exist changes which swap and state rules updateEntry applies
     * to later readings.
     */
    public void setUid(int uid)
    {
        this.uid = uid;
    }

    /**
     * Update labels from the PackageManager using the UID
     * @param context
     */
	void updateLabels(Context context)
    {
        // The names are reset to fallback texts first, so a failed lookup leaves those texts or
        // the system name instead of the old names. Any exception is only logged.
        try {
            PackageProvider pm = DeviceInfo.getPackageProvider();
            this.packageName = "Package name unknown";
            this.appName = "[UID=" + this.uid + "] Application name unknown";
            // Known system UIDs get a fixed name from TrafficTypes and have both flags set; the
            // package lookup below can still replace that name.
            if (TrafficTypes.isKnownSystemUid(this.uid)) {
                this.hasPackageName = true;
				this.appName = TrafficTypes.uidName(this.uid);
                this.hasAppLabel = true;
            }
            // A UID can map to several packages. Only the first one is used, for the package name
            // and for the label lookup, and its label overrides any system name set above.
            String[] name = pm.getPackagesForUid(this.uid);
            if (name != null) {
                this.packageName = name[0];
                this.hasPackageName = true;

                PackageInfos.AppData appInfo = pm.getAppInfoEntry(name[0], PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.label != null) {
                    this.appName = appInfo.label.toString();
                    this.hasAppLabel = true;
                }
            }
        } catch (Exception e) {
            Logger.warn("RO.DataTrace", "updateTextData: " + e.toString());
        }
	}
	
	/**
	 * Example: YEAR 2001, MONTH index 4 and DAY_OF_MONTH 9 give 101*10000+4*100+9 = 1010409.
	 * Because month and day never exceed 11 and 31, the keys sort in date order.
	 */
	private int dayKey(Calendar cal){
		return yearOffset(cal) * 10000 +
			cal.get(Calendar.MONTH) * 100 +
			cal.get(Calendar.DAY_OF_MONTH);
	}
	/**
	 * Years before 1900 clamp to 0, so a key is never negative.
	 */
	private int yearOffset(Calendar cal){
		int year = cal.get(Calendar.YEAR);
        return (year < 1900) ? 0 : (year - 1900);// Returns years since 1900
	}

    /**
     * Appends without the merging that updateEntry does. updateEntry treats the last element as
     * the newest snapshot, so appended entries should keep the time order.
     */
    protected void addEntry(TrafficSnapshot entry) {
        if (this.entries != null) {
            this.entries.add(entry);
        }
    }

    /**
     * Feeds one counter reading into the snapshot list and returns stateCode with any bits added
     * here. For UIDs other than 1, rxBytes and txBytes are cumulative readings: the last snapshot
     * keeps the previous reading in its uid and baseTimestamp fields, and the difference becomes
     * the delta. For UID 1 the inputs are used directly as deltas, the marks are 0, and state bits
     * are derived here. A nonzero stateCode closes the current snapshot and starts a new one;
     * otherwise the delta goes into the current snapshot.
     */
    int updateEntry(long timestamp, boolean mobile, long rxBytes, long txBytes, boolean isCleaned, int stateCode, CharSequence pkgName) {
        // The swap happens before the marks are taken, so the stored marks are in swapped order as
        // well.
        if (this.uid == 5 || this.uid == 10 || this.uid == 7 || this.uid == 11) { // RX and TX are swapped for these UIDs
            long swapBytes = txBytes;
            txBytes = rxBytes;
            rxBytes = swapBytes;
        }

        int currentIdx = this.entries.size() - 1;
        long timeDiff;
        long rxMark;
        long txMark;
        try {
            if (currentIdx < 0) {
                // The first reading only sets a baseline. The snapshot is built from the raw
                // values in the same argument positions that later calls use for marks, and no
                // delta is computed.
                this.entries.add(new TrafficSnapshot(timestamp, rxBytes, txBytes, mobile, isCleaned)); // This is the first overall entry
                return stateCode;
            }
            TrafficSnapshot currentEntry = this.entries.get(currentIdx);
            if (this.uid == 1) {
                rxMark = txMark = 0;
            } else {
                // Keep the absolute counters and turn the input into deltas since the last update
                rxMark = rxBytes;
                // Example: a stored rx mark of 1000 and a reading of 1500 give a delta of 500 and
                // a new mark of 1500.
                rxBytes -= currentEntry.uid;
                txMark = txBytes;
                txBytes -= currentEntry.baseTimestamp;
            }
            // Both deltas are zeroed even if only one is negative. The new marks are still stored
            // below, so the next delta starts from the lower reading.
            if (rxBytes < 0 || txBytes < 0){ // Counters went backwards: ignore this delta
                rxBytes = txBytes = 0;
            }
            // State bits for UID 1: 1 means the network type differs from the current snapshot,
            // 0x20 means isCleaned differs from its background flag, and 4 means the reading falls
            // in a different clock hour than the last update. If the hour is unchanged, 2 means
            // the snapshot started more than five minutes ago and 8 means the clock went
            // backwards. 0x10 marks a current snapshot that is screen-on.
            if (this.uid == 1) {
                if (mobile != currentEntry.mobile) {
                    stateCode |= 1;
                }
                if (isCleaned != currentEntry.isBackground()) {
                    stateCode |= 0x20;
                }
                // Hours are counted as whole hours since the epoch. Example: a sessionId of
                // 3,599,999 ms and a timestamp of 3,600,000 ms fall in hours 0 and 1, so bit 4 is
                // set.
                if ((int) (currentEntry.sessionId / (60 * 60 * 1000)) != (int) (timestamp / (60 * 60 * 1000))) {
                    stateCode |= 4;
                } else if (timestamp - currentEntry.timestamp > 300000L) {
                    stateCode |= 2;
                } else if ((timestamp - currentEntry.timestamp) < 0) {
                    stateCode |= 8;
                }
                if (currentEntry != null && currentEntry.isScreenOn()) {
                    stateCode |= 0x10;
                }
            }

            // On a state change, the delta still belongs to the old snapshot when it is not
            // screen-on and bit 0x10 is clear, so that snapshot is extended first and then closed.
            if (stateCode != 0) {
                if (!currentEntry.isScreenOn()) {
                    if ((rxBytes > 0 || txBytes > 0) && (stateCode & 0x10) == 0) {
                        // Time is credited per reading and capped at 300000 ms: a gap of 420000 ms
                        // adds only 300000 to miscCount.
                        timeDiff = timestamp - currentEntry.sessionId;
                        if (timeDiff < 300000L) {
                            currentEntry.miscCount += timeDiff;
                        } else {
                            currentEntry.miscCount += 300000L;
                        }
                        currentEntry.sessionId = timestamp;
                        currentEntry.rxBytes += rxBytes;
                        currentEntry.txBytes += txBytes;
                        currentEntry.uid = rxMark;
                        currentEntry.baseTimestamp = txMark;
                        // bucketCount rises only when the snapshot goes from inactive to active,
                        // so a run of readings with traffic counts once.
                        if (!currentEntry.active) {
                            currentEntry.bucketCount += 1;
                        }
                        currentEntry.active = true;
                    } else if (this.uid == 1) {
                        currentEntry.sessionId = timestamp;
                    }
                }
                // Any state change starts a new entry
                TrafficSnapshot newEntry = new TrafficSnapshot(timestamp, rxMark, txMark, mobile, isCleaned);
                // A snapshot without traffic is replaced in place rather than kept, so idle
                // periods do not pile up empty snapshots; for UID 1 a new snapshot is always
                // appended.
                if (currentEntry.hasTraffic() || this.uid == 1) {
                    this.entries.add(newEntry);
                } else {
                    this.entries.set(currentIdx, newEntry);
                }
                return stateCode;
            }

            // No state change: a snapshot that is not screen-on absorbs the reading.
            if (!currentEntry.isScreenOn()) {
                // While the snapshot has no traffic, its start moves up to the last update time,
                // so its start ends up close to its first traffic.
                if (!currentEntry.hasTraffic() && this.uid != 1) {
                    currentEntry.timestamp = currentEntry.sessionId;
                }
                // A reading without a delta marks the snapshot inactive, which lets the next
                // reading with traffic raise bucketCount.
                if (rxBytes <= 0 && txBytes <= 0) {
                    currentEntry.active = false;
                } else {
                    timeDiff = timestamp - currentEntry.sessionId;
                    if (timeDiff < 300000L) {
                        currentEntry.miscCount += timeDiff;
                    } else {
                        currentEntry.miscCount += 300000L;
                    }
                    if (!currentEntry.active) {
                        currentEntry.bucketCount += 1;
                    }
                    currentEntry.active = true;
                }
                // The end time, byte sums and marks are updated on every reading; the byte
                // additions are zero when there was no delta.
                currentEntry.sessionId = timestamp;
                currentEntry.rxBytes += rxBytes;
                currentEntry.txBytes += txBytes;
                currentEntry.uid = rxMark;
                currentEntry.baseTimestamp = txMark;
                return stateCode;
            }
            // A screen-on snapshot is never extended. Each reading starts a new snapshot, which
            // replaces the current one only when that one has no traffic and the UID is not 1.
            TrafficSnapshot upload = new TrafficSnapshot(timestamp, rxMark, txMark, mobile, isCleaned);
            if (this.uid != 1 && !currentEntry.hasTraffic()) {
                this.entries.set(currentIdx, upload);
            } else {
                this.entries.add(upload);
            }
            return stateCode;
        } catch (Exception e) {
            Logger.error("RO.DataTrace", e, UidTraceEntries.class.getSimpleName() + ".updateEntry: currentIdx=" + currentIdx +
                    ", Entries.size=" + entries.size() + ", UID=" + uid);
        }
        return stateCode;
    }

	UidTraceEntries()
	{
		// Small starting capacities are used. Names start empty and flags false, and uid stays 0
		// until it is set.
		this.entries = Collections.synchronizedList(new ArrayList<TrafficSnapshot>(10));
		this.dailyAggregates = new Hashtable<>(3);
		this.dailyOtherAggregates = new Hashtable<>(3);
		this.monthlyAggregates = new Hashtable<>(2);
		this.appName = "";
		this.packageName = "";
        this.isHidden = false;
        this.hasPackageName = false;
        this.hasAppLabel = false;
        this.isTethered = false;
	}

	UidTraceEntries(int uid)
	{
		this();
		this.uid = uid;
	}
	
	UidTraceEntries(int uid, String name)
	{
		// One name is used as both the package name and the application name.
		this(uid);
        this.appName = name;
        this.packageName = name;
	}

    /**
     * @return The total data usage for the given day, including ALL aggregations.
     */
    app.radio.trace.TrafficCounters getDayTotals(Calendar cal) {
        // Builds the app.radio.trace counter type split by network. From both daily tables, the
        // foreground fields go to mobile and the background fields go to wifi. Live snapshots from
        // the same day are split by their mobile flag, using the raw rxBytes/txBytes fields with
        // no screen-on filter.
        app.radio.trace.TrafficCounters counters = new app.radio.trace.TrafficCounters();
        Integer dailyKey = dayKey(cal);
        if (dailyAggregates.containsKey(dailyKey)) {
            TrafficCounters daily = dailyAggregates.get(dailyKey);
            counters.mobileRx += daily.foregroundRx;
            counters.mobileTx += daily.foregroundTx;
            counters.wifiRx += daily.backgroundRx;
            counters.wifiTx += daily.backgroundTx;
        }
        if (dailyOtherAggregates.containsKey(dailyKey)) {
            TrafficCounters daily = dailyOtherAggregates.get(dailyKey);
            counters.mobileRx += daily.foregroundRx;
            counters.mobileTx += daily.foregroundTx;
            counters.wifiRx += daily.backgroundRx;
            counters.wifiTx += daily.backgroundTx;
        }
        Calendar tmpcal = new GregorianCalendar();
        if (!entries.isEmpty()) {
            synchronized (entries) {
                for (TrafficSnapshot entry : entries) {
                    tmpcal.setTimeInMillis(entry.timestamp);
                    // Only the start day is compared, so a snapshot that runs past midnight is
                    // counted in full on the day it started.
                    boolean arg = dayKey(tmpcal) == dailyKey;
                    if (arg && entry.mobile) {
                        counters.mobileRx += entry.rxBytes;
                        counters.mobileTx += entry.txBytes;
                    } else if (arg) {
                        counters.wifiRx += entry.rxBytes;
                        counters.wifiTx += entry.txBytes;
                    }
                }
            }
        }
        return counters;
    }

    /**
     * Adds the snapshots that lie fully inside [start, end], meaning they start at or after start
     * and were last updated at or before end. Then it adds both daily aggregates for each calendar
     * day from start onward.
     */
    TrafficTotals getRangeSummary(long start, long end) {
        TrafficTotals returnValue = new TrafficTotals(this.uid, isHidden, isTethered);
        Logger.log("RO.Trace", "====================");
        synchronized (entries) {
            for (TrafficSnapshot entry : entries) {
                if (entry.timestamp >= start && entry.sessionId <= end) {
                    returnValue.addSnapshot(entry);
                }
            }
        }

        Calendar cal = new GregorianCalendar();
        while (start <= end) {
            cal.setTimeInMillis(start);
            Integer dailyKey = dayKey(cal);
            if (dailyAggregates.containsKey(dailyKey)) {
                returnValue.addCounters(dailyAggregates.get(dailyKey));
            }
            if (dailyOtherAggregates.containsKey(dailyKey)) {
                returnValue.addCounters(dailyOtherAggregates.get(dailyKey));
            }
            // Adding one calendar day, rather than a fixed number of milliseconds, keeps the same
            // time of day across daylight-saving changes. The loop ends once that instant passes
            // end.
            cal.add(Calendar.DAY_OF_YEAR, 1); // Advance by one calendar day
            start = cal.getTimeInMillis();
        }

        return returnValue;
    }

    /**
     * Update aggregations and remove an entry.
     *
     * @param idx
     * @param billingDay
     */
    private void removeEntry(int idx, int billingDay) {
        // Folds a snapshot into the aggregates and then deletes it. The daily key comes from the
        // snapshot's own time and the monthly key from toBillingCalendar, and the background flag
        // picks the daily table. A snapshot without traffic is deleted without touching any
        // aggregate.
        GregorianCalendar tmpcal = new GregorianCalendar();
        Logger.log("RO.DataTrace", "removeEntry: " + "UID=" + uid + ", idx: " + idx + ", size: " + entries.size()
        );
        if (idx >= 0 && idx < entries.size()) { // Just to make sure.
            try {
                TrafficSnapshot entry = entries.get(idx);
                if (entry.hasTraffic()) {
                    entry.toCalendar(tmpcal);
                    Integer dayKey = dayKey(tmpcal);
                    entry.toBillingCalendar(billingDay, tmpcal);
                    Integer monthKey = monthKey(tmpcal);
                    boolean foreground = !entry.isBackground();
                    TrafficCounters daily;
                    if (foreground && dailyAggregates.containsKey(dayKey)) {
                        daily = dailyAggregates.get(dayKey);
                    } else if (!foreground && dailyOtherAggregates.containsKey(dayKey)) {
                        daily = dailyOtherAggregates.get(dayKey);
                    } else {
                        daily = new TrafficCounters();
                    }
                    TrafficCounters monthly;
                    if (monthlyAggregates.containsKey(monthKey)) {
                        monthly = monthlyAggregates.get(monthKey);
                    } else {
                        monthly = new TrafficCounters();
                    }
                    // Only screen-on snapshots add bytes; the others still create or keep their
                    // day and month keys but add zero.
                    long rxBytes = 0, txBytes = 0;
                    if (entry.isScreenOn()) {
                        rxBytes = entry.getRxBytes();
                        txBytes = entry.getTxBytes();
                    }
                    daily.addTraffic(rxBytes, txBytes, entry.mobile);
                    monthly.addTraffic(rxBytes, txBytes, entry.mobile);
                    // New counter objects exist only in local variables until these puts store
                    // them, so the puts are needed whether or not the key already existed.
                    if (foreground) {
                        dailyAggregates.put(dayKey, daily);
                    } else {
                        dailyOtherAggregates.put(dayKey, daily);
                    }
                    monthlyAggregates.put(monthKey, monthly);
                }
            } catch (Exception e) {
                Logger.error("RO.DataTrace", e, "TraceEntries.removeEntry - aggregate data");
            }
            // The removal has its own try, so an error while aggregating still lets the entry be
            // removed.
            try {
                entries.remove(idx);
            } catch (Exception e) {
                Logger.error("RO.DataTrace", e, "TraceEntries.removeEntry");
            }
        }
    }

    /**
     * Append the uid-data to the StringBuilder (data) output.
     * Writes data to a StringBuilder (data) then calls removeEntry().
     */
    void appendServerData(StringBuilder data, int billingDay, PackageProvider pm) {
        // Encodes and removes every snapshot that is screen-on or started before today's midnight,
        // one calendar day per round, and appends a trace{...} record to data; today's snapshots
        // that are not screen-on stay for a later call. Each round picks the first eligible
        // snapshot, takes its day and walks the hours from 23 down to 0. Because each hour's
        // matches are removed before the next lower hour runs, the window from that hour to the
        // next midnight covers only one hour. Removed snapshots go through removeEntry, which
        // moves their bytes into the aggregates.
        long startTime = System.nanoTime();
        GregorianCalendar currentDate = new GregorianCalendar();
        GregorianCalendar entryCal = new GregorianCalendar();
        int entryCount = 0;
        if (entries != null) {
            entryCount = entries.size();
        }
        int currentYear = currentDate.get(Calendar.YEAR), currentMonth = currentDate.get(Calendar.MONTH),
                currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
        GregorianCalendar keepData = new GregorianCalendar(currentYear, currentMonth, currentDay, 0, 0);// 00:00 today
        // Snapshots that are not screen-on and start at or after this instant are still open and
        // are not sent.
        long cutoffTime = keepData.getTimeInMillis();

        // Eight slots per hour, with index = (mobile ? 2 : 0) + (background ? 0 : 1): 0 is wifi
        // background, 1 wifi other, 2 mobile background, 3 mobile other. Slots 0 to 3 hold byte
        // sums and miscCount; slots 4 to 7 hold the same groups' delta sums and bucket counts.
        long[] rxBytes = new long[8];
        long[] txBytes = new long[8];
        long[] timeCount = new long[8];
        byte[] rxDigits = new byte[8];
        byte[] timeDigits = new byte[8];
        Formatter[] rxFmt = new Formatter[8];
        Formatter[] timeFmt = new Formatter[8];
        byte rxCount, timeCounts;
        // Collects the day's time records, which are written after that day's rxtx block closes.
        StringBuilder uc = new StringBuilder();
        boolean headerWritten = false;

        // Each round removes at least the chosen snapshot's day, so any eligible snapshots left
        // after 100 rounds are handled by the final sweep below.
        for (int safetyCnt = 1; ; safetyCnt++) {
            if (safetyCnt > 100) {// Make sure that there is no accidental endless loop
                Logger.warn("RO.DataTrace", "toServerDataString: forced loop exit");
                break;
            }
            GregorianCalendar dailyKey = null;
            synchronized (entries) {
                for (TrafficSnapshot entry : entries) {
                    entry.toCalendar(entryCal);
                    if (!entry.isScreenOn()) {
                        entry.toCalendar(entryCal);
                        if (entryCal.getTimeInMillis() >= cutoffTime) {
                            continue;
                        }
                    }
                    // The clone keeps the chosen day separate from entryCal, which the hour loop
                    // reuses.
                    dailyKey = (GregorianCalendar) entryCal.clone();
                    break; // Only the first matching entry per round
                }
            }
            if (dailyKey == null)// No entries left to send
            {
                break;
            }
            boolean dayOpened = false;
            int year = dailyKey.get(Calendar.YEAR), month = dailyKey.get(Calendar.MONTH), day = dailyKey.get(Calendar.DAY_OF_MONTH);
            // cutoff starts at that day's midnight and is moved hour by hour, while timeCutoff
            // stays fixed 24 hours later.
            GregorianCalendar cutoff = new GregorianCalendar(year, month, day);
            long timeCutoff = cutoff.getTimeInMillis() + (1000 * 60 * 60 * 24);// 0:00 on next day
            // hour is a byte, so it can reach -1, which ends the loop after hour 0.
            for (byte hour = 23; hour >= 0; hour--) { //for each of the 24 hours, from 23 to 00:
                for (int i = 0; i < 8; i++) {
                    rxBytes[i] = txBytes[i] = 0; //reset RX/TX counters
                    rxDigits[i] = 0;
                }
                for (int i = 0; i < 8; i++) {
                    timeCount[i] = timeDigits[i] = 0;
                }
                cutoff.set(Calendar.HOUR_OF_DAY, hour);//Set the hour
                long timeStart = cutoff.getTimeInMillis();
                if (timeStart < timeCutoff) {
                    synchronized (entries) {
                        // Walking from the end keeps the indices valid while removeEntry deletes
                        // element i. The list's lock is reentrant, so the list calls inside
                        // removeEntry do not block.
                        for (int i = entries.size() - 1; i >= 0; i--) {
                            TrafficSnapshot entry = entries.get(i);
                            entry.toCalendar(entryCal);
                            // An entry is taken when it starts inside this hour-to-midnight window
                            // and is screen-on or started before today's midnight, the same rule
                            // that picked the day.
                            long entryTime = entryCal.getTimeInMillis();
                            //check the day, month, year, and hour
                            if (entryTime >= timeStart
                                    && entryTime < timeCutoff
                                    && (entry.isScreenOn() || entryTime < cutoffTime))
                            {
                                if (entry.mobile) {
                                    if (entry.isBackground()) {
                                        rxBytes[2] += entry.getRxBytes();
                                        txBytes[2] += entry.getTxBytes();
                                        timeCount[2] += entry.miscCount;
                                        timeCount[6] += entry.bucketCount;
                                        rxBytes[6] += entry.getRxDelta();
                                        txBytes[6] += entry.getTxDelta();
                                    } else {
                                        rxBytes[3] += entry.getRxBytes();
                                        txBytes[3] += entry.getTxBytes();
                                        timeCount[3] += entry.miscCount;
                                        timeCount[7] += entry.bucketCount;
                                        rxBytes[7] += entry.getRxDelta();
                                        txBytes[7] += entry.getTxDelta();
                                    }
                                } else {
                                    if (entry.isBackground()) {
                                        rxBytes[0] += entry.getRxBytes();
                                        txBytes[0] += entry.getTxBytes();
                                        timeCount[0] += entry.miscCount;
                                        timeCount[4] += entry.bucketCount;
                                        rxBytes[4] += entry.getRxDelta();
                                        txBytes[4] += entry.getTxDelta();
                                    } else {
                                        rxBytes[1] += entry.getRxBytes();
                                        txBytes[1] += entry.getTxBytes();
                                        timeCount[1] += entry.miscCount;
                                        timeCount[5] += entry.bucketCount;
                                        rxBytes[5] += entry.getRxDelta();
                                        txBytes[5] += entry.getTxDelta();
                                    }
                                }
                                removeEntry(i, billingDay);
                            }
                        }
                        // The counters of non-empty slots are reset before they are counted below.
                        rxCount = timeCounts = 0;
                    }
                    for (int i = 0; i < 8; i++) {
                        if (rxBytes[i] != 0 || txBytes[i] != 0) {
                            rxFmt[i] = new Formatter();
                            // appendHexLength writes the value into the slot's own Formatter. Its
                            // return value is kept for the slot and later written as one hex
                            // digit, and a slot whose result is zero is left out of the output.
                            rxDigits[i] = ByteUtils.appendHexLength(rxFmt[i], rxBytes[i], rxDigits[i]);
                            rxDigits[i] = ByteUtils.appendHexLength(rxFmt[i], txBytes[i], rxDigits[i]);
                            ++rxCount;
                        }
                    }
                    // The time sums in slots 0 to 3 are milliseconds and are sent as whole
                    // seconds, so 299999 ms becomes 299. Slots 4 to 7 hold counts and stay as they
                    // are.
                    timeCount[0] /= 1000;
                    timeCount[1] /= 1000;
                    timeCount[2] /= 1000;
                    timeCount[3] /= 1000;
                    for (int i = 0; i < 8; i++) {
                        if (timeCount[i] != 0) {
                            timeFmt[i] = new Formatter();
                            timeDigits[i] = ByteUtils.appendHexLength(timeFmt[i], timeCount[i], timeDigits[i]);
                            ++timeCounts;
                        }
                    }
                    // An hour without data writes nothing, and the header and day tag appear only
                    // once some hour has data, so a UID with nothing to send adds no text.
                    if (rxCount > 0 || timeCounts > 0) {
                        if (!headerWritten) {
                            // * Add human-readable label
                            data.append("trace{name{").append(appName).append("}");
                            data.append("pck{").append(packageName).append("}");
                            data.append("uid{").append(uid).append("}");
                            // For UIDs above 12, a uidN{} label built from the platform name and
                            // encoded by EventFormatter is added unless it equals packageName; a
                            // missing label is written as the text null.
                            if (uid > 12) {
                                String packageNameForUid = pm.getNameForUid(uid);
                                String labelForUid = TrafficTypes.labelForUid(packageNameForUid, uid);
                                if (labelForUid == null) { // Never allow the UIDN pair to be absent!
                                    labelForUid = "null";
                                }
                                if (!packageName.equals(labelForUid)) {// Only add pairs if names are not redundant
                                    data.append("uidN{").append(EventFormatter.encode(labelForUid)).append("}");
                                }
                            }
                            headerWritten = true;
                        }
                        if (!dayOpened) {
                            // Opens the day's rxtx block. The uc block opens alongside it, and
                            // both close after the hour loop.
                            data.append("day{").append(dayFormat.format(cutoff.getTime())).append("}rxtx{");
                            uc.append("uc{");
                            dayOpened = true;
                        }
                        if (rxCount > 0) {
                            // An hour record holds two hex digits for the hour and two for the
                            // number of slots with data. Each written slot then adds its index as
                            // two hex digits, the appendHexLength result as one digit, and its
                            // formatted text. Example: hour 14 with one slot starts with 0e01.
                            Formatter fmt = new Formatter(data);
                            fmt.format("%02x", hour);
                            fmt.format("%02x", rxCount);
                            for (int i = 0; i < 8; i++) {
                                if (rxDigits[i] != 0) {
                                    fmt.format("%02x", (byte) i);
                                    fmt.format("%01x", rxDigits[i]);
                                    // flush pushes the formatted prefix into data before the slot
                                    // text is appended directly, which keeps the output in order.
                                    fmt.flush();
                                    data.append(rxFmt[i].toString());
                                    rxFmt[i].close();
                                }
                            }
                            fmt.close();
                        }
                        if (timeCounts > 0) {
                            Formatter fmt = new Formatter(uc);
                            fmt.format("%02x", hour);
                            fmt.format("%02x", timeCounts);
                            for (int i = 0; i < 8; i++) {
                                if (timeDigits[i] != 0) {
                                    // The slot index and the appendHexLength result share one
                                    // byte. Example: slot 5 with result 3 gives (5<<2)|3 = 23,
                                    // which is written as 17.
                                    fmt.format("%02x", (byte) ((i << 2) | timeDigits[i]));
                                    fmt.flush();
                                    uc.append(timeFmt[i].toString());
                                    timeFmt[i].close();
                                }
                            }
                            fmt.close();
                        }
                    }
                }
            }
            // The day's rxtx block closes first, then that day's uc block follows, and uc starts
            // fresh for the next day.
            if (dayOpened) {
                data.append("}");
                uc.append("}");
                data.append(uc);
                uc = new StringBuilder();
            }
        }
        // The aggregates are pruned only after every sent snapshot has been folded into them.
        pruneOldAggregates();

        // A final sweep with the same eligibility rule: anything still left, such as snapshots
        // beyond the 100-round limit, is aggregated and removed without being encoded.
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; i--) {// The following checks should never have anything to do.
                TrafficSnapshot entry = entries.get(i);
                if (!entry.isScreenOn()) {
                    entry.toCalendar(entryCal);
                    if (entryCal.getTimeInMillis() >= cutoffTime) {
                        continue;
                    }
                }
                removeEntry(i, billingDay);
                Logger.warn("RO.DataTrace", "This should never occur: clean up entries: delete all entries older than today");
            }
        }
        if (headerWritten) {
            // The footer is written only when a header was written. dl is the elapsed time in
            // milliseconds (2,500,000 ns gives 2), M is the snapshot count at the start, N is the
            // count left, and the last brace closes trace{.
            data.append("dl{").append(((int) ((System.nanoTime() - startTime) / 1e6))).append("}");
            data.append("M{").append(entryCount).append("}");
            data.append("N{").append(entries.size()).append("}");
            data.append("}");
        }
    }

    /**
     * Write the aggregate data and the entries to disk (the database).
     *
     * @param database
     */
    public void persist(Database database) {
        // Writes the UID row, then every aggregate with its period type (1 for non-background
        // daily, 0 for background daily, 2 for monthly, matching the switch in restore), then each
        // snapshot. A snapshot is stored as start and stop readings: stop is the stored mark and
        // start is the mark minus the accumulated bytes. Example: a mark of 1500 with 500 bytes
        // stores 1000 and 1500.
        database.insertUid(uid, packageName, appName, isHidden, hasPackageName, hasAppLabel, isTethered);
        if(dailyAggregates != null){
            Enumeration<Integer> keys = dailyAggregates.keys();
            while (keys.hasMoreElements()){
                Integer key = keys.nextElement();
                persistAggregate(database, 1, key, dailyAggregates.get(key));
            }
        }
        if(dailyOtherAggregates != null){
            Enumeration<Integer> keys = dailyOtherAggregates.keys();
            while (keys.hasMoreElements()){
                Integer key = keys.nextElement();
                persistAggregate(database, 0, key, dailyOtherAggregates.get(key));
            }
        }
        if(monthlyAggregates != null){
            Enumeration<Integer> keys = monthlyAggregates.keys();
            while (keys.hasMoreElements()){
                Integer key = keys.nextElement();
                persistAggregate(database, 2, key, monthlyAggregates.get(key));
            }
        }
        synchronized (entries) {
            for (TrafficSnapshot snapshot : entries) {
                database.entryInsert.bindString(1, Integer.toString(uid));
                database.entryInsert.bindLong(2, snapshot.timestamp);
                database.entryInsert.bindLong(3, snapshot.sessionId);
                database.entryInsert.bindLong(4, snapshot.uid - snapshot.rxBytes);
                database.entryInsert.bindLong(5, snapshot.uid);
                database.entryInsert.bindLong(6, snapshot.baseTimestamp - snapshot.txBytes);
                database.entryInsert.bindLong(7, snapshot.baseTimestamp);
                // The state code, bucket count and active flag are bound as strings; restore reads
                // them back with getInt, getInt and parseBoolean.
                database.entryInsert.bindString(8, Integer.toString(snapshot.getStateCode()));
                database.entryInsert.bindLong(9, snapshot.miscCount);
                database.entryInsert.bindString(10, Integer.toString(snapshot.bucketCount));
                database.entryInsert.bindString(11, Boolean.toString(snapshot.active));
                database.entryInsert.executeInsert();
            }
        }
    }

    /**
     * Write the one aggregation item to disk (the database).
     *
     * @param database
     */
    private void persistAggregate(Database database, int timePeriodType, int timePeriod, TrafficCounters counters) {
        // Binds the uid as text, then the period type and key, then the four counters with
        // foreground before background; restore reads the same counters from cursor columns 4 to
        // 7.
        database.aggregateInsert.bindString(1, Integer.toString(uid));
        database.aggregateInsert.bindLong(2, timePeriodType);
        database.aggregateInsert.bindLong(3, timePeriod);
        database.aggregateInsert.bindLong(4, counters.foregroundRx);
        database.aggregateInsert.bindLong(5, counters.foregroundTx);
        database.aggregateInsert.bindLong(6, counters.backgroundRx);
        database.aggregateInsert.bindLong(7, counters.backgroundTx);
        database.aggregateInsert.executeInsert();
    }

    /**
     * Restore the aggregations and entries from disk (the database).
     *
     * @param database
     */
    int restore(Database database, int version) {
        // readUid receives this and returns the UID whose snapshots and aggregates are then
        // loaded. Each query has its own try, so a failure in one is only logged and the other
        // still loads.
        uid = database.readUid(this, version);
        String[] idList = new String[]{
                Integer.valueOf(uid).toString()
        };
        final String[] etProjection = {
                "start",
                "stop",
                "startrxbytes",
                "stoprxbytes",
                "starttxbytes",
                "stoptxbytes",
                "type",
                "usagetime",
                "transfercounter",
                "lasttransfer"
        };

        try {
            final String where = "uid = ?";
            // The snapshot columns are requested by name, so cursor index i holds etProjection[i].
            Cursor cur = database.query("TraceEntries", etProjection, where, idList, null, null, null, null);
            if (cur.moveToFirst()) {
                do {
                    long start = cur.getLong(0);
                    long stop = cur.getLong(1);
                    long startrxbytes = cur.getLong(2);
                    long stoprxbytes = cur.getLong(3);
                    long starttxbytes = cur.getLong(4);
                    long stoptxbytes = cur.getLong(5);
                    int entrytype = cur.getInt(6);
                    long miscCount = cur.getLong(7);
                    int bucketCount = cur.getInt(8);
                    boolean active = Boolean.parseBoolean(cur.getString(9));
                    // Reverses persist: the byte count is stop minus start and the mark is the
                    // stop reading. Example: start 1000 and stop 1500 give 500 bytes and a mark of
                    // 1500.
                    TrafficSnapshot snapshot = new TrafficSnapshot(start, stop,
                            (stoprxbytes - startrxbytes), stoprxbytes,
                            (stoptxbytes - starttxbytes), stoptxbytes,
                            entrytype, miscCount, bucketCount, active);
                    this.entries.add(snapshot);
                } while (cur.moveToNext());
            }
            cur.close();

        } catch (Exception e) {
            Logger.error("RO.DataTrace", e, "TraceEntries.deserialize failed on UID " + uid);
        }

        try {
            final String where = "uid = ?";
            // With a null projection the columns are read by position, so this depends on the
            // table's column order: 2 is the type, 3 the key, and 4 to 7 the counters.
            Cursor cur = database.query("TraceAggregations", null, where, idList, null, null, null, null);
            if (cur.moveToFirst()) {
                do {
                    int timePeriodType = (int) cur.getLong(2);
                    Integer timePeriod = (int) cur.getLong(3);
                    long foregroundRx = cur.getLong(4);
                    long foregroundTx = cur.getLong(5);
                    long backgroundRx = cur.getLong(6);
                    long backgroundTx = cur.getLong(7);
                    TrafficCounters counter = new TrafficCounters(
                            foregroundRx, foregroundTx, backgroundRx, backgroundTx
                    );
                    // Type 3 rows are logged and skipped, and unknown types only produce a
                    // warning.
                    switch (timePeriodType){
                        case 1:
                            dailyAggregates.put(timePeriod, counter);
                            break;
                        case 0:
                            dailyOtherAggregates.put(timePeriod, counter);
                            break;
                        case 2:
                            monthlyAggregates.put(timePeriod, counter);
                            break;
                        case 3:
                            Logger.log("RO.DataTrace", "drop per-year aggregates");
                            break;
                        default:
                            Logger.warn("RO.DataTrace", "deserialize, invalid TIME_PERIOD_TYPE: " + timePeriodType);
                    }
                } while (cur.moveToNext());
            }
            cur.close();

        } catch (Exception e) {
            Logger.error("RO.DataTrace", e, "TraceEntries.deserialize of data aggreations failed on UID " + uid);
        }

        return (uid);
    }
}
