/*
 * Decides which event the shared state machine receives. ACTIVATE and HEARTBEAT requests are
 * resolved again from opt-in, connectivity and the heartbeat preference. DEACTIVATE and
 * NO_PERMISSIONS are passed straight through.
 */
package app.core;

import app.core.StateMachine.Event;
import app.core.StateMachine.StateListener;
import app.prefs.AppPrefs;
import com.tm.netperform.Logger;
import com.tm.netperform.OptInManager;

public class StateController {

	/**
	 * Static, so constructing another StateController replaces the machine, and its listener, for
	 * every instance.
	 */
	private static StateMachine machine;

	StateController(StateListener listener) {
		machine = StateMachine.create(listener);
	}
	
	/**
	 * Checks run in priority order: not opted in gives DEACTIVATE, then missing connectivity gives
	 * NO_PERMISSIONS, and finally the heartbeat preference picks HEARTBEAT over ACTIVATE.
	 */
	private void updateFromConditions() {
		if (isActive()) {
			if(hasPermissions()){
				if(isHeartbeatAllowed()){
					machine.handleEvent(Event.HEARTBEAT);
				} else {
					machine.handleEvent(Event.ACTIVATE);
				}
			} else {
				machine.handleEvent(Event.NO_PERMISSIONS);
			}
		} else {
			machine.handleEvent(Event.DEACTIVATE);
		}
	}
	
	private boolean isHeartbeatAllowed() {
		return AppPrefs.isHeartBeatState();
	}

	private boolean hasPermissions() {
		return CoreMediator.getConnectivity().isAvailable();
	}

	private boolean isActive() {
		return OptInManager.isOptedIn();
	}

	/**
	 * A request may cause no state change, for example ACTIVATE while ACTIVE, and in that case
	 * listeners get onNoTransition.
	 */
	public void requestState(Event event) {
		Logger.log(StateController.class, "updateState:" + event.name());
		switch (event) {
			case ACTIVATE:
				updateFromConditions();
				break;
			case DEACTIVATE:
				machine.handleEvent(Event.DEACTIVATE);
				break;
			case NO_PERMISSIONS:
				machine.handleEvent(Event.NO_PERMISSIONS);
				break;
			case HEARTBEAT:
				updateFromConditions();
				break;
		}
	}

	public void deactivate() {
		requestState(Event.DEACTIVATE);
	}	
	
	
	public void heartbeat() {
		requestState(Event.HEARTBEAT);
	}
	
	public void activate() {
		requestState(Event.ACTIVATE);
	}
	
	public StateMachine.State getState() {
		return machine.getState();
	}
	
	/**
	 * False only for UNKNOWN and INACTIVE.
	 */
	public boolean isActiveOrPending() {
		return machine.getState() == StateMachine.State.ACTIVE ||
				machine.getState() == StateMachine.State.WAITING_FOR_PERMISSIONS ||
				machine.getState() == StateMachine.State.HEARTBEAT;
	}
	
	public void removeListener(StateListener l) {
		machine.removeListener(l);
	}

	/**
	 * start behaves exactly like activate.
	 */
	public void start() {
		requestState(Event.ACTIVATE);
	}

	public void addListener(StateListener l) {
		machine.addListener(l);
	}

	/**
	 * The heartbeat module stored a new activation; the state is derived again from the
	 * heartbeat pref it set.
	 */
	public void onHeartBeatActivated() {
		requestState(Event.HEARTBEAT);
	}

	/**
	 * The heartbeat module was deactivated (by the server or on expiry); the state is derived again
	 * from the heartbeat pref it cleared.
	 */
	public void onHeartBeatDeactivated() {
		requestState(Event.HEARTBEAT);
	}
}
