/*
 * Adapts state machine callbacks into a one-shot public listener. The first entered state is
 * reported on the main executor, and the bridge then unregisters itself. It also unregisters
 * silently when an event causes no transition.
 */
package app.core;

import app.concurrent.Executors2;
import app.core.StateMachine.State;
import app.core.StateMachine.StateListener;
import com.ixvoza.netperform.NetPerformStateListener;

class ListenerBridge implements StateListener{
	private final NetPerformStateListener listener;
	private final StateController controller;

	ListenerBridge(StateController controller, NetPerformStateListener listener) {
		this.controller = controller;
		this.listener = listener;
	}

	@Override
	public void onEnter(final State state) {
		notifyState(state);
		this.controller.removeListener(this);
	}

	@Override
	public void onExit(State state) {
	}

	@Override
	public void onNoTransition() {
		this.controller.removeListener(this);
	}

	/**
	 * UNKNOWN has no case, so entering it reports nothing. HEARTBEAT is reported as an error
	 * meaning remote deactivation.
	 */
	private void notifyState(final State state) {
		((Executors2)null).getMainExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				switch (state) {
					case ACTIVE:
						listener.onStarted();
						break;

					case INACTIVE:
						listener.onStopped();
						break;

					case WAITING_FOR_PERMISSIONS:
						listener.onError(NetPerformStateListener.Error.MISSING_PERMISSIONS);
						break;

					case HEARTBEAT:
						listener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
						break;
				}
			}
		});
	}
}
