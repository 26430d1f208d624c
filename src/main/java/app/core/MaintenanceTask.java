package app.core;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.tm.netperform.Database;

/**
 * Resets what the SDK counted (the data API's counter resets): each part's stored rows in the
 * database and, for the traffic, the day totals and place histories the core holds.
 */
public class MaintenanceTask {

    private final CoreMediator core;

    MaintenanceTask(CoreMediator core) {
        this.core = core;
    }

    /** Every reset below. */
    public void runCleanup() {
        cleanDataStore();
        cleanStats();
        cleanSignals();
        cleanSession();
        cleanState();
        cleanCells();
    }

    /** The traffic: per uid, per app, per day and per place. */
    public void cleanDataStore() {
        clear("TraceUids", "TraceEntries", "TraceAggregations", "usage_records", "day_traffic");
        if (core.getEnvironmentState() != null) {
            core.getEnvironmentState().clear();
        }
        if (core.getCollector() != null) {
            core.getCollector().clearSpentOut();
            core.getCollector().clearRoaming();
        }
    }

    /** The time in service and per radio technology. */
    public void cleanStats() {
        clear("qos_days", "rat_trace");
    }

    public void cleanSignals() {
        clear("signal_trace");
    }

    /** The connection-setup measurements. */
    public void cleanSession() {
        clear("conn_setup");
    }

    /** The stored call and SMS records. */
    public void cleanState() {
        clear("sms_cdr");
    }

    /** The cell trace of the location fixes. */
    public void cleanCells() {
        RoMonitor monitor = CoreMediator.getCore();
        if (monitor != null) {
            monitor.getLocationTracker().writeTrace(new StringBuilder(), true);
        }
    }

    private static void clear(String... tables) {
        Database database = CoreMediator.getState();
        if (database == null) {
            return;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        for (String table : tables) {
            // some parts make their table on first use
            if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[]{table}) > 0) {
                db.delete(table, null, null);
            }
        }
    }
}
