/*
 * Forwards telephony data-activity values to IntValueListener callbacks and listens for
 * LISTEN_DATA_ACTIVITY only while listeners exist. PhoneStateObservable routes the platform's
 * data-activity callback into onCallForwardingChanged on a worker thread, and this class overrides
 * that hook to fan the value out.
 */
package app.event.monitor;

import android.telephony.PhoneStateListener;

import com.tm.netperform.Logger;

public class DataActivityObservable extends PhoneStateObservable<IntValueListener> {

	DataActivityObservable() {
	}

	@Override
	public void onCallForwardingChanged(int dataActivity) {
		super.onCallForwardingChanged(dataActivity);
		notifyDataActivity(dataActivity);
	}

	@Override
	void onLastListenerRemoved() {
		Logger.log(tag, "Unregister RODataActivityChangedListener");
		unregisterListener(PhoneStateListener.LISTEN_DATA_ACTIVITY);
	}

    protected void notifyDataActivity(int dataActivity) {
        for (IntValueListener listener : getListeners()) {
            listener.onValueChanged(dataActivity);
        }
    }

	@Override
	void onFirstListenerAdded() {
		Logger.log(tag, "Register RODataActivityChangedListener");
		registerListener(PhoneStateListener.LISTEN_DATA_ACTIVITY);
	}
}
