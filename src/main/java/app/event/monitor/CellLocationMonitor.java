/*
 * Turns platform cell location changes into CellLocationInfo records for CellLocationListener
 * listeners. The phone state mask LISTEN_CELL_LOCATION is registered in onFirstListenerAdded and
 * removed in onLastListenerRemoved. On each change, handleCellLocation reads the current network
 * operator code, name and country from the TelephonyProvider and combines them with the platform
 * location before notifying.
 */
package app.event.monitor;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import app.cell.CellLocationInfo;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;
import app.telephony.sim.OperatorInfo;
import com.tm.netperform.Logger;

/**
 * Observes cell location changes and notifies listeners via {@link #notifyCellLocationChanged(app.cell.CellLocationInfo)}
 *
 */
public class CellLocationMonitor extends PhoneStateObservable<CellLocationListener> {

    /**
     * Obtained once at construction and queried again on every location change.
     */
    private TelephonyProvider telephony;

    CellLocationMonitor() {
        super();
        telephony = DeviceInfo.getTelephonyProvider();
    }

    /**
     * Fetch cell location and operator info and notify listeners
     */
    @Override
    public void handleCellLocation(CellLocation cellLocation) {
        // Built fresh for each event, so the record carries the network operator values read at
        // that moment.
        OperatorInfo operator = new OperatorInfo(OperatorInfo.NetworkType.NETWORK);
        operator.setOperatorCode(telephony.getNetworkOperator());
        operator.setOperatorName(telephony.getNetworkOperatorName());
        operator.setCountryCode(telephony.getNetworkCountryIso());
        // Listeners receive the converted record, never the platform CellLocation itself.
        notifyCellLocationChanged(CellLocationInfo.fromCellLocation(cellLocation, operator));
    }

    /**
     * Unregister any receivers
     */
    @Override
    void onLastListenerRemoved() {
        Logger.log(tag, "Unregister ROCellLocationChangedListener (native)");

        /* Remove the listener to unsubscribe */
        unregisterListener(Integer.valueOf(PhoneStateListener.LISTEN_CELL_LOCATION));
    }

    /**
     * Register the cell location listener
     */
    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register ROCellLocationChangedListener (native)");
        /* add cell location listener */
        registerListener(Integer.valueOf(PhoneStateListener.LISTEN_CELL_LOCATION));
    }

    /**
     * Every listener gets the same record instance.
     */
    protected void notifyCellLocationChanged(CellLocationInfo cellLocation) {
        for(CellLocationListener listener : getListeners()) {
            listener.onCellLocationInfoChanged(cellLocation);
        }
    }

}
