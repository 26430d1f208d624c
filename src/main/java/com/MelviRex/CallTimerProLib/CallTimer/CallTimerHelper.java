package com.MelviRex.CallTimerProLib.CallTimer;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.MelviRex.util.AppHelper;

/**
 * Ends or answers the current call: through TelecomManager (Android 9 and 8 up), else through the
 * telephony service's hidden endCall.
 */
public class CallTimerHelper {

    public static void endCall(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
            return;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            java.lang.reflect.Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object telephony = getITelephony.invoke(tm);
            telephony.getClass().getMethod("endCall").invoke(telephony);
        } catch (Exception e) {
            AppHelper.report(e);
        }
    }

    public static void answerCall(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
        }
    }

    /** Turns mobile data on or off; needs the system's MODIFY_PHONE_STATE, else it throws. */
    public static void setDataEnabled(Context context, boolean enabled) {
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enabled);
    }
}
