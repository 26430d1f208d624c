package app.encoding;

import android.location.Location;
import android.net.NetworkInfo;
import android.util.Base64;

import app.signal.CellSignalInfo;

import com.tm.netperform.DateFormatter;

import java.nio.charset.StandardCharsets;

/**
 * Values written into the brace-framed report: free text is Base64 (no braces can break the
 * framing), a network's description its fields joined by '|'.
 */
public final class EventFormatter {

    private EventFormatter() {
    }

    /** Free text (a name, a label) as it goes into a report field. */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * type|subtype|state|detailed state|roaming (1 or 0)|extra info (encoded); empty for no
     * network.
     */
    @SuppressWarnings("deprecation")
    public static StringBuilder formatNetworkInfo(NetworkInfo info) {
        StringBuilder sb = new StringBuilder();
        if (info == null) {
            return sb;
        }
        sb.append(info.getType()).append('|').append(info.getSubtype()).append('|')
                .append(info.getState()).append('|').append(info.getDetailedState()).append('|')
                .append(info.isRoaming() ? 1 : 0).append('|')
                .append(info.getExtraInfo() == null ? "" : encode(info.getExtraInfo()));
        return sb;
    }

    /**
     * An event of a measurement as a block: its name, its time and, where known, the signal (dBm)
     * and the location (latitude, longitude, accuracy) at that moment.
     */
    public static void append(StringBuilder sb, String name, long time, CellSignalInfo signal, Location location) {
        sb.append(name).append("{").append(DateFormatter.formatDate(time));
        sb.append("#").append(signal == null ? "" : String.valueOf(signal.getDbm()));
        if (location != null) {
            sb.append("#").append(location.getLatitude()).append("#").append(location.getLongitude())
                    .append("#").append(location.getAccuracy());
        }
        sb.append("}");
    }
}
