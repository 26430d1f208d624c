/*
 * Tracks the roaming state and notifies RoamingStateListener callbacks only when that state
 * changes. The first listener caches the current state from the quota manager. It also subscribes
 * this object as cell info, battery and display listener on the TelephonyObservers from
 * getRequestCache, and the last listener unsubscribes it. Idle mode changes, battery broadcasts
 * and screen-off events each trigger a fresh query, which is compared with the cached value.
 */
package app.event.monitor;

import android.content.Intent;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.core.CoreMediator;
import app.event.roaming.RoamingInfo.RoamingState;
import app.signal.CellSignalInfo;

import com.tm.netperform.Logger;

public class RoamingObservable extends ListenerObservable<RoamingStateListener>
        implements BatteryListener, CellInfoListener, DisplayStateListener {

    /**
     * This is overwritten when the first listener arrives, so the state present at subscription is
     * never reported as a change.
     */
    private RoamingState roamingState = RoamingState.UNKNOWN;

    RoamingObservable() {
    }

    /**
     * An exception from the lookup is logged and leaves the cached state untouched. Listeners are
     * called only when the new value differs from the cached one.
     */
    private void updateRoamingState() {
        try {
            final RoamingState result = CoreMediator.getInstance().getQuotaManager().getRoamingState();

            if (roamingState != result) {
                roamingState = result;
                notifyRoamingState(result);
            }
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    @Override
    public void onIdleModeChanged(CellLocationInfo location) {
        updateRoamingState();
    }

    @Override
    public void onCellInfoChanged(CellRecord cellRecord) {
        // stub method
    }

    @Override
    public void onDisplayStateOn(CellSignalInfo signalInfo) {
        // stub method
    }

    @Override
    public void onBatteryChanged(Intent intent) {
        updateRoamingState();
    }

    @Override
    public void onDisplayStateOn(DisplayStateObservable.DisplayState ignored) {
        // stub method
    }

    @Override
    public void onDisplayStateOff(DisplayStateObservable.DisplayState ignored) {
        updateRoamingState();
    }

    @Override
    void onLastListenerRemoved() {
        Logger.log(tag, "Unregister RORoamingStateChangedListener");
        TelephonyObservers observers = CoreMediator.getInstance().getRequestCache();
        if (observers != null) {
            // The casts pick the removeListener overload for each interface. This object
            // implements all three interfaces, so an uncast call would not compile as ambiguous.
            observers.removeListener((CellInfoListener) this);
            observers.removeListener((BatteryListener) this);
            observers.removeListener((DisplayStateListener) this);
        }
    }

    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register RORoamingStateChangedListener");
        // This read sits outside any try, so a failure here propagates out of addListener, unlike
        // in updateRoamingState.
        roamingState = CoreMediator.getInstance().getQuotaManager().getRoamingState();
        TelephonyObservers observers = CoreMediator.getInstance().getRequestCache();
        if (observers != null) {
            observers.addListener((CellInfoListener) this);
            observers.addListener((BatteryListener) this);
            observers.addListener((DisplayStateListener) this);
        }
    }

    protected void notifyRoamingState(RoamingState roamingState) {
        for (RoamingStateListener listener : getListeners()) {
            listener.onRoamingStateChanged(roamingState);
        }
    }
}
