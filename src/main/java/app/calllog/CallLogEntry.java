package app.calllog;

import app.encoding.MessageEncoder;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;

import com.tm.netperform.DateFormatter;

import java.util.Locale;

import phone.number.classifier.ClassificationResult;
import phone.number.classifier.PhoneNumberClassifier;

/**
 * One row of the platform's call log: its time, duration and type (CallLog.Calls.TYPE: 1 incoming,
 * 2 outgoing, 3 missed, ...). The number is kept as the hash of its last six digits (as CallManager
 * hashes the dialled number) and, once classified, masked with its scope and line type.
 */
public class CallLogEntry {

    private final long timestamp;
    private final int duration;
    private final int callType;
    private final String hashNumber;
    private String number;
    private long endTime = -1L;

    private String maskedNumber;
    private ClassificationResult classification;

    public CallLogEntry(long timestamp, int duration, int callType, String number) {
        this.timestamp = timestamp;
        this.duration = duration;
        this.callType = callType;
        this.number = number;
        this.hashNumber = hashOf(number);
    }

    /** The hex hash of the number's last six characters, null without a number. */
    static String hashOf(String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        String last6 = number.substring(Math.max(0, number.length() - 6));
        return Long.toHexString(MessageEncoder.hashToLong(last6));
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getDuration() {
        return duration;
    }

    public int getCallType() {
        return callType;
    }

    public String getHashNumber() {
        return hashNumber;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Classifies the number for the SIM's region (national or international, fixed or mobile) and
     * keeps it only masked.
     */
    public void classify() {
        if (number == null) {
            return;
        }
        String region = "";
        TelephonyProvider telephony = DeviceInfo.getTelephonyProvider();
        if (telephony != null && telephony.getSimCountryIso() != null) {
            region = telephony.getSimCountryIso().toUpperCase(Locale.US);
        }
        classification = new PhoneNumberClassifier().classify(number, region);
        maskedNumber = PhoneNumberClassifier.maskNumber(number);
        number = null;
    }

    public void appendTo(StringBuilder builder) {
        builder.append("CLE{");
        builder.append("ts{").append(DateFormatter.formatDate(timestamp)).append('}');
        if (endTime != -1L) {
            builder.append("te{").append(DateFormatter.formatDate(endTime)).append('}');
        }
        builder.append("du{").append(duration).append('}');
        builder.append("ty{").append(callType).append('}');
        if (hashNumber != null) {
            builder.append("nh{").append(hashNumber).append('}');
        }
        if (classification != null) {
            builder.append("nr{").append(maskedNumber).append('}');
            builder.append("pf{").append(classification.getNumber()).append('}');
            builder.append("sc{").append(classification.getScope().getValue()).append('}');
            builder.append("lt{").append(classification.getLineType().getValue()).append('}');
        }
        builder.append('}');
    }
}
