/*
 * Accumulates, per day, how long the device spent on each radio type in each active state, and
 * hands the totals to the database as a probe task. Each recordSample call closes the interval
 * since the previous call and credits it to the state that held during that interval. It then
 * reads the new current state and saves the radio type and time in preferences, so the constructor
 * can resume after a restart. start empties pendingEntries, isReady copies entries into it, and
 * handle stores them and prunes old days.
 */
package app.radio.trace;

import app.core.CoreMediator;
import app.core.StateMachine;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.net.NetworkTypes;
import app.prefs.AppPrefs;

import com.tm.netperform.Database;
import com.tm.netperform.DateFormatter;
import com.tm.netperform.ProbeTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the time spent per radio access technology (i.e. 2G, 3G, LTE, WiFi).
 */
public class RatTrace implements ProbeTask
{
    private static final Object LOCK = new Object();

    /**
     * Time of the previous sample, restored from preferences.
     */
    private long lastTime = 0L;

    List<RatSample> entries = new ArrayList<>();
    private List<RatSample> pendingEntries = new ArrayList<>();

    /**
     * Radio type and active state that apply from lastTime until the next recordSample call.
     */
    int radioType   = 0;
    boolean active  = false;

    public RatTrace()
    {
        lastTime = AppPrefs.getLastRatSsTs();
        radioType = AppPrefs.getLastRat();
        active = CoreMediator.getEventDispatcher().getState() == StateMachine.State.ACTIVE;
        entries = loadEntries();
    }

    private int currentRadioType()
    {
        // Mobile takes precedence over WiFi; with neither, UNKNOWN is used.
        return NetworkHelper.isMobileNetwork(false)
            ? NetworkTypes.getNetworkType()
            : NetworkHelper.isWifiConnected()
                ? NetworkTypes.RadioType.WIFI.getCode()
                : NetworkTypes.RadioType.UNKNOWN.getCode();
    }

    private List<RatSample> loadEntries()
    {
        try
        {
            Database state = CoreMediator.getState();
            if (state != null)
            {
                // Reloads one day of stored entries so the totals keep growing after a restart; on
                // failure the list starts empty.
                return state.getRatEntries(1);
            }
        }
        catch (Exception e)
        {
            CoreMediator.logException(e);
        }

        return new ArrayList<>();
    }

    public void recordSample(boolean newState)
    {
        synchronized (LOCK)
        {
            long now = Clock.now();
            // Example: lastTime 10:00 and now 10:15 give 900000 ms, credited to the previous radio
            // type and state under the day start of now. An interval that crosses midnight
            // therefore counts entirely toward the new day.
            long timeSinceSample = Math.abs(now - lastTime);
            RatSample sample = new RatSample();
            sample.connected = this.active;
            sample.radioType = this.radioType;
            sample.timestamp = DateFormatter.startOfDay(now);
            sample.duration = timeSinceSample;

            // The match uses RatSample.equals, so the duration is added to that day's existing
            // entry for the same type and state.
            if (entries.contains(sample))
            {
                RatSample _tmp = entries.get(entries.indexOf(sample));
                _tmp.addDuration(sample);
            }
            else
            {
                entries.add(sample);
            }

            // The new state is read only after the elapsed interval has been credited to the old
            // one.
            active = newState;
            radioType = currentRadioType();
            AppPrefs.setLastRat(radioType);
            lastTime = now;
            AppPrefs.setLastRatSsTs(lastTime);
        }
    }

    @Override
    public void handle(Database db) throws Exception
    {
        // Pruning runs only when the store call reports success.
        if (db.storeRatEntries(pendingEntries, 35))
        {
            // once stored, drop entries older than a day
            pruneOld();
        }
    }

    @Override
    public boolean isReady()
    {
        pendingEntries.clear();
        // Returns true only when entries holds at least one sample.
        return pendingEntries.addAll(this.entries);
    }

    @Override
    public void start()
    {
        pendingEntries.clear();
    }

    @Override
    public String getName()
    {
        return "RATTrace";
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(1024);
        if (this.entries != null && !this.entries.isEmpty())
        {
            for (RatSample sample : this.entries)
            {
                sb.append(sample.toString()).append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Clear all radio access technology entries.
     */
    public void clearEntries()
    {
        if (this.entries != null)
        {
            this.entries.clear();
        }
    }

    /**
     * Return radio access technology entries for the preceding n days (1 to 35).
     */
    public static List<RatSample> getEntries(int days)
    {
        // Accepts 1 to 35 inclusive; any other value throws before the database is queried.
        if (days < 1 || days > 35)
        {
            throw new IllegalArgumentException("The number of days must be less than 35");
        }

        try
        {
            Database state = CoreMediator.getState();
            if (state != null)
            {
                return state.getRatEntries(days);
            }
        }
        catch (Exception e)
        {
            CoreMediator.logException(e);
        }

        return new ArrayList<>();
    }

    void pruneOld()
    {
        synchronized (LOCK)
        {
            if (this.entries == null || this.entries.isEmpty()) return;

            // remove entries older than one day
            long now = DateFormatter.startOfDay(Clock.now());
            // Keeps today and yesterday. With D as the start of today, a sample stamped D minus
            // 86400000 stays and any earlier one is removed.
            long before = now - (24L * 60L * 60L * 1000L);
            List<RatSample> toRemove = new ArrayList<>();
            for (RatSample entry : this.entries)
            {
                if (entry.timestamp < before) toRemove.add(entry);
            }
            this.entries.removeAll(toRemove);
        }
    }
}
