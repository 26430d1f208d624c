package app.calllog;

import app.cell.CellLocationInfo;
import app.signal.CellSignalInfo;

import com.tm.netperform.DateFormatter;

/**
 * The serving cell and its signal at one moment of a call segment.
 */
public class CellSample {

    private final long timestamp;
    private final boolean roaming;
    private final CellLocationInfo location;
    private final CellSignalInfo signal;

    public CellSample(long timestamp, boolean roaming, CellLocationInfo location, CellSignalInfo signal) {
        this.timestamp = timestamp;
        this.roaming = roaming;
        this.location = location;
        this.signal = signal;
    }

    /** Writes CR{ts{..}ro{0|1}cl{cell}si{network type|dBm}}; a missing cell or signal is left out. */
    public void appendTo(StringBuilder builder) {
        builder.append("CR{ts{");
        builder.append(DateFormatter.formatTimestamp(timestamp));
        builder.append("}ro{");
        builder.append(roaming ? '1' : '0');
        builder.append('}');
        if (location != null) {
            builder.append("cl{").append(location).append('}');
        }
        if (signal != null) {
            builder.append("si{").append(signal.getNetworkType()).append('|').append(signal.getDbm()).append('}');
        }
        builder.append('}');
    }
}
