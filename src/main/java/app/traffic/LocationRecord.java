/*
 * Stores one location fix with its cell label, optional signal info, telephony service state,
 * session time and extra text. appendTo writes it into a StringBuilder as a brace-delimited l{...}
 * record. Coordinates are kept as degrees times 1,000,000, clamped to int. Accuracy and speed are
 * kept as clamped shorts, where -1 means the fix had no such value.
 */
package app.traffic;

import android.location.Location;
import android.telephony.ServiceState;

import app.core.CoreMediator;
import app.net.info.LocationHelper;
import app.signal.CellSignalInfo;

import com.tm.netperform.DateFormatter;

public class LocationRecord {
    protected long time;
    protected int longitudeE6;
    protected int latitudeE6;
    protected short accuracy;
    protected short speed;
    protected byte sourceFlags;
    protected CharSequence cellLabel;
    protected CellSignalInfo signalInfo;
    protected StringBuilder extra;
    protected int serviceState;
    protected long sessionTime;


    public LocationRecord(Location loc, String label, ServiceState stateInfo, StringBuilder extra) {
        // serviceState stays -1 when no ServiceState is given. A sessionTime of 0 makes appendTo
        // leave out the t{} block.
        this.serviceState = -1;
        this.sessionTime = 0L;
        // The cast truncates toward zero, so a longitude of 13.4049541 becomes 13404954.
        this.longitudeE6 = toIntClamped(loc.getLongitude() * 1000000.0D);
        this.latitudeE6 = toIntClamped(loc.getLatitude() * 1000000.0D);
        this.time = loc.getTime();
        this.extra = extra;
        if(loc.hasAccuracy()) {
            accuracy = toShortClamped(loc.getAccuracy());
        } else {
            accuracy = (short) -1;
        }

        if(loc.hasSpeed()) {
            speed = toShortClamped(loc.getSpeed());
        } else {
            speed = (short) -1;
        }

        sourceFlags = LocationHelper.getProviderType(loc);
        cellLabel = label;
        if (stateInfo != null) {
            serviceState = stateInfo.getState();
        }
    }

    private static int toIntClamped(double value) {
        if (value >= 2.147483647E9D) {
            return Integer.MAX_VALUE;
        } else {
            return value <= -2.147483648E9D ? Integer.MIN_VALUE : (int) value;
        }
    }

    // -1 marks a missing value, so a real -1 is stored as -2
    private static short toShortClamped(double value) {
        if (value >= 32767.0D) {
            return 32767;
        } else if (value <= -32768.0D) {
            return -32768;
        } else {
            // Truncates toward zero: 12.7 becomes 12, and -1.5 becomes -1, which is then stored as
            // -2.
            short result = (short) ((int) value);
            return result == -1 ? -2 : result;
        }
    }
    public void appendTo(StringBuilder sb) {

        if(sb == null) {
            return;
        } else {
            try {
                sb.append("l{");
                sb.append("x{");
                // Values are written in hex, so negative coordinates appear as eight-digit
                // two's-complement values; for example, -1 is written as ffffffff.
                sb.append(Integer.toHexString(longitudeE6));
                sb.append("#");
                sb.append(Integer.toHexString(latitudeE6));
                sb.append("#");
                sb.append(Long.toHexString(time));
                sb.append("#");
                sb.append(sourceFlags);
                // A missing accuracy still writes its separator, so speed keeps the sixth
                // position. A missing speed writes nothing.
                if(accuracy != -1) {
                    sb.append("#");
                    sb.append(accuracy);
                } else {
                    sb.append("#");
                }

                if(speed != -1) {
                    sb.append("#");
                    sb.append(speed);
                }

                sb.append("}");
                if(cellLabel != null && cellLabel.length() > 0) {
                    sb.append("c{");
                    sb.append(cellLabel);
                    sb.append("}");
                }

                if(signalInfo != null) {
                    sb.append(signalInfo.toLogString());
                }

                sb.append("s{");
                sb.append(serviceState);
                sb.append("}");
                if(sessionTime != 0L) {
                    sb.append("t{");
                    sb.append(DateFormatter.formatDate(this.sessionTime));
                    sb.append("}");
                }

                // Only extra text longer than one character is appended.
                if(extra != null && extra.length() > 1) {
                    sb.append(extra);
                }
            } catch (Exception e) {
               CoreMediator.logException(e);
            } finally {
                sb.append("}");
            }

        }
    }
    /**
     * Adds signal info and a session time on top of the base constructor. These enable the signal
     * block and the t{} block in appendTo.
     */
    public LocationRecord(Location loc, String label, ServiceState stateInfo, int flags, CellSignalInfo signalInfo, long sessionTime, StringBuilder extra) {
        this(loc, label, stateInfo, extra);
        this.sessionTime = sessionTime;
        this.signalInfo = signalInfo;
    }
}
