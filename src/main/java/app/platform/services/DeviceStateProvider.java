package app.platform.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import app.core.CoreMediator;
import app.core.battery.BatteryStatus;
import app.system.api.DeviceState;

import com.tm.netperform.ReflectiveCaller;

/**
 * {@link DeviceState} on the platform: the battery's level, a call placed through the dialer
 * (ACTION_CALL, needs CALL_PHONE) and ended through the telecom service (API 28 on), before that
 * through the telephony service's hidden interface.
 */
class DeviceStateProvider implements DeviceState {

    private final Context context;

    DeviceStateProvider(Context context) {
        this.context = context;
    }

    @Override
    public int getBatteryLevel() {
        return new BatteryStatus(context).getLevel();
    }

    @Override
    public void dial(String number) {
        Intent call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(call);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void endCall() {
        try {
            if (DeviceInfo.getSdkVersion() >= 28) {
                context.getSystemService(TelecomManager.class).endCall();
            } else {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Object iTelephony = new ReflectiveCaller(telephony, TelephonyManager.class).invoke("getITelephony", telephony);
                if (iTelephony != null) {
                    new ReflectiveCaller(iTelephony, iTelephony.getClass()).invoke("endCall", iTelephony);
                }
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }
}
