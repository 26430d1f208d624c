package app.encoding;

import android.location.Location;

import app.signal.CellSignalInfo;

import com.tm.netperform.DateFormatter;

/**
 * Writes an event of a measurement as a block of the report: its name, its time and, where known,
 * the signal (dBm) and the location (latitude, longitude, accuracy) at that moment.
 */
public final class EventFormatter {

    private EventFormatter() {
    }

    public static void append(StringBuilder sb, String name, long time, CellSignalInfo signal, Location location) {
        sb.append(name).append("{").append(DateFormatter.formatDate(time));
        sb.append("#").append(signal == null ? "" : String.valueOf(signal.getDbm()));
        if (location != null) {
            sb.append("#").append(location.getLatitude()).append("#").append(location.getLongitude())
                    .append("#").append(location.getAccuracy());
        }
        sb.append("}");
    }

    /**
     * Free text (an app's name or label) as a report value: Base64 of its UTF-8 bytes, as the
     * report carries the app's own data, so that no brace of the text ends a block.
     */
    public static String encode(String text) {
        return android.util.Base64.encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                android.util.Base64.NO_WRAP);
    }
}
