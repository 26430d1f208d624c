package app.autotest;

import android.text.TextUtils;

import app.core.CoreMediator;
import com.tm.netperform.PropertyBag;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Stores a set of configuration options for the CallGenerator.
 * This class accepts either MO either MT call type.
 * Both types have duration and numbers.
 */
public class CallConfig extends PropertyBag {
    //call properties fields begin with "core.call."
    private static final String callNumbersMt = "core.call.mt.num";
    private static final String callNumberMo = "core.call.mo.num";
    private static final String callDurationMT = "core.call.mt.dur";
    private static final String callDurationMO = "core.call.mo.dur";
    private static final String callType = "core.call.gen";
    /**
     * Forces the call generator to set the volume levels to 0.
     */
    private static final String propMute = "core.call.mute";
    private static final String propBatt = "core.call.battlimit";
    /**
     * MO is used when no type is stored.
     */
    private static final int defaultType = CallType.MO_CALL.ordinal();
    /**
     * Absent MT numbers yield one empty string rather than an empty array, so callers looping over
     * them run once.
     */
    private static final String[] emptyNumbers = {""};

    /**
     * Supported types of calls.
     */
    public enum CallType {
        /**
         * The device dials the call.
         */
        MO_CALL,
        /**
         * The device receives the call.
         */
        MT_CALL
    }

    /**
     * Set MO/MT call.
     *
     * @param type the CallType object.
     * @see CallConfig.CallType
     */
    public void setCallType(CallType type) {
        put(callType, type.ordinal());
    }//end method

    /**
     * Get call type associated with the config.
     *
     * @return a CallConfig.CallType
     */
    public CallType getCallType() {
        // The stored ordinal indexes values(); a value outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        return CallType.values()[getInt(callType, defaultType)];
    }//end method

    long getMoDuration() {
        // Seconds; 0 when unset.
        return getLong(callDurationMO, 0);
    }//end method

    String getMoNumber() {
        return getString(callNumberMo, "");
    }

    String[] getMtNumbers() {
        return getStringArray(callNumbersMt, emptyNumbers);
    }

    long getMtDuration() {
        return getLong(callDurationMT, 0);
    }

    boolean isMuted() {
        return getBoolean(propMute, false);
    }

    int getBatteryLimit() {
        // -1 means no battery limit in CallGenerator.checkPreconditions.
        return this.getInt(propBatt, -1);
    }//end method

    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(callType, getCallType().ordinal());
            result.put(callDurationMO, getMoDuration());
            result.put(callNumberMo, getMoNumber());

            result.put(callDurationMT, getMtDuration());
            result.put(callNumbersMt, new JSONArray(Arrays.asList(getMtNumbers())));

            // Written as 1/0; loadFrom treats only 1 as muted.
            result.put(propMute, isMuted() ? 1 : 0);
            result.put(propBatt, getBatteryLimit());
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        return result;
    }//end method

    public void setMoDuration(long dur) {
        this.put(callDurationMO, dur);
    }//end method

    public void setMtDuration(long dur) {
        put(callDurationMT, dur);
    }//end method

    public void setMoNumber(String ph_number) {
        put(callNumberMo, ph_number);
    }//end method

    public void setMtNumbers(String[] phoneNumbers) {
        put(callNumbersMt, phoneNumbers);
    }//end method

    public void setMuted(boolean muted) {
        this.put(propMute, muted);
    }//end method

    public void setBatteryLimit(int batt_pct) {
        put(propBatt, batt_pct);
    }//end method

    public void loadFrom(JSONObject data) {
        try {
            // Null or empty input changes nothing; only keys present overwrite, which lets
            // defaults and then task values be layered.
            if (data != null && data.length() > 0) {
                if (data.has(callType)) {
                    // An out-of-range type throws, is logged by the outer catch, and the remaining
                    // keys of this object are not applied.
                    setCallType(CallType.values()[data.optInt(callType, defaultType)]);
                }
                if (data.has(callDurationMO)) {
                    setMoDuration(data.optLong(callDurationMO, 0));
                }
                if (data.has(callNumberMo)) {
                    setMoNumber(data.optString(callNumberMo, ""));
                }
                if (data.has(callDurationMT)) {
                    setMtDuration(data.optLong(callDurationMT, 0));
                }
                if (data.has(callNumbersMt)) {
                    try {
                        // A JSONArray or an actual String[] is accepted; any other value fails
                        // the cast and stores the single empty number.
                        Object nums = data.opt(callNumbersMt);
                        if (nums instanceof JSONArray) {
                            JSONArray arr = (JSONArray) nums;
                            String[] parsed = new String[arr.length()];
                            for (int i = 0; i < parsed.length; i++) {
                                parsed[i] = arr.optString(i, "");
                            }
                            setMtNumbers(parsed);
                        } else {
                            setMtNumbers((String[]) nums);
                        }
                    } catch (Exception e) {
                        setMtNumbers(emptyNumbers);
                    }
                }
                if (data.has(propMute)) {
                    setMuted(data.optInt(propMute) == 1);
                }
                if (data.has(propBatt)) {
                    this.setBatteryLimit(data.optInt(propBatt, -1));
                }
            }//end if
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    public void appendTo(StringBuilder buf) {
        buf.append("callCfg{");
        buf.append("ct{");
        buf.append(getCallType().ordinal());
        buf.append("}");
        buf.append("mute{");
        buf.append(isMuted() ? 1 : 0);
        buf.append("}");
        buf.append("bl{");
        buf.append(getBatteryLimit());
        buf.append("}");
        if (getCallType() == CallType.MO_CALL) {
            buf.append("dur{");
            buf.append(getMoDuration());
            buf.append("}");
            buf.append("msisdn{");
            buf.append(getMoNumber());
            buf.append("}");
        } else {
            // MT numbers are joined with "|", e.g. {"111","222"} gives "111|222".
            String msisdns = TextUtils.join("|", getMtNumbers());
            buf.append("dur{");
            buf.append(getMtDuration());
            buf.append("}");
            buf.append("msisdn{");
            buf.append(msisdns);
            buf.append("}");
        }
        buf.append("}");
    }


}//end class
