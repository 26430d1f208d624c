package app.event.monitor;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import java.util.ArrayList;
import java.util.List;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.cell.CellRecord.RecordKind;
import app.core.CoreMediator;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;
import app.signal.CellSignalInfo;
import app.signal.SignalTracker;
import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

/**
 * Observes cells and their information from multiple sources and dispatches the cell records to
 * registered listeners.
 * <p>
 * While the network is roaming, the full cell info list is dispatched, otherwise a record
 * built from the latest signal strength or cell location change.
 */
public class CellInfoMonitor extends PhoneStateObservable<CellInfoListener>
        implements SignalStrengthListener, CellLocationListener {

    /**
     * May be null. Every callback and registration checks it first.
     */
    private TelephonyProvider telephony;

    private SignalTracker signalTracker;

    CellInfoMonitor() {
        super();
        telephony = DeviceInfo.getTelephonyProvider();
        signalTracker = new SignalTracker();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void handleCellInfo(List<CellInfo> cellInfo) {
        // The base class handles the list first. After that, only registered cells are dispatched,
        // and an empty result sends nothing.
        super.handleCellInfo(cellInfo);

        if (cellInfo == null)
            return;

        List<CellInfo> registeredCells = new ArrayList<>();
        for (CellInfo info : cellInfo) {
            if (info.isRegistered()) {
                registeredCells.add(info);
            }
        }

        if (!registeredCells.isEmpty()) {
            dispatchCellInfoList(CellRecord.RecordKind.CELL_INFO, registeredCells);
        }
    }

    /**
     * Unregister any receivers
     */
    @Override
    void onLastListenerRemoved() {
        Logger.log(tag, "Unregister ROCellInfoChangedListener");

        // The cell info mask and both request cache registrations are removed on every API level.
        unregisterListener(Integer.valueOf(PhoneStateListener.LISTEN_CELL_INFO));
        CoreMediator.getInstance().getRequestCache().removeListener((SignalStrengthListener) this);
        CoreMediator.getInstance().getRequestCache().removeListener((CellLocationListener) this);
    }

    /**
     * Fetch list of cell information from Android framework and dispatch list to listeners
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void dispatchCellInfo(CellRecord.RecordKind cellInfoUpdateSource) {
        if(telephony == null) {
            return;
        }
        List<CellInfo> result = telephony.getAllCellInfoList();
        dispatchCellInfoList(cellInfoUpdateSource, result);
    }

    /**
     * Dispatch list of cell information to listeners
     *
     * @param cellInfoUpdateSource record kind
     * @param result               list of cells
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void dispatchCellInfoList(CellRecord.RecordKind cellInfoUpdateSource, List<CellInfo> result) {
        /* the current time is used unless the cell info carries its own timestamp */
        long baseTimestamp = Clock.now();
        long bootTimestamp = baseTimestamp - SystemClock.elapsedRealtime();

        for (CellInfo info : result) {
            // On API 17 and later each cell's own timestamp in nanoseconds since boot replaces Clock.now().
            // For example, 5,000,000,000 ns becomes the boot time plus 5000 ms.
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                baseTimestamp = bootTimestamp + DateFormatter.nanosToMillis(info.getTimeStamp());
            }
            notifyCellInfoChanged(new CellRecord(baseTimestamp, info, cellInfoUpdateSource));
        }
    }

    @Override
    public void onSignalInfoChanged(CellSignalInfo signal) {
        if(telephony == null) {
            return;
        }

        // While roaming, the full cell list is re-read and dispatched. Otherwise a single record
        // is built from the tracked signal.
        if (telephony.isNetworkRoaming()) {
            dispatchCellInfo(RecordKind.SIGNAL_STRENGTH);
        } else {
            // The new signal is applied before the cell infos, and the current signal is read only
            // after both updates.
            signalTracker.updateSignal(signal);
            signalTracker.updateFromCellInfos(telephony.getAllCellInfoList());

            notifyCellInfoChanged(
                    new CellRecord(
                            Clock.now(),
                            signalTracker.getCurrentSignal(),
                            CoreMediator.getLocationData(telephony),
                            RecordKind.SIGNAL_STRENGTH));
        }
    }

    @Override
    public void onCellLocationInfoChanged(CellLocationInfo location) {
        if(telephony == null) {
            return;
        }

        if (telephony.isNetworkRoaming()) {
            dispatchCellInfo(RecordKind.CELL_LOCATION);
        } else {
            // A location-only record carries an empty CellSignalInfo rather than null.
            notifyCellInfoChanged(new CellRecord(Clock.now(), new CellSignalInfo(), location,
                    RecordKind.CELL_LOCATION));
        }
    }

    /**
     * Register the receivers
     */
    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register ROCellInfoChangedListener");

        if(telephony == null) {
            return;
        }

        // LISTEN_CELL_INFO is added only if roaming at the moment of the first listener. Roaming
        // is not checked again later.
        if (telephony.isNetworkRoaming()) {
            registerListener(Integer.valueOf(PhoneStateListener.LISTEN_CELL_INFO));
        }

        // Both request cache callbacks are registered whether or not the network is roaming.
        CoreMediator.getInstance().getRequestCache().addListener((SignalStrengthListener) this);
        CoreMediator.getInstance().getRequestCache().addListener((CellLocationListener) this);
    }

    /**
     * dispatch the event to all listeners
     *
     * @param newRecord the new cell info record
     */
    protected void notifyCellInfoChanged(CellRecord newRecord) {
        // SIGNAL_STRENGTH records also go to onDisplayStateOn, and CELL_LOCATION records also go
        // to onIdleModeChanged. Every record reaches onCellInfoChanged.
        for (CellInfoListener listener : getListeners()) {
            if (newRecord.matchesSource(RecordKind.SIGNAL_STRENGTH)) {
                listener.onDisplayStateOn(newRecord.getSignalStrength());
            }

            if (newRecord.matchesSource(RecordKind.CELL_LOCATION)) {
                listener.onIdleModeChanged(newRecord.getLocation());
            }

            listener.onCellInfoChanged(newRecord);
        }
    }
}
