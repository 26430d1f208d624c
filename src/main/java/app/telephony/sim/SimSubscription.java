/*
 * Carries one SIM subscription's operator codes, slot and subscription ids, default-service flags
 * and device and SIM identifiers. Most values are filled from a SubscriptionInfo, and
 * DualSimManager completes the rest by writing the package-private fields directly. Fields start
 * at -1 or empty strings, so unread values still serialize. format renders every field as a
 * brace-delimited e<index>{...} record, used both for tags and in DualSimManager's summary.
 */
package app.telephony.sim;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionInfo;

import app.platform.services.DeviceInfo;
import app.net.info.Clock;
import com.tm.netperform.DateFormatter;

public class SimSubscription {

    /**
     * Package-private so DualSimManager and IccSubscription can assign these directly.
     */
    String carrierName = "";
    String displayName = "";
    String countryIso = "";
    int dataRoaming = -1;
    //HPLMN
    int mcc = -1; //Mobile Country Code (MCC) of the operator
    int mnc = -1; //Mobile Network Code (MNC) of the operator
    //identification
    int simSlot = -1;
    int subscriptionId = -1;
    boolean voiceDefault = false;
    boolean smsDefault = false;
    boolean dataDefault = false;
    String deviceId = "";
    String deviceIdPrefix = "";
    /**
     * Stays -1 when the SubscriptionInfo constructor returns early; the no-arg constructor sets
     * the current time.
     */
    long timestamp = -1l;
    String simId = "";
    String iccIdTrimmed = "";

    SimSubscription() {
        timestamp = Clock.now();
    }

    public int getSimSlot() {
        return simSlot;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public boolean isVoiceDefault() {
        return voiceDefault;
    }

    public boolean isSmsDefault() {
        return smsDefault;
    }

    public boolean isDataDefault() {
        return dataDefault;
    }

    /**
     * Always uses index 0, so every tagged entry starts with e0{.
     */
    public String describe() {
        return format(0);
    }

    /**
     * Strings are appended without escaping, so braces inside names reach the output; for example,
     * index 2 starts the record with e2{v{1}ts{ followed by the formatted timestamp.
     */
    public String format(int index) {
        return new StringBuilder(1024)
                .append("e").append(index).append("{")
                .append("v{").append(1).append("}")
                .append("ts{").append(DateFormatter.formatDate(timestamp)).append("}")
                .append("cn{").append(carrierName).append("}")
                .append("dn{").append(displayName).append("}")
                .append("ci{").append(countryIso).append("}")
                .append("dr{").append(dataRoaming).append("}")
                .append("mcc{").append(mcc).append("}")
                .append("mnc{").append(mnc).append("}")
                .append("ssi{").append(simSlot).append("}")
                .append("sid{").append(subscriptionId).append("}")
                .append("dv{").append(voiceDefault ? 1 : 0).append("}")
                .append("dsms{").append(smsDefault ? 1 : 0).append("}")
                .append("dd{").append(dataDefault ? 1 : 0).append("}")
                .append("devid{").append(deviceId).append("}")
                .append("tac{").append(deviceIdPrefix).append("}")
                .append("siid{").append(simId).append("}")
                .append("siidr{").append(iccIdTrimmed).append("}")
                .append("}")
                .toString();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    SimSubscription(SubscriptionInfo info, long timestamp) {
        // At API 21 or below, or with null info, every field keeps its default, including
        // timestamp -1, and the timestamp argument is ignored.
        if (DeviceInfo.getSdkVersion() <= 21 || null == info) {
            return;
        }
        this.timestamp = timestamp;
        // Carrier and display names are CharSequences that may be null and are mapped to empty
        // strings; countryIso is copied as returned.
        this.carrierName = info.getCarrierName() == null ? "" : info.getCarrierName().toString();
        this.countryIso = info.getCountryIso();
        this.dataRoaming = info.getDataRoaming();
        this.displayName = info.getDisplayName() != null ? info.getDisplayName().toString() : "";
        this.mcc = info.getMcc();
        this.mnc = info.getMnc();
        this.simSlot = info.getSimSlotIndex();
        this.subscriptionId = info.getSubscriptionId();
        info.toString();
    }
}
