package app.qos;

import app.signal.CellSignalInfo;

import com.tm.netperform.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/*
 *
 * The signal readings taken during a call, the in-call twin of ServiceStateLog.
 *
 */
public class SignalTrace {

    private final List<CellSignalInfo> entries = new ArrayList<>();

    /** A missing reading (null) is left out. */
    public void add(CellSignalInfo signal) {
        if (signal != null) {
            entries.add(signal);
        }
    }

    /**
     * Every reading is written, in order, as si{hex time|network type|dBm} after v{1}.
     */
    public String serialize() {
        StringBuilder result = new StringBuilder();
        result.append("v{1}");
        for (CellSignalInfo signal : entries) {
            result.append("si{");
            result.append(ByteUtils.toHexString(signal.getTimestamp(), false));
            result.append('|');
            result.append(signal.getNetworkType());
            result.append('|');
            result.append(signal.getDbm());
            result.append('}');
        }
        return result.toString();
    }
}
