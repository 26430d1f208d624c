package com.tm.netperform;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a Parcelable of the SDK in an Intent as marshalled bytes, so that an alarm's intent,
 * which passes through the system, holds no class the system cannot read.
 */
public final class IntentExtras {

    private IntentExtras() {
    }

    public static Intent putExtra(Intent intent, String key, Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(value, 0);
            intent.putExtra(key, parcel.marshall());
        } finally {
            parcel.recycle();
        }
        return intent;
    }

    public static Parcelable getExtra(Intent intent, String key) {
        byte[] bytes = intent.getByteArrayExtra(key);
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return parcel.readParcelable(IntentExtras.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
