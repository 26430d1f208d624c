package app.core;

import app.radio.trace.CellInfoTracker;

import com.tm.netperform.OptInManager;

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
}
