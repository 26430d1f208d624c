/*
 * Builds one text report for an analyzed session from the fields of a SessionStatsTask and stores
 * it as a tag through the core mediator. The session record is a pipe-separated list inside
 * e{...}, followed by the signal log, wifi fields and tagged score fields. The task must have run
 * its analysis first, since every value comes from its computed fields.
 */
package app.net.usage;

import app.core.CoreMediator;
import app.encoding.EventFormatter;
import app.platform.services.DeviceInfo;
import app.wifi.WifiCollector;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.ProcessSnapshot;
import com.tm.netperform.TrafficTypes;

class SessionReportBuilder {
    private SessionStatsTask task;
    private String tag;

    SessionReportBuilder(SessionStatsTask task, String tag) {
        this.task = task;
        this.tag = tag;
    }

    private void appendSession(StringBuilder report) {
        // Without both end samples there is nothing to measure, and the builder appends nothing.
        if (task.firstSample == null || task.lastSample == null) return;
        report.append("e{");
        report.append(DateFormatter.formatDate(task.firstSample.timestamp));
        report.append("|");
        // Session length in ms, measured from the first sample to the last.
        report.append(task.lastSample.timestamp - task.firstSample.timestamp);
        report.append("|");
        report.append(String.valueOf(task.rxDeltaKb));
        report.append("|");
        report.append(String.valueOf(task.txDeltaKb));
        report.append("|");
        report.append(String.valueOf(task.rxBitrate));
        report.append("|");
        report.append(String.valueOf(task.txBitrate));
        report.append("|");
        report.append(task.firstSample.cell);
        report.append("|");
        report.append(task.firstSample.app);
        report.append("|");
        report.append(task.firstSample.screenOn ? "1" : "0");
        report.append("|");
        report.append(task.firstSample.radioCode);
        report.append("|");
        report.append(task.firstSample.mobileNetwork ? "1" : "0");
        // App fields are written only when a dominant uid was found. The name comes from the
        // package lookup, is passed through TrafficTypes.labelForUid and is then encoded.
        if (task.hasTopUid()) {
            int appUid = task.getTopUid().uid;
            report.append("|");
            String appName = TrafficTypes.labelForUid(DeviceInfo.getPackageProvider().getNameForUid(appUid), appUid);
            report.append(EventFormatter.encode(appName));
            report.append("|");
            report.append(ProcessSnapshot.mapImportance(task.getTopUid().importance));
            report.append("|");
            report.append(task.appRxKb);
            report.append("|");
            report.append(task.appTxKb);
            report.append("|");
            report.append(task.appRxBitrate);
            report.append("|");
            report.append(task.appTxBitrate);
        } else {
            // fill in the necessary fields with default values
            report.append("|");
            // The placeholders fill the same six app fields, so the record has the same field
            // count either way.
            report.append("Unknown");
            report.append("|");
            report.append(-1);
            report.append("|");
            report.append(0);
            report.append("|");
            report.append(0);
            report.append("|");
            report.append(0);
            report.append("|");
            report.append(0);
        }
        // usage during the session in kbit/s. list up to five burst throughput measurements
        while (task.bitrateHistory != null && !task.bitrateHistory.isEmpty()) {
            // pollLast removes the highest value each time, so bitrates are listed in descending
            // order and the task's set is emptied; a second report would list none. Values of zero
            // or below are skipped.
            Integer bitrate = task.bitrateHistory.pollLast();
            if (bitrate == null) break;
            if (bitrate > 0) {
                report.append("|").append(bitrate);
            }
        }
        report.append("}");
        // the latest signal measurement on the first sample
        if (task.firstSample.signalLog != null) {
            // Age of the signal reading relative to the session start, truncated to whole seconds
            // (2500 ms gives 2). A zero delay leaves the field out.
            long delay = task.firstSample.timestamp - task.firstSample.signalTimestamp;
            if (delay != 0) {
                report.append("sigt{");
                report.append(delay / 1000);
                report.append("}");
            }
            report.append(task.firstSample.signalLog);
        }
        // wifi report and state, if available
        WifiCollector wifi = WifiCollector.getInstance();
        // The wifi report and state are left out when no collector instance exists.
        if (wifi != null) {
            report.append(wifi.buildReport());
            report.append("ws{");
            report.append(wifi.getWifiState());
            report.append("}");
        }
        // highest signal level during the session
        report.append("aud{");
        // Peak signal level over all samples, or -1 when none was found.
        report.append(task.peakLevel);
        report.append("}");
        // data state of the first sample
        report.append("dis{");
        report.append(task.firstDataState);
        report.append("}");
        // session state score
        report.append("state{");
        report.append(task.score);
        report.append("}");
        // whether a dominant app was found
        report.append("hsa{");
        report.append(task.hasTopUid() ? "1" : "0");
        report.append("}");
    }

    void report() {
        // Nothing is built or stored while the feature flag is off.
        if (!TrafficMonitor.isEnabled()) return;

        StringBuilder report = new StringBuilder();
        appendSession(report);
        // The report is stored under the tag the task was created with.
        CoreMediator.getInstance().setTag(tag, report.toString());
    }
}
