package app.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.autotest.AutoTestManager;
import app.net.info.Clock;
import app.prefs.AppPrefs;
import app.radio.trace.CellInfoTracker;
import app.traffic.LocationTrace;
import app.traffic.data.TrafficRecorder;
import app.traffic.data.TrafficRecorderFactory;
import app.wifi.WifiCollector;

import com.tm.netperform.OptInManager;
import com.tm.speedtest.model.TransferResult;

/**
 * The SDK's measurement core while collection is active: it keeps the cells the phone reports
 * (getMobileTracker), the incidents (getJobHolder), and answers whether the user's data-privacy choice forbids measuring.
 */
public class RoMonitor {

    private final CellInfoTracker mobileTracker = new CellInfoTracker();
    private final IncidentManager jobHolder = new IncidentManager();

    public CellInfoTracker getMobileTracker() {
        return mobileTracker;
    }

    /** The incidents (e.g. the return to service after an outage) for the report. */
    public IncidentManager getJobHolder() {
        return jobHolder;
    }

    /** The user has not agreed to the collection (no opt-in stored). */
    public boolean hasNegativeDataPrivacy() {
        return !OptInManager.isOptedIn();
    }

    // The trace of location fixes ("LocT") with the cell and signal at each fix.
    private final LocationTrace locationTracker = new LocationTrace(WifiCollector.getInstance());

    public LocationTrace getLocationTracker() {
        return locationTracker;
    }

    // The per-app and device traffic (NetworkStats from API 24, TrafficStats before).
    private final TrafficRecorder traceStore = TrafficRecorderFactory.createRecorder(CoreMediator.getContext());

    public TrafficRecorder getTraceStore() {
        return traceStore;
    }

    // Connection-setup test

    /** Takes what the network tests post back: the connection-setup download's result (322). */
    final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 322) {
                Bundle data = msg.getData();
                data.setClassLoader(TransferResult.class.getClassLoader());
                connSetupTest.finishTest(Clock.now(), (TransferResult) data.getParcelable("CONN_RESULT"));
                return true;
            }
            return false;
        }
    });

    private final ConnSetupTest connSetupTest = new ConnSetupTest(this);

    /** The connection-setup test runs when it is due (the core's periodic task). */
    void runConnSetupTest() {
        connSetupTest.onTrigger(Clock.elapsedRealtime(), null);
    }

    /** The cells the phone reports, as text. */
    String getSignalText() {
        StringBuilder text = new StringBuilder();
        for (app.cell.CellRecord cell : mobileTracker.getCells()) {
            text.append(cell);
        }
        return text.toString();
    }

    // Auto tests

    /** The auto tests; a sequence the user left running is started again with the monitor. */
    private final AutoTestManager sleepTracker = createAutoTests();

    private static AutoTestManager createAutoTests() {
        AutoTestManager manager = new AutoTestManager();
        if (AppPrefs.isAutotestSequenceActive()) {
            manager.start();
        }
        return manager;
    }

    public AutoTestManager getSleepTracker() {
        return sleepTracker;
    }

    /** The trace the core keeps (CoreMediator.getTraceDump), which a data-transmission auto test sends. */
    public void appendTraceData(StringBuilder builder) {
        CoreMediator core = CoreMediator.getInstance();
        if (core != null) {
            builder.append(core.getTraceDump());
        }
    }

    // Call tickets

    /** Call tickets are waiting (calls missed while the SDK was off, a finished call): they become call records now. */
    public void onScreenOnCheck() {
        CoreMediator.getInstance().processCallTickets();
    }

    /** New call records are stored (UsageReporter); they are read when the data API or a limit asks. */
    public void startScreenTracking() {
        com.tm.netperform.Logger.log("RO.RoMonitor", "call records stored");
    }
}
