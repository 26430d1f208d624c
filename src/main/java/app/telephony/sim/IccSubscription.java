/*
 * Adds the SIM card's ICC id to a SimSubscription and defines the value equality that
 * DualSimManager uses to detect changes between rebuilds. Equality covers the ICC id, MCC, MNC,
 * slot and the three default flags, but not the carrier name, subscription id or timestamp.
 * toSummary builds a compact brace-delimited text from the carrier name, operator codes, slot and
 * subscription id.
 */
package app.telephony.sim;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionInfo;

import app.platform.services.DeviceInfo;

public class IccSubscription extends SimSubscription {

    private String iccId = "";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    IccSubscription(SubscriptionInfo info, long timestamp) {
        super(info, timestamp);
        if (DeviceInfo.getSdkVersion() > 21) {
            iccId = info.getIccId();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IccSubscription)) {
            return false;
        }
        IccSubscription that = (IccSubscription) o;
        // Uses instanceof rather than exact class, and compares only identity, operator, slot and
        // default flags, so a change in carrier name alone does not make two entries differ.
        return iccId.equals(that.iccId) && mcc == that.mcc && mnc == that.mnc && simSlot == that.simSlot && dataDefault == that.dataDefault && smsDefault == that.smsDefault && voiceDefault == that.voiceDefault;
    }

    @Override
    public int hashCode() {
        // Folds the compared fields with distinct multipliers and booleans as 1/0, keeping the
        // hash consistent with equals.
        int result = 2 + iccId.hashCode();
        result = 3 * result + mcc;
        result = 5 * result + mnc;
        result = 11 * result + simSlot;
        result = 13 * result + (dataDefault ? 1 : 0);
        result = 17 * result + (smsDefault ? 1 : 0);
        result = 19 * result + (voiceDefault ? 1 : 0);
        return result;
    }

    public String getIccId() {
        return iccId;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public String toSummary() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("si{");
        {
            if (null != carrierName) {
                sb.append("cn{");
                // Braces become parentheses so a carrier name cannot close the si{ block early;
                // for example, A{B} is written as A(B).
                sb.append(carrierName.replace("{", "(").replace("}", ")"));
                sb.append("}");
            }
            sb.append("mcc{").append(mcc).append("}");
            sb.append("mnc{").append(mnc).append("}");
            sb.append("ssi{").append(simSlot).append("}");
            sb.append("sid{").append(subscriptionId).append("}");
        }
        sb.append("}");
        return sb.toString();
    }
}
