/*
 * Single entry point that owns one observable per event kind and routes each addListener or
 * removeListener overload to it by the listener's declared type. Every observable is built in the
 * constructor. For the observables whose code is shown, system registration starts only when the
 * first listener arrives. RoamingObservable subscribes itself back for cell info, battery and
 * display events, so roaming listeners indirectly keep those observables active. clearAll empties
 * every observable and runs its teardown.
 */
package app.event.monitor;

import android.content.Context;

public class TelephonyObservers {

	/**
	 * Each field is assigned only in the constructor, so the add and remove overloads use them
	 * without null checks.
	 */
	private SignalStrengthObservable signalStrengthObservable = null;
	private CellInfoMonitor connectionObservable = null;
	private WifiReceiver locationObservable = null;
	private AudioModeMonitor serviceObservable = null;
    private SubscriptionObservable subscriptionObservable = null;
    private DataActivityObservable dataActivityObservable = null;
	private CellLocationMonitor activityObservable = null;
    private VolteStateReceiver cellObservable = null;
    private PowerStateReceiver cellInfoObservable = null;
    private BatteryReceiver networkObservable = null;
	private DisplayStateObservable displayObservable = null;
	private RoamingObservable roamingObservable = null;
    private DataConnectionObservable connectionStateObservable = null;
    private PackageReceiver intentObservable = null;
    private BackgroundRestrictionObservable restrictionObservable = null;
    private ServiceStateObservable serviceStateObservable = null;
    private CallStateMonitor callObservable = null;

	/**
	 * Observables that need a Context get it here. The PhoneStateObservable subclasses take none
	 * and reach the telephony provider through DeviceInfo when they register.
	 */
	public TelephonyObservers(Context context){
		signalStrengthObservable = new SignalStrengthObservable();
		connectionObservable = new CellInfoMonitor();
        locationObservable = new WifiReceiver(context);
		subscriptionObservable = new SubscriptionObservable();
		serviceObservable = new AudioModeMonitor();
        dataActivityObservable = new DataActivityObservable();
        activityObservable = new CellLocationMonitor();
        cellObservable = new VolteStateReceiver(context);
        cellInfoObservable = new PowerStateReceiver(context);
		networkObservable = new BatteryReceiver(context);
        displayObservable = new DisplayStateObservable(context);
        roamingObservable = new RoamingObservable();
        connectionStateObservable = new DataConnectionObservable();
        intentObservable = new PackageReceiver(context);
        restrictionObservable = new BackgroundRestrictionObservable(context);
        serviceStateObservable = new ServiceStateObservable();
        callObservable = new CallStateMonitor();
	}

	// ----------- Signal Strength -----------------
	void addListener(SignalStrengthListener listener) {
        // Package-private, as is the matching removeListener, because SignalStrengthListener
        // itself is package-private.
        signalStrengthObservable.addListener(listener);
	}

	void removeListener(SignalStrengthListener listener) {
        signalStrengthObservable.removeListener(listener);
	}

	// ----------- CellInfo -----------------
	public void addListener(CellInfoListener listener) {
		// The overload is chosen at compile time from the declared type. A listener implementing
		// several listener interfaces must therefore be cast, as RoamingObservable does.
		connectionObservable.addListener(listener);
	}

	public void removeListener(CellInfoListener listener) {
		connectionObservable.removeListener(listener);
	}

	// ----------- WifiInfo -----------------
	public void addListener(WifiListener listener) {
		// WifiListener listeners go to the WifiReceiver held in locationObservable.
		locationObservable.addListener(listener);
	}

	public void removeListener(AudioModeListener listener) {
		serviceObservable.removeListener(listener);
	}

	// ----------- SubscriptionId -----------------
	public void addListener(ServiceListener listener) {
		// The first subscription listener starts the platform subscription listener and the
		// five-minute task in SubscriptionObservable.
		subscriptionObservable.addListener(listener);
	}

    // ----------- Data Activity -----------------
	public void removeListener(IntValueListener listener) {
        // Removing the last IntValueListener drops LISTEN_DATA_ACTIVITY from the data-activity
        // observable's phone-state mask.
        dataActivityObservable.removeListener(listener);
	}

    // ----------- AudioMode -----------------
	public void addListener(AudioModeListener listener) {
		serviceObservable.addListener(listener);
	}

	// ----------- Cell Location -----------------
	void removeListener(CellLocationListener listener) {
		activityObservable.removeListener(listener);
	}

	public void addListener(IntValueListener listener) {
        dataActivityObservable.addListener(listener);
	}

    // ----------- Power State -----------------
    public void removeListener(PowerStateListener listener) {
        cellInfoObservable.removeListener(listener);
    }

	void addListener(CellLocationListener listener) {
		activityObservable.addListener(listener);
	}

	// ----------- Battery listeners -----------------
	public void removeListener(BatteryListener listener) {
		// RoamingObservable also removes itself through this overload when its last roaming
		// listener goes.
		networkObservable.removeListener(listener);
	}

	// ----------- VolteStateListener -----------------
    public void addListener(VolteStateListener listener) {
        // VolteStateListener listeners go to the VolteStateReceiver instance.
        cellObservable.addListener(listener);
    }

	// ----------- Display State listeners -------------
	public void removeListener(DisplayStateListener listener) {
		// Detaches from the display observable.
		displayObservable.removeListener(listener);
	}

	// ----------- PowerState listeners -----------------
	public void addListener(PowerStateListener listener) {
		cellInfoObservable.addListener(listener);
	}

    // ----------- Roaming State listeners -------------
	public void removeListener(RoamingStateListener listener) {
		// Removing the last roaming listener also unsubscribes RoamingObservable from the cell
		// info, battery and display observables.
		roamingObservable.removeListener(listener);
	}

	// ----------- Battery listeners ---------------------
    public void addListener(BatteryListener listener) {
        networkObservable.addListener(listener);
    }

    // ----------- Display State listeners -------------
	public void addListener(DisplayStateListener listener) {
		// The first display listener registers the screen on/off receiver. RoamingObservable adds
		// itself here while it has roaming listeners.
		displayObservable.addListener(listener);
	}

	// ----------- Connection State listeners --------------------
    public void removeListener(DataConnectionStateListener listener) {
        // The last removal drops LISTEN_DATA_CONNECTION_STATE from that observable's phone-state
        // mask.
        connectionStateObservable.removeListener(listener);
    }

	// ----------- Intent listeners -------------
	public void removeListener(IntentListener listener) {
        intentObservable.removeListener(listener);
	}

	// ----------- Roaming State listeners -------------
	public void addListener(RoamingStateListener listener) {
		// The first roaming listener makes RoamingObservable read the current state and subscribe
		// itself through the CellInfoListener, BatteryListener and DisplayStateListener overloads.
		roamingObservable.addListener(listener);
	}

	// ----------- Service State listeners -------------------------
    public void removeListener(ServiceStateListener listener) {
        serviceStateObservable.removeListener(listener);
    }

	// ----------- Connection State listeners --------------------
    public void addListener(DataConnectionStateListener listener) {
        connectionStateObservable.addListener(listener);
    }

	// ----------- Intent listeners -------------
	public void addListener(IntentListener listener) {
        intentObservable.addListener(listener);
	}

    // ----------- Call State listeners ----------------
    public void removeListener(CallStateListener listener) {
        callObservable.removeListener(listener);
    }

    // ----------- Restrict Background listeners -------------
    public void addListener(RestrictBackgroundListener listener) {
        // Whether a receiver is registered depends on the restrict-background feature flag at the
        // moment the first listener is added.
        restrictionObservable.addListener(listener);
    }

    // ----------- Service State listeners -------------------------
    public void addListener(ServiceStateListener listener) {
        // The first service state listener adds LISTEN_SERVICE_STATE to that observable's
        // phone-state mask.
        serviceStateObservable.addListener(listener);
    }

    // ----------- Call State listeners ----------------
    public void addListener(CallStateListener listener) {
        // CallStateListener listeners go to the CallStateMonitor instance.
        callObservable.addListener(listener);
    }

	/**
	 * On ListenerObservable-based observables, clearListeners runs the teardown even when the
	 * observable is already empty, so a second clearAll repeats it. For example,
	 * SubscriptionObservable cancels its task again, while the phone-state observables find their
	 * flag gone and make no provider call.
	 */
	public void clearAll() {
		signalStrengthObservable.clearListeners();
		connectionObservable.clearListeners();
        locationObservable.clearListeners();
		subscriptionObservable.clearListeners();
		serviceObservable.clearListeners();
        dataActivityObservable.clearListeners();
        activityObservable.clearListeners();
        cellObservable.clearListeners();
        cellInfoObservable.clearListeners();
        networkObservable.clearListeners();
        displayObservable.clearListeners();
        roamingObservable.clearListeners();
        connectionStateObservable.clearListeners();
        intentObservable.clearListeners();
        restrictionObservable.clearListeners();
        serviceStateObservable.clearListeners();
        callObservable.clearListeners();
	}
}
