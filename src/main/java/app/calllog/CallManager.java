/*
 * Tracks phone call state changes and builds one CallSession per call, with a pre-call, in-call
 * and post-call segment that hold cell samples, mobile byte counters, device reports and RIL
 * timestamps. onCallStateChanged drives the phases: IDLE to RINGING opens a precall segment, a
 * move to OFFHOOK opens an incall segment, and a move to IDLE opens a postcall segment, parks the
 * session in postCallTickets keyed by elapsed realtime, and starts a fresh current session. Cell,
 * idle-mode, signal and subscription callbacks append data to the current session and to every
 * parked postcall session. expirePostCallTickets runs from scheduled tasks and from most
 * callbacks: it finalizes a parked session after 1 s against the call log and RIL trace and queues
 * it in pendingTickets, then closes and drops it after 60 s. drainPendingTickets hands the queued
 * sessions out, and ticketLock guards the parked map, the queue and finalizedKeys.
 */
package app.calllog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.autotest.AutoTestManager;
import app.autotest.CallEvent;
import app.autotest.CallGenerator;
import app.autotest.CallTicket;
import app.cell.CellLocationInfo;
import app.telephony.cell.CdmaCell;
import app.telephony.cell.GsmCell;
import app.telephony.cell.LteCell;
import app.telephony.cell.WcdmaCell;
import app.concurrent.Cancelable;
import app.concurrent.Executors2;
import app.core.CoreConfig;
import app.core.CoreMediator;
import app.core.InfoProvider;
import app.core.RoMonitor;
import app.calltracker.ril.CellIdKey;
import app.calltracker.ril.RilLogTrace;
import app.encoding.MessageEncoder;
import app.event.monitor.AudioModeListener;
import app.event.monitor.VolteStateListener;
import app.event.monitor.CallStateListener;
import app.event.monitor.CellInfoListener;
import app.event.monitor.TelephonyObservers;
import app.flags.FeatureFlags;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;
import app.prefs.AppPrefs;
import app.radio.trace.CellInfoTracker;
import app.signal.CellSignalInfo;
import app.traffic.LocationTraffic;
import app.wifi.WifiCollector;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class CallManager implements InfoProvider, VolteStateListener, CallStateListener, AudioModeListener,
        CellInfoListener
{
    /**
     * Source of the initial subscription id read in the constructor, and of the location data that
     * buildCallRecords falls back to when the cell scanner reports no cells.
     */
    private final TelephonyProvider subscription;

    /**
     * Held while the parked map, the pending queue and finalizedKeys change in
     * expirePostCallTickets, drainPendingTickets, loadMissedCalls and applyCellIdentity, and while
     * a session is parked.
     */
    private final Object ticketLock = new Object(); // A lock for the call history

    /**
     * Supplies the Place given to each new CallSession created in onCallStateChanged.
     */
    private LocationTraffic callStateSource = null;

    /**
     * Stored in every new segment as its start "signal" value and written again as the end value
     * by closeTicket; onSubscriptionChanged replaces it.
     */
    private int subscriptionId = 0;

    /**
     * Guards the latest signal info
     */
    private final Object signalLock = new Object();

    /**
     * Latest value from onDisplayStateOn. It is used for fallback cell samples and incall signal
     * traces, and stays null until the first callback arrives.
     */
    private CellSignalInfo signalInfo = null;

    /**
     * Guards the creation of cell records
     */
    private final Object eventLock = new Object();

    /**
     * The session of the call in progress. After a call ends it is replaced by an empty session,
     * so callbacks never write into a parked session through this field.
     */
    private CallSession currentTicket = new CallSession(LocationTraffic.Place.SPENT_OUT);

    /**
     * Keys are Clock.elapsedRealtime() at the moment the call went idle. expirePostCallTickets
     * measures each session's age from its key, so a key must stay in that clock base.
     */
    private TreeMap<Long, CallSession> postCallTickets = new TreeMap<>(); // The last tickets that haven't been fully filled

    /**
     * Filled by expirePostCallTickets and loadMissedCalls, and emptied in one step by
     * drainPendingTickets.
     */
    private List<CallSession> pendingTickets = new ArrayList<>();  // Tickets that are fully filled and are ready to be exported

    /**
     * expirePostCallTickets runs many times while a session is between 1 s and 60 s old; this set
     * stops it from finalizing and queuing the same session twice. A key is removed together with
     * its session.
     */
    private final Set<Long> finalizedKeys = new HashSet<>(); // Postcall keys whose tickets were already finalized

    /**
     * Gives finalizeTicket the RIL entries in a call's time window and a raw log dump.
     */
    private final RilLogTrace rilLogTrace;

    /**
     * Together with lastCallTime, restored from AppPrefs at start; finalizeTicket hands both to
     * updateRedialState before overwriting them with the finished call's values.
     */
    private String lastMsisdn = null;
    private long lastCallTime = -1L;
    /**
     * Passed to sendRedialEvent as the previous call's value, then replaced by the finished
     * session's getCellCount() and persisted.
     */
    private int lastCallDuration = 0;
    /**
     * Previous TelephonyManager call state; onCallStateChanged acts only on specific (previous,
     * new) pairs.
     */
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Handle of the next step in the delayed cell refresh chain. It is cancelled before being
     * replaced, so only one chain runs at a time.
     */
    private Cancelable pendingTask;
    /**
     * Call log reader used to find the log entry matching a finished call and to detect missed
     * calls at start.
     */
    private final CallLogTracker missedCallLog;

    /**
     * Notified through onScreenOnCheck when sessions are queued for export.
     */
    private final RoMonitor callLogListener;
    /**
     * Provides the device report and Wi-Fi state captured at segment start and end.
     */
    private final WifiCollector deviceInfo;

    private final String versionTag;

    /**
     * Restores the redial state from preferences and subscribes to cell, VoLTE and call state
     * callbacks. The audio mode listener is added only later, by startTicket. The first call log
     * load and RIL refresh run on the computation executor, not on the caller's thread.
     */
    public CallManager(Context context,
            TelephonyProvider subscription,
            RoMonitor cl,
            WifiCollector deviceInfo,
            LocationTraffic callStateSource)
    {
        this.subscription = subscription;
        this.subscriptionId = this.subscription.getServiceState().getStateOr(0);
        this.callLogListener = cl;
        this.deviceInfo = deviceInfo;
        this.callStateSource = callStateSource;

        lastCallTime = AppPrefs.getLastNrHashTimestamp();
        Logger.log(
                "RO.CALLMANAGER",
                "Last Call ended : " + DateFormatter.formatDate(
                        lastCallTime));

        lastMsisdn = AppPrefs.getLastNrHash();
        Logger.log(
                "RO.CALLMANAGER",
                "Last MSISDN restored from LocalPreferences: "
                        + (lastMsisdn == null ? "NULL" : lastMsisdn));

        lastCallDuration = AppPrefs.getDurationLastCall();
        Logger.log(
                "RO.CALLMANAGER",
                "Last Call duration: "
                        + lastCallDuration);

        versionTag = "v{12}";

        TelephonyObservers observers = CoreMediator.getInstance().getRequestCache();
        observers.addListener((CellInfoListener) this);
        observers.addListener((VolteStateListener) this);
        observers.addListener((CallStateListener) this);

        this.rilLogTrace = new RilLogTrace();
        this.missedCallLog = new CallLogTracker();

        // The call log is read here, before any call ends; finalizeTicket later reloads it to
        // match entries.
        Executors2.getComputationExecutor().schedule(new Runnable() {
            @Override public void run() {
                loadMissedCalls();
                rilLogTrace.refreshState();
            }
        });
    }

    /**
     * Switches cell tracking to the flag-configured mode for the new state: incall mode for
     * OFFHOOK and RINGING, postcall mode for IDLE. Any other value leaves tracking unchanged.
     * Exceptions are logged so that a failure here cannot escape onCallStateChanged.
     */
    private void scheduleUpdate(int callState)
    {
        try
        {
            FeatureFlags flags = CoreMediator.getFeatureFlags();
            switch (callState)
            {
                // Call active or ringing: use the incall location mode
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (flags.hasIncallLocationMode()) {
                        CoreMediator.getInstance().startCellTracking(flags.getIncallLocationMode());
                    }

                    break;

                // Call ended: use the postcall location mode
                case TelephonyManager.CALL_STATE_IDLE:
                    if (flags.hasPostcallLocationMode()) {
                        CoreMediator.getInstance().startCellTracking(flags.getPostcallLocationMode());
                    }
                    break;
            }
        }catch(Exception ex)
        {
            CoreMediator.logException( ex);
        }
    }

    /**
     * Treats a log holding more than one entry as missed calls: it builds a session from the whole
     * entry map with the newest entry as its record, queues it, and notifies the listener. A log
     * with zero or one entry queues nothing.
     */
    private void loadMissedCalls()
    {
        Logger.log("RO.CALLMANAGER.V4", "INITITAL_CALL_LOG_UPDATE");
        missedCallLog.loadCallLog(true);
        final TreeMap<Long, CallLogEntry> entries = missedCallLog.getEntries();
        if (entries != null && entries.size() > 1) {
            // In the TreeMap the last entry has the highest key, i.e. the newest one if keys are
            // times.
            CallLogEntry ele = entries.lastEntry().getValue();
            Logger.log("RO.CALLMANAGER.V4", "There are missed calls!!!");
            CallSession ticket = new CallSession(LocationTraffic.Place.SPENT_OUT);
            ticket.setCellRecordMap(entries);
            ticket.setCellRecord(ele);
            synchronized (ticketLock) {
                if (pendingTickets != null) {
                    pendingTickets.add(ticket);
                }
            }
            this.callLogListener.onScreenOnCheck();
        } else {
            Logger.log("RO.CALLMANAGER.V4", "There are no missed calls.");
        }
    }

    private void cancelPendingTask()
    {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
    }

    /**
     * Adds the current time to the RIL timestamps of every postcall ticket
     */
    private void updatePostCallTimes()
    {
        for (Long key : postCallTickets.keySet()) {
            final CallSession ticket = postCallTickets.get(key);
            if (ticket != null && ticket.getPhase() == CallPhase.POSTCALL) {
                final long tsActual = ticket.toAbsoluteTime(Clock.elapsedRealtime());
                if (ticket.getPostCall() != null) {
                    ticket.getPostCall().addRilTimestamp(tsActual);
                }
            }
        }
    }

    /**
     * Gets cellinfo list from telephonyscanner
     */
    private List<app.cell.CellRecord> fetchCellInfoList() {
        // Returns the mobile tracker's cells, or an empty list when the core or the tracker is
        // missing.
        List<app.cell.CellRecord> result = new ArrayList<>();
        RoMonitor crm = CoreMediator.getCore();
        if (crm != null)
        {
            CellInfoTracker tracker = crm.getMobileTracker();
            if (tracker != null)
            {
                result = tracker.getCells();
            }
        }
        return result;
    }

    /**
     * Creates a list of CellRecords from the current cell scanner cell statistics or,
     * if unusable, from the telephony manager cell state.
     */
    private List<CellSample> buildCallRecords()
    {
        // Get actual system time and network status
        final long tsActual = currentTicket.toAbsoluteTime(Clock.elapsedRealtime());
        final boolean roaming = NetworkHelper.isCurrentlyRoaming();

        List<CellSample> records = new ArrayList<>();
        List<app.cell.CellRecord> cellInfo = fetchCellInfoList();
        if (cellInfo != null && !cellInfo.isEmpty()) {
            for (app.cell.CellRecord ele : cellInfo) {
                records.add(new CellSample(tsActual, roaming, ele.getLocation(), ele.getSignalStrength()));
            }
            return records;
        } else if (subscription != null) {
            CellLocationInfo cli = CoreMediator.getLocationData(subscription);
            records.add(new CellSample(tsActual, roaming, cli, signalInfo));
        }

        return records;
    }

    /**
     * Returns the collected tickets and clears the shared ticket store
     */
    public CallSession[] drainPendingTickets()
    {
        CallSession[] result = new CallSession[0];
        synchronized (ticketLock) {
            if (pendingTickets != null) {
                result = new CallSession[pendingTickets.size()];
                result = pendingTickets.toArray(result);
                pendingTickets.clear();
            }
        }

        return result;
    }


    /**
     * Clears tracking state on RIL calls
     */
    public void clearTicketStore()
    {
        rilLogTrace.refreshState();
    }

    @Override
    public String getAppVersion()
    {
        return versionTag;
    }

    @Override
    public String getAppName()
    {
        return "CaTv2";
    }

    @Override
    public InfoProvider.TextSink getReportWriter()
    {
        return null;
    }

    /**
     * Phase of a session. The integer given to each constant is not stored by the constructor.
     */
    enum CallPhase
    {
        UNKNOWN(-1),
        PRECALL(0),
        INCALL(1),
        POSTCALL(2),
        CLOSED(3);

        CallPhase(int value)
        {
        }
    }

    /**
     * Declared in the order of the TelephonyManager constants IDLE=0, RINGING=1, OFFHOOK=2, so
     * notifyCallState can index values() by the raw state.
     */
    enum CallStateType
    {
        CALL_STATE_IDLE,
        CALL_STATE_RINGING,
        CALL_STATE_OFFHOOK
    }

    /**
     * Schedules a cell info refresh after the given delay
     */
    private void scheduleDelayedCheck(final long timeFrame)
    {
        cancelPendingTask();
        pendingTask = Executors2.getComputationExecutor().scheduleDelayed(new Runnable() {
            @Override public void run() {
                rescheduleCellUpdate(timeFrame);
            }
        }, timeFrame, TimeUnit.MILLISECONDS);
    }

    @SuppressLint("NewApi")
    private void rescheduleCellUpdate(long interval)
    {
        // getAllCellInfo needs API 18; older devices build a single cell from the legacy cell
        // location.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.updateCellInfo(DeviceInfo.getTelephonyProvider().getAllCellInfo());
        } else {
            // Fallback for API levels below 18
            app.telephony.cell.BaseCell cellRecord = app.telephony.cell.BaseCell.fromLocation(DeviceInfo.getTelephonyProvider().getCellLocation().getCellLocation());
            this.applyCellIdentity(cellRecord);
        }

        // Double the interval
        interval *= 2L;
        scheduleDelayedCheck(Math.min(interval, 3000L));
    }

    /**
     * Records the new subscription id, appends (time, id) to the state trace of each parked
     * session still in POSTCALL, then runs the expiry check. Exceptions are logged, not thrown.
     */
    public void onSubscriptionChanged(int subscription)
    {
        try {
            this.subscriptionId = subscription;

            for (Long key : this.postCallTickets.keySet())
            {
                CallSession ticket = this.postCallTickets.get(key);

                if (ticket.getPhase() == CallPhase.POSTCALL)
                {
                    // Get actual system time and network status
                    long tsActual = ticket.toAbsoluteTime(Clock.elapsedRealtime());
                    ticket.getPostCall().getStateTrace().add(tsActual, subscription);
                }
            }

            this.expirePostCallTickets();

        } catch (Exception ex) {
            CoreMediator.logException( ex);
        }
    }

    /**
     * Clearing finalizedKeys with the map keeps stale keys from blocking finalization of a later
     * session parked at the same elapsed time.
     */
    public void clearPostCallTickets()
    {
        if (this.postCallTickets != null) {
            postCallTickets.clear();
            finalizedKeys.clear();
        }
    }

    /**
     * Called only from onCallStateChanged with OFFHOOK or IDLE, which index CallStateType values 2
     * and 0. It logs a CALL_STATE_CHANGED event, tied to the last generated test call, when a
     * sleep tracker exists.
     */
    private void notifyCallState(int state)
    {
        CallStateType callState = CallStateType.values()[state];
        RoMonitor monitor = CoreMediator.getCore();
        if (monitor != null && monitor.getSleepTracker() != null)
        {
            CallTicket call = CallGenerator.getLastCall();
            monitor.getSleepTracker().logEvent(new CallEvent(CallEvent.EventType.CALL_STATE_CHANGED,
                    Clock.now(), callState.toString(), call));
        }
    }

    /**
     * Age is |now − key| in elapsed ms. Example: a session parked at key 500000 and checked at
     * 501200 is 1200 ms old, so it is finalized and queued; checked at 560000 it is 60000 ms old,
     * so it is closed, logged and removed. A session first seen when already 60 s old passes
     * through both branches in one run.
     */
    public void expirePostCallTickets()
    {
        if (this.postCallTickets == null) {
            Logger.log("RO.CALLMANAGER.V2", "mPostCallTickets is null");
            return;
        }

        synchronized (this.ticketLock)
        {
            // Keys are collected and removed after the loop, because removing from the map while
            // iterating its keySet would throw ConcurrentModificationException.
            List<Long> toRemove = new ArrayList<>();
            long current = Clock.elapsedRealtime();

            for (Long key : this.postCallTickets.keySet())
            {
                if (key == null) {
                    continue;
                }

                long tempDuration = Math.abs(current - key);
                if (tempDuration >= 1000L)
                {
                    CallSession ticket = this.postCallTickets.get(key);
                    if (ticket == null) {
                        continue;
                    }
                    /*
                     * If there is no call log entry and no RIL record, the ticket
                     * is finalized here, once (a ticket already queued is not queued again).
                     */
                    CallLogEntry cle = ticket.getCellRecord();

                    // A session is finalized only if nothing has filled its call log entry or
                    // redial record yet, it is not already queued or finalized, and its absolute
                    // start time is known.
                    if (cle == null && (
                            ticket.getRedialRecord() == null)
                            && !pendingTickets.contains(ticket)
                            && !finalizedKeys.contains(key)
                            && ticket.getAbsoluteTime() != -1)
                    {
                        Logger.log("RO.CALLMANAGER.V2", "CallLog and RilLog duration: " + ( tempDuration / 1000 ) + " s");
                        long absoluteTime = ticket.getAbsoluteTime();
                        if (absoluteTime == -1)
                        {
                            continue;
                        }
                        long endTime = ticket.getEndTime();
                        // Absolute time of the moment the call went idle; finalizeTicket uses it
                        // as the end of the RIL window and as the call log entry's end time.
                        long current2 = ticket.toAbsoluteTime(key);
                        finalizeTicket(ticket, absoluteTime, current2, endTime);
                        // Marks the key before queuing, so later runs in the 1 to 60 s window skip
                        // this session.
                        finalizedKeys.add(key);

                        if (pendingTickets != null)
                        {
                            pendingTickets.add(ticket);
                        }

                        Logger.log("RO.CALLMANAGER.V3", "triggerToSaveCallTickets() --- tempDuration >= TIME_FOR_CALLLOG_AND_RILLOG && cle == null");
                        CoreConfig config = CoreMediator.getAppSettings();
                        // Only TmPlus configurations trigger an immediate screen-on check after
                        // queuing.
                        if (config != null && config.isTmPlus())
                        {
                            if (this.callLogListener != null)
                            {
                                this.callLogListener.onScreenOnCheck();
                            }
                        }
                        this.logTicketAt(current2, ticket);
                    }
                }

                if (tempDuration >= 60000L)
                {
                    Logger.log("RO.CALLMANAGER.V2", "Postcall duration: " + ( tempDuration / 1000 ) + " s");
                    CallSession ticket = this.postCallTickets.get(key);

                    if (ticket != null)
                    {
                        Logger.log("RO.CALLMANAGER.V2",
                                "Save this call ticket with postcall start timestamp: "
                                        + DateFormatter.formatDate(
                                        ticket.toAbsoluteTime(key)));
                        // Closing first sets the end timestamp, counters and device report that
                        // logTicket then writes. Cancelling stops the refresh chain started for
                        // this call.
                        this.closeTicket(ticket);
                        this.cancelPendingTask();
                        this.logTicket(ticket);

                        toRemove.add(key);
                    } // if
                } // if
            } // for

            for (Long r : toRemove)
            {
                if (this.postCallTickets.containsKey(r))
                {
                    Logger.log("RO.CALLMANAGER.V2", "Remove call ticket timestamp: " + DateFormatter.formatDate(r));
                    this.postCallTickets.remove(r);
                    finalizedKeys.remove(r);
                }
            }
        }
    }

    /**
     * Sets the mrab flag on the open segment of the current session and on the postcall segment of
     * each parked session, then runs the expiry check so sessions old enough are finalized or
     * closed right away.
     */
    public void finishTicketSession() {
        try {
            // Flag the open segment of the current ticket as interrupted
            if (this.currentTicket != null) {
                if (this.currentTicket.getPhase() == CallPhase.PRECALL && this.currentTicket.getPreCall() != null) {
                    this.currentTicket.getPreCall().setMrab(true);
                }
                if (this.currentTicket.getPhase() == CallPhase.INCALL && this.currentTicket.getInCall() != null) {
                    this.currentTicket.getInCall().setMrab(true);
                }
            }

            // Flag all post calls as interrupted
            if (this.postCallTickets != null) {
                for (Long key : this.postCallTickets.keySet()) {
                    CallSession ticket = this.postCallTickets.get(key);
                    if (ticket.getPhase() == CallPhase.POSTCALL && ticket.getPostCall() != null) {
                        ticket.getPostCall().setMrab(true);
                    }
                }
            }

            this.expirePostCallTickets();

        } catch (Exception ex) {
            CoreMediator.logException( ex);
        }
    }

    /**
     * Writes the session report, with the RIL trace state, as a tag under getAppName() when calls
     * are enabled in the feature flags.
     */
    private void logTicket(CallSession ticket)
    {
        FeatureFlags flags = CoreMediator.getFeatureFlags();
        if (flags.getCallsEnabled())
        {
            StringBuilder b = new StringBuilder();
            ticket.appendReport(b, rilLogTrace.getState());
            CoreMediator.getInstance().setTag(getAppName(), b.toString());
        }
    }

    /**
     * Requires a non-null postcall segment; onCallStateChanged gives every session one before
     * parking it. Sets the end time, mobile byte counters, device report and subscription id, then
     * marks the session CLOSED.
     */
    private void closeTicket(CallSession ticket)
    {
        long tsActual = ticket.toAbsoluteTime(Clock.elapsedRealtime());
        ticket.getPostCall().setEndTimestamp(tsActual);
        ticket.getPostCall().setEndRxBytes(TrafficStats.getMobileRxBytes());
        ticket.getPostCall().setEndTxBytes(TrafficStats.getMobileTxBytes());
        ticket.getPostCall().setEndInfo(deviceInfo.buildReport());
        ticket.getPostCall().setEndSignal(this.subscriptionId);
        ticket.setPhase(CallPhase.CLOSED);
    }

    /**
     * Converts each element to a typed cell and applies it. An element of an unlisted type
     * reapplies the identity from the previous element, or an empty BaseCell if it comes first, so
     * each element leads to exactly one applyCellIdentity call.
     */
    private void updateCellInfo(List<CellInfo> list)
    {
        app.telephony.cell.BaseCell cellIdentity = new app.telephony.cell.BaseCell();
        for (CellInfo cell : list)
        {
            if (cell instanceof CellInfoGsm) {
                cellIdentity = new GsmCell(((CellInfoGsm) cell).getCellIdentity());
            } else if (cell instanceof CellInfoWcdma) {
                cellIdentity = new WcdmaCell(((CellInfoWcdma) cell).getCellIdentity());
            } else if (cell instanceof CellInfoLte) {
                cellIdentity = new LteCell(((CellInfoLte) cell).getCellIdentity());
            } else if (cell instanceof CellInfoCdma) {
                cellIdentity = new CdmaCell(((CellInfoCdma) cell).getCellIdentity());
            }

            this.applyCellIdentity(cellIdentity);
        }
    }

    /**
     * Adds the cell to the current ticket and to all postcall tickets
     */
    private void applyCellIdentity(app.telephony.cell.BaseCell cellIdentity)
    {
        /*
         * current ticket
         */
        if (this.currentTicket != null) {
            this.currentTicket.addCell(cellIdentity);
        }

        /*
         * postcall ticket(s)
         */
        if (this.postCallTickets != null) {
            synchronized (this.ticketLock) {
                for (CallSession call : this.postCallTickets.values()) {
                    call.addCell(cellIdentity);
                }
            }
        }
    }

    /**
     * Reloads the call log and matches the entry inside [absoluteTime, endTime], whose end time is
     * then set to the idle moment. It attaches the entry and the entry map, a Base64 RIL dump, and
     * the RIL entries between start and the idle moment. After that it updates the redial state
     * and reports RIL timings.
     */
    private void finalizeTicket(CallSession ticket, long absoluteTime, long current, long endTime)
    {
        missedCallLog.loadCallLog(true);
        CallLogEntry logEntry = missedCallLog.findEntryForCall(absoluteTime, endTime);
        if (logEntry != null)
        {
            logEntry.setEndTime(current);
        }
        ticket.setCellRecord(logEntry);
        ticket.setCellRecordMap(missedCallLog.getEntries());

        String dump = rilLogTrace.fetchLogData();
        if (dump != null)
        {
            // getBytes() uses the platform default charset before Base64 encoding without line
            // wraps.
            byte[] dumpBytes = dump.getBytes();
            String enc = Base64.encodeToString(dumpBytes, Base64.NO_WRAP);
            ticket.setDebugDump(enc);
        }

        CellIdKey reEntry = rilLogTrace.getEntriesBetween(absoluteTime, current);
        ticket.setRedialRecord(reEntry);

        // Must run before the two assignments below, since it compares this call with the previous
        // one's stored number hash and end time.
        ticket.updateRedialState(this.lastMsisdn, this.lastCallTime);

        this.lastMsisdn = ticket.getMsisdn();
        this.lastCallTime = ticket.getEndTime();
        // Receives the previous call's stored value before lastCallDuration is replaced on the
        // next line.
        this.sendRedialEvent(this.lastCallDuration, ticket.getRedialSeconds());
        this.lastCallDuration = ticket.getCellCount();
        AppPrefs.setDurationLastCall(lastCallDuration);
        Logger.log(
                "RO.CALLMANAGER",
                "mLastMSISDN = "
                        + this.lastMsisdn);
        Logger.log(
                "RO.CALLMANAGER",
                "mTsLastCall = "
                        + this.lastCallTime);

        missedCallLog.logEntries("RO.CALLMANAGER");
        rilLogTrace.dumpEntries();

        sendRilTimings(reEntry);
    }

    /**
     * Registered by startTicket for precall and incall. Once the audio mode reports MODE_IN_CALL
     * while the session is INCALL it unregisters itself; any other mode is only logged.
     */
    @Override public void onAudioModeChanged(int mode)
    {
        // Unregister listener once the audio mode reports an active call
        if (mode == AudioManager.MODE_IN_CALL && currentTicket != null && currentTicket.getPhase() == CallPhase.INCALL)
        {
            Logger.log("RO.CALLMANAGER", "Unregister AudioManagerModeChangedListener from CallManager");
            CoreMediator.getInstance().getRequestCache().removeListener((AudioModeListener) this);
        }

        Logger.log("RO.CALLMANAGER",
                 "AudioManagerMode has changed to " + mode);
    }

    @Override
    public void onVolteStateChanged(long timestamp, String volteState)
    {
        // A null state is ignored.
        if (this.currentTicket != null && volteState != null)
        {
            // Stored with the event's own timestamp, not the session clock.
            this.currentTicket.putTimedEntry(timestamp, volteState);
        }
    }

    /**
     * Acts on five (previous, new) state pairs: IDLE→OFFHOOK (dialed), RINGING→OFFHOOK (answered),
     * IDLE→RINGING (incoming), OFFHOOK→RINGING (waiting call), and OFFHOOK or RINGING→IDLE (ended
     * or missed). Any other pair leaves lastCallState unchanged and only adjusts cell tracking.
     */
    @Override
    public void onCallStateChanged(int state, String number)
    {
        try
        {
            LocationTraffic.Place place = callStateSource.getPlace();

            Logger.log(
                    "RO.CALLMANAGER",
                    "Hello from CallManager - onCallStateChanged()");
            Logger.log(
                    "RO.CALLMANAGER",
                    "State: " + state);

            // Only in this branch is the number replaced by the hex of a hash of its last six
            // characters. Example: an 11-character number is cut from index 5; a number of six
            // characters or fewer is hashed whole.
            if (this.currentTicket.getPhase() == CallPhase.UNKNOWN)
            {
                this.currentTicket = new CallSession(place);

                // Hash the last six digits of the number
                if (number != null && number.length() > 0)
                {
                    String last6 = number.substring(Math.max(0, number.length() - 6));
                    long hash = MessageEncoder.hashToLong(last6);
                    number = Long.toHexString(hash);
                }
            }

            if ((this.lastCallState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_OFFHOOK) ||
                    (this.lastCallState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_OFFHOOK))
            {
                notifyCallState(state);
                if (this.lastCallState == TelephonyManager.CALL_STATE_IDLE)
                {
                    // outgoing call
                    Logger.log(
                            "RO.CALLMANAGER",
                            "Callstate: outgoing call Number");
                    // Only a dialed call stamps parked sessions here; an answered call already did
                    // so in the IDLE→RINGING branch.
                    this.updatePostCallTimes();
                } else
                {
                    // incoming call accepted
                    Logger.log(
                            "RO.CALLMANAGER",
                            "Callstate: incoming call accepted");
                }
                this.lastCallState = state;

                // One incall segment per session, even if OFFHOOK is reported again after a
                // waiting call.
                if (this.currentTicket.getInCall() == null)
                {
                    this.startTicket(CallPhase.INCALL, number);
                }
            } else if (this.lastCallState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_RINGING)
            {
                Logger.log(
                        "RO.CALLMANAGER",
                        "Callstate: incoming call");
                this.lastCallState = state;

                // One precall segment per session; an outgoing call goes straight to INCALL with
                // no precall segment.
                if (this.currentTicket.getPreCall() == null)
                {
                    this.startTicket(CallPhase.PRECALL, number);
                }

                this.updatePostCallTimes();
            } else if (this.lastCallState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_RINGING)
            {
                Logger.log(
                        "RO.CALLMANAGER",
                        "Callstate: incoming call -> conference");
                this.lastCallState = state;

                long tsActual = this.currentTicket.toAbsoluteTime(Clock.elapsedRealtime());

                // A waiting call during an active call is recorded as a RIL timestamp on the
                // incall segment, not as a new session.
                if (this.currentTicket.getPhase() == CallPhase.INCALL)
                {
                    this.currentTicket.getInCall().addRilTimestamp(tsActual);
                }

                this.updatePostCallTimes();
            } else if ((this.lastCallState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_IDLE) ||
                    (this.lastCallState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_IDLE))
            {
                notifyCallState(state);
                if (this.lastCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                {
                    Logger.log(
                            "RO.CALLMANAGER",
                            "Callstate: call ended");
                } else if (this.lastCallState == TelephonyManager.CALL_STATE_RINGING)
                {
                    Logger.log(
                            "RO.CALLMANAGER",
                            "Callstate: incoming call missed");
                }
                this.lastCallState = state;

                // A missed call has no incall segment; it still gets a postcall segment before
                // being parked.
                if (this.currentTicket.getPostCall() == null)
                {
                    this.startTicket(CallPhase.POSTCALL, number);
                }

                // Put the open ticket on hold until it expires
                long current = Clock.elapsedRealtime();
                synchronized (this.ticketLock) {
                    this.postCallTickets.put(current, this.currentTicket);
                }
                // Written right after parking, before the session has end values; closeTicket
                // supplies them 60 s later.
                this.logTicket(this.currentTicket);

                // Schedule a quick expiration check
                long period = 1L; // 1 second
                Executors2.getComputationExecutor().scheduleDelayed(new Runnable() {
                    @Override public void run() {
                        expirePostCallTickets();
                    }
                }, period, TimeUnit.SECONDS);

                // Clear current call
                this.currentTicket = new CallSession(place);

                // Schedule the current ticket for expiration
                period = 60L;
                Executors2.getComputationExecutor().scheduleDelayed(new Runnable() {
                    @Override public void run() {
                        expirePostCallTickets();
                    }
                }, period, TimeUnit.SECONDS);
            }

            // Adjust cell tracking for the new call state
            this.scheduleUpdate(state);
        } catch (Exception ex) { CoreMediator.logException( ex); }
    }

    /**
     * Applies the cell identity, restarts the refresh chain at 100 ms, and adds a sample to the
     * open precall or incall segment of the current session. It also adds a separately timestamped
     * sample to each parked POSTCALL session, then runs the expiry check.
     */
    @Override
    public void onIdleModeChanged(CellLocationInfo cli)
    {
        try
        {
            CellSample record;

            this.applyCellIdentity(app.telephony.cell.BaseCell.fromLocation(cli.getCellLocation()));
            this.scheduleDelayedCheck(100L);

            boolean roaming = NetworkHelper.isCurrentlyRoaming();

            /*
             * Create the cell record
             */
            synchronized (this.eventLock) {
                // The sample timestamp is computed under eventLock from the current session's
                // clock.
                long tsActual = this.currentTicket.toAbsoluteTime(Clock.elapsedRealtime());
                record = new CellSample(tsActual, roaming, cli, this.signalInfo);
            } // sync

            if (currentTicket.getPhase() != CallPhase.UNKNOWN)
            {
                if (currentTicket.getPhase() == CallPhase.PRECALL)
                {
                    // startTicket sets the segment before the phase, so a PRECALL or INCALL phase
                    // here implies a segment exists.
                    currentTicket.getPreCall().addRecord(record);
                }
                if (currentTicket.getPhase() == CallPhase.INCALL)
                {
                    currentTicket.getInCall().addRecord(record);
                }
            }

            /*
             * Fill in postcall values
             */
            for (Long key : this.postCallTickets.keySet())
            {
                CallSession ticket = this.postCallTickets.get(key);

                if (ticket.getPhase() == CallPhase.POSTCALL)
                {
                    // Get actual system time and network status
                    long tsActual = ticket.toAbsoluteTime(Clock.elapsedRealtime());
                    CellSample postRecord = new CellSample(tsActual, roaming, cli, this.signalInfo);

                    ticket.getPostCall().addRecord(postRecord);
                }
            }

            this.expirePostCallTickets();
        }catch(Exception ex)
        {
            CoreMediator.logException( ex);
        }
    }

    @Override
    public void onCellInfoChanged(app.cell.CellRecord record) {
    }


    /**
     * Stores the latest signal info under signalLock and, during INCALL, appends it to the incall
     * signal trace; then runs the expiry check.
     */
    @Override
    public void onDisplayStateOn(CellSignalInfo signalInfo)
    {
        try
        {
            synchronized (this.signalLock) {
                this.signalInfo = signalInfo;

        /*
         * Add a reference to the current incall ticket
         */
                if (this.currentTicket.getPhase() == CallPhase.INCALL) {
                    this.currentTicket.getInCall().getSignalTrace().add(this.signalInfo);
                }
            }

            this.expirePostCallTickets();
        }
        catch(Exception ex)
        {
            CoreMediator.logException( ex);
        }
    }

    /**
     * Takes a snapshot (cell samples, mobile rx/tx counters, device report, Wi-Fi state) and wraps
     * it in the segment for the phase. Only PRECALL carries the number. Precall and incall add the
     * audio mode listener; postcall removes it.
     */
    private void startTicket(CallPhase phase, String msisdn)
    {
        List<CellSample> cellRecords = this.buildCallRecords();
        long rxBytes = TrafficStats.getMobileRxBytes();
        long txBytes = TrafficStats.getMobileTxBytes();
        StringBuilder builder = this.deviceInfo.buildReport();
        int wifiState = this.deviceInfo.getWifiState();

        switch (phase)
        {
            case PRECALL:
                PreCallSegment preCall = new PreCallSegment(
                        rxBytes,
                        txBytes,
                        cellRecords,
                        msisdn,
                        this.subscriptionId,
                        builder,
                        wifiState
                );
                this.currentTicket.setPreCall(preCall);
                CoreMediator.getInstance().getRequestCache().addListener((AudioModeListener)this);
                break;
            case INCALL:
                InCallSegment inCall = new InCallSegment(
                        rxBytes,
                        txBytes,
                        cellRecords,
                        this.subscriptionId,
                        builder,
                        wifiState
                );
                this.currentTicket.setInCall(inCall);
                // Collect all signal values made during the call
                this.currentTicket.getInCall().getSignalTrace().add(signalInfo);
                CoreMediator.getInstance().getRequestCache().addListener((AudioModeListener)this);
                break;
            case POSTCALL:
                PostCallSegment postCall = new PostCallSegment(
                        rxBytes,
                        txBytes,
                        cellRecords,
                        this.subscriptionId,
                        builder,
                        wifiState
                );
                this.currentTicket.setPostCall(postCall);
                // Unregister listener as the call has already ended
                CoreMediator.getInstance().getRequestCache().removeListener((AudioModeListener)this);
                break;
        }

        // Set after the segment so that code which checks the phase before using the segment finds
        // one.
        this.currentTicket.setPhase(phase);

        /**
         * If a new call has been started, start scheduling
         */
        if (phase == CallPhase.PRECALL || phase == CallPhase.INCALL) {
            CoreMediator.getInstance().runScheduledTask();
        }

        /**
         * Schedule a quick cell info refresh
         */
        this.scheduleDelayedCheck(100);
    }


    /**
     * Writes the RIL log up to the given time followed by the session's call trace as a tag, if
     * calls are enabled.
     */
    private void logTicketAt(long current, CallSession ticket)
    {
        FeatureFlags flags = CoreMediator.getFeatureFlags();
        if (flags.getCallsEnabled())
        {
            StringBuilder b = new StringBuilder();
            rilLogTrace.appendLog(b, current);
            ticket.appendCallTrace(b);
            CoreMediator.getInstance().setTag(getAppName(), b.toString());
        }
    }

    // For Redialing
    private void sendRedialEvent(int durLastCall, int tsToLastCall) {
        Logger.log("TAG_ON_REDIALING",
                 "Call duration previous call: "
                         + durLastCall
                         + " Timespan to previous call: "
                         + tsToLastCall);
        if (tsToLastCall == -1L)
        {
            Logger.log(
                    "TAG_ON_REDIALING",
                    "There was no redialing call. RETURN!");
            return;
        }

        final Bundle redialBundle = new Bundle();
        redialBundle.putInt("CALL_DUR", durLastCall);
        redialBundle.putInt("CALL_TIMESPAN", tsToLastCall);

        app.core.CallEvent redialEvent = new app.core.CallEvent(app.core.CallEvent.EventType.REDIALING_EVENT, redialBundle);
        CoreMediator.getInstance().addEvent(redialEvent);
    }

    /**
     * Logs minSecondId() as CALL_RIL_CONNECT and minFirstId() as CALL_RIL_ALERT for the last
     * generated test call, skipping any value that is null.
     */
    private void sendRilTimings(CellIdKey reEntry)
    {
        if (reEntry == null) {
            return;
        }

        RoMonitor crm = CoreMediator.getCore();
        if (crm != null && crm.getSleepTracker() != null) {
            Long ts_connect = reEntry.minSecondId();
            Long ts_alert = reEntry.minFirstId();

            AutoTestManager am = crm.getSleepTracker();

            CallTicket call = CallGenerator.getLastCall();

            if (ts_connect != null) {
                am.logEvent(new CallEvent( CallEvent.EventType.CALL_RIL_CONNECT,  ts_connect, call));
            }

            if (ts_alert != null) {
                am.logEvent(new CallEvent( CallEvent.EventType.CALL_RIL_ALERT,  ts_alert, call));
            }
        }
    }

    /*
     * support calls
     */
    public void resetTicket(StringBuilder b)
    {
        // flush rillogs
        rilLogTrace.fetchLogData();

        // write "new call started" mark into rillogs
        rilLogTrace.appendLog(b, Clock.now());

        // re-read call log to flag all current items as seen.
        this.missedCallLog.loadCallLog(false);
        this.missedCallLog.appendTo(b, null);
    }
}
