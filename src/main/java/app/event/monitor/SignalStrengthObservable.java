/*
 * Converts raw SignalStrength updates into CellSignalInfo and delivers them to
 * SignalStrengthListener callbacks. It listens for LISTEN_SIGNAL_STRENGTHS only while listeners
 * exist. Updates arrive on a worker thread through handleSignalStrength.
 */
package app.event.monitor;

import android.annotation.TargetApi;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import app.core.CoreMediator;
import app.signal.CellSignalInfo;

import com.tm.netperform.Logger;

public class SignalStrengthObservable extends PhoneStateObservable<SignalStrengthListener> {

	SignalStrengthObservable() {
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void handleSignalStrength(SignalStrength signalStrength) {
		super.handleSignalStrength(signalStrength);
		// One CellSignalInfo is built per update and shared by all listeners. A failure in
		// construction, logging or any listener is logged and ends delivery to the remaining
		// listeners.
		try {
            CellSignalInfo signalInfo = new CellSignalInfo(signalStrength);
			Logger.log(tag, "update signal level: " + signalInfo.getDbm() + " dBm");
            notifySignalStrength(signalInfo);
		} catch (Exception ex) {
			CoreMediator.logException(ex);
		}
	}

	@Override
	void onLastListenerRemoved() {
		Logger.log(tag, "Unregister ROSignalStrengthChangedListener");
		unregisterListener(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	void onFirstListenerAdded() {
		Logger.log(tag, "Register ROSignalStrengthChangedListener");
		registerListener(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	protected void notifySignalStrength(CellSignalInfo signalInfo) {
		for (SignalStrengthListener listener : getListeners()) {
			listener.onSignalInfoChanged(signalInfo);
		}
	}
}
