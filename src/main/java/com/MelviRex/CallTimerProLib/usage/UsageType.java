package com.MelviRex.CallTimerProLib.usage;

import android.content.Context;

import com.gary.NoTePases.R;

import java.util.Locale;

import obvovio.calltimer.DataUnit;

/**
 * The three kinds of plan usage; the ordinal is the rule category stored in the database. Calls
 * count in minutes, SMS in messages, data in bytes.
 */
public enum UsageType {
    CALL(R.string.Calls),
    SMS(R.string.Sms),
    DATA(R.string.Data);

    private final int labelRes;

    UsageType(int labelRes) {
        this.labelRes = labelRes;
    }

    public String getLabel(Context context) {
        return context.getString(labelRes);
    }

    public String getName() {
        return name();
    }

    /** The amount without its unit; data in the largest unit it reaches, with the given decimals. */
    public String formatAmount(long amount, int decimals) {
        if (this != DATA) {
            return String.valueOf(amount);
        }
        DataUnit unit = DataUnit.forBytes(amount);
        return String.format(Locale.US, "%." + decimals + "f", amount / (double) unit.getBytes());
    }

    public String getUnitLabel(Context context, long amount) {
        if (this == CALL) {
            return context.getString(R.string.Minutes);
        }
        return this == SMS ? context.getString(R.string.Sms) : DataUnit.forBytes(amount).name();
    }
}
