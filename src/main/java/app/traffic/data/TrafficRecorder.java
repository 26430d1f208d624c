/*
 * Contract for a traffic recorder: report output, uid refresh, flushing, settings and source
 * switches, per-date totals and release, on top of DataUsage and ProbeTask.
 */
package app.traffic.data;

import app.radio.trace.TrafficCounters;
import app.wifi.DataUsage;

import com.tm.netperform.Database;
import com.tm.netperform.ProbeTask;

import java.util.ArrayList;
import java.util.Calendar;

public interface TrafficRecorder extends DataUsage, ProbeTask {

    void appendReport(StringBuilder builder);

    void refreshUids(ArrayList<Integer> uids, long startTime, boolean enabled);

    void flush();

    void setSettings(Database settings);

    void setSourceEnabled(int type, boolean enabled);

    void setEnabled(boolean enabled);

    TrafficCounters getTrafficForDate(Calendar date);

    void release();
}
