package app.event.roaming;

import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;

/**
 * Whether the phone is roaming, as the core's getQuotaManager answers it: RoamingObservable
 * notifies its listeners when the state changes, NetworkHelper asks it for a given SIM.
 */
public class RoamingInfo {

    public enum RoamingState {
        UNKNOWN,
        HOME,
        ROAMING
    }

    public boolean isRoaming(TelephonyProvider telephony) {
        return telephony != null && telephony.isNetworkRoaming();
    }

    public RoamingState getRoamingState() {
        TelephonyProvider telephony = DeviceInfo.getTelephonyProvider();
        if (telephony == null) {
            return RoamingState.UNKNOWN;
        }
        return isRoaming(telephony) ? RoamingState.ROAMING : RoamingState.HOME;
    }
}
