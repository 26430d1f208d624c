/*
 * Base for observables fed by one PhoneStateListener per instance. Each subclass adds listen flags
 * to pendingTypes, and the combined bitmask is re-registered with the telephony provider on every
 * change. Every platform callback is re-posted through runOnWorker to the computation executor and
 * then lands in one of the empty hook methods. Subclasses override those hooks to fan the values
 * out.
 */
package app.event.monitor;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;

import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class PhoneStateObservable<Listener> extends ListenerObservable<Listener> {

    /**
     * Listen flags currently registered with the phone state listener.
     */
    private final List<Integer> pendingTypes = new ArrayList<>();

    /**
     * Each callback first calls super, then captures its arguments into a task for runOnWorker, so
     * the calling thread returns without running subclass code.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallForwardingIndicatorChanged(final boolean forwarding) {
            super.onCallForwardingIndicatorChanged(forwarding);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    onMessageWaitingChanged(forwarding);
                }
            });
        }

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    handleCallState(state, incomingNumber);
                }
            });
        }

        // cellInfo is passed on as the same list reference the platform supplied.
        @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onCellInfoChanged(final List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    handleCellInfo(cellInfo);
                }
            });
        }

        @Override
        public void onCellLocationChanged(final CellLocation location) {
            super.onCellLocationChanged(location);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    handleCellLocation(location);
                }
            });
        }

        // Data activity is routed to onCallForwardingChanged, which is the hook that
        // DataActivityObservable overrides.
        @Override
        public void onDataActivity(final int direction) {
            super.onDataActivity(direction);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    onCallForwardingChanged(direction);
                }
            });
        }

        // The one-argument form goes to onDataActivityChanged. The two-argument form further down
        // feeds handleDataConnectionState, which DataConnectionObservable consumes.
        @Override
        public void onDataConnectionStateChanged(final int state) {
            super.onDataConnectionStateChanged(state);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    onDataActivityChanged(state);
                }
            });
        }

        // The message-waiting indicator goes to onMessageWaiting, a different hook from the
        // call-forwarding one above.
        @Override
        public void onMessageWaitingIndicatorChanged(final boolean waiting) {
            super.onMessageWaitingIndicatorChanged(waiting);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    onMessageWaiting(waiting);
                }
            });
        }

        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    handleServiceState(serviceState);
                }
            });
        }

        // The single-int form is routed to onSignalStrengthLevelChanged, while the SignalStrength
        // form below reaches handleSignalStrength.
        @Override
        public void onSignalStrengthChanged(final int asu) {
            super.onSignalStrengthChanged(asu);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    onSignalStrengthLevelChanged(asu);
                }
            });
        }

        @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    handleSignalStrength(signalStrength);
                }
            });
        }

        // Of the two data connection callbacks, only this one carries the network type.
        @Override
        public void onDataConnectionStateChanged(final int state, final int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    handleDataConnectionState(state, networkType);
                }
            });
        }
    };

    PhoneStateObservable() {
    }

    /**
     * Only the scheduling call is inside the try, so a failure to schedule is logged and the
     * platform callback never sees it. An exception thrown by the task itself happens later on the
     * executor, outside this try.
     */
    private void runOnWorker(final Runnable task) {
        try {
            Executors2.getComputationExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    task.run();
                }
            });
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    /**
     * ORs every non-null pending flag, starting from LISTEN_NONE. For example,
     * LISTEN_SERVICE_STATE (1) and LISTEN_SIGNAL_STRENGTHS (256) give 257. An empty list gives
     * LISTEN_NONE.
     */
    private int combinedMask() {
        int mask = PhoneStateListener.LISTEN_NONE;
        for (Integer pending : pendingTypes) {
            if (pending != null) {
                mask |= pending;
            }
        }
        return mask;
    }

    /**
     * These default hooks do nothing. A subclass overrides only the hooks that match the flags it
     * registers, and values for the other hooks are dropped.
     */
    public void onCallForwardingChanged(final int dataActivity) {}

    public void handleDataConnectionState(final int state, final int networkType) {}

    public void handleCallState(final int state, final String incomingNumber) {}

    public void handleCellLocation(final CellLocation location) {}

    public void handleServiceState(final ServiceState serviceState) {}

    public void handleSignalStrength(final SignalStrength signalStrength) {}

    public void handleCellInfo(final List<CellInfo> cellInfo) {}

    public void onMessageWaitingChanged(final boolean forwarding) {}

    public void onDataActivityChanged(final int state) {}

    public void onMessageWaiting(final boolean waiting) {}

    public void onSignalStrengthLevelChanged(final int asu) {}

    /**
     * Removes the listen flag and registers the phone state listener again for the remaining flags.
     *
     * @param type
     *            the listen flag to remove
     */
    final void unregisterListener(final Integer type) {
        // A flag that is not pending is ignored, so a repeated removal makes no provider call.
        if (pendingTypes.indexOf(type) > -1) {
            // type is an Integer, so this resolves to List.remove(Object) and removes the value,
            // not the element at that index. Changing the parameter to int would change that.
            pendingTypes.remove(type);
            TelephonyProvider sys = DeviceInfo.getTelephonyProvider();
            if (sys != null) {
                // The listener is first set to LISTEN_NONE, then set to the mask of the remaining
                // flags. When no flags remain, both calls pass LISTEN_NONE.
                sys.listenPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                sys.listenPhoneState(phoneStateListener, combinedMask());

                Logger.log(tag, "Unregister listener successful");
            }
        }
    }

	/**
	 * Adds the listen flag and registers the phone state listener for it, unless it is already registered.
	 *
	 * @param type
	 *            the listen flag to add
	 */
	final void registerListener(final Integer type) {
		// The flag is recorded before the provider lookup, so it stays pending even when the
		// provider is null and nothing is listened for.
		if (pendingTypes.indexOf(type) <= -1) {
            pendingTypes.add(type);
            if (phoneStateListener != null && type != null) {
                TelephonyProvider sys = DeviceInfo.getTelephonyProvider();
                if (sys != null) {
                    // Listening with the full mask keeps this listener's other pending flags
                    // active alongside the new one.
                    sys.listenPhoneState(phoneStateListener, combinedMask());
                    Logger.log(tag, "Register listener successful");
                }
            }
		} else {
            Logger.log(tag, "Listener already registered");
        }
	}
}
