package com.raltatia.datacollection.measurements.base;

import android.os.Build;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * The radio that carries data (the packet-switched registration's access network technology,
 * TelephonyManager NETWORK_TYPE_*, from API 30) and the NR state of that registration. Data over
 * NR is named "NR_SA"; otherwise the name is empty.
 */
public class DataStateListener implements TelephonyStateListener {
    public Integer dataNetworkType;
    public Integer nrState;

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        dataNetworkType = null;
        nrState = null;
        if (Build.VERSION.SDK_INT < 30 || serviceState == null) {
            return;
        }
        for (NetworkRegistrationInfo info : serviceState.getNetworkRegistrationInfoList()) {
            if ((info.getDomain() & NetworkRegistrationInfo.DOMAIN_PS) != 0
                    && info.getTransportType() == AccessNetworkConstants.TRANSPORT_TYPE_WWAN) {
                dataNetworkType = info.getAccessNetworkTechnology();
                nrState = CellStateListener.nrState(info.toString());
            }
        }
    }

    @Override
    public void onSignalStrengthChanged(SignalStrength signalStrength) {
    }

    @Override
    public String getNetworkName() {
        return dataNetworkType != null && dataNetworkType == TelephonyManager.NETWORK_TYPE_NR ? "NR_SA" : "";
    }

    @Override
    public Integer getCellValue() {
        return nrState;
    }

    @Override
    public Integer getSecondaryValue() {
        return dataNetworkType;
    }
}
