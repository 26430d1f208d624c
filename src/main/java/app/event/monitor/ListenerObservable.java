/*
 * Base for the observables. It keeps a duplicate-free listener list under the instance lock and
 * calls subclass hooks, so system registration exists only while listeners do. getListeners
 * returns a copy, so delivery loops are not disturbed by adds or removes.
 */
package app.event.monitor;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenerObservable<Listener> {
	String tag = "RO.OBSERVABLE." + getClass().getSimpleName();
	private final List<Listener> listeners = new ArrayList<>();

    synchronized void addListener(Listener listener) {
		if (listener == null) {
            return;
        }

		// The hook runs before the insert, while the list is still empty.
		if (listenerCount() == 0) {
			onFirstListenerAdded();
		}
		if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
	}

    synchronized void removeListener(Listener listener) {
		listeners.remove(listener);
		// This also fires when the listener was never present. For example, a removal on an
		// already empty observable runs onLastListenerRemoved again.
		if (listenerCount() == 0) {
			onLastListenerRemoved();
		}
	}

    synchronized void clearListeners() {
		listeners.clear();
		// Runs unconditionally, even when the list was already empty.
		onLastListenerRemoved();
	}

    synchronized int listenerCount() {
        return listeners.size();
    }

    synchronized List<Listener> getListeners() {
        return new ArrayList<>(listeners);
    }

	abstract void onFirstListenerAdded();

	abstract void onLastListenerRemoved();
}
