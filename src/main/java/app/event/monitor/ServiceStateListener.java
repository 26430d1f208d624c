/*
 * Callback receiving the ServiceState object from the telephony listener.
 */
package app.event.monitor;

import android.telephony.ServiceState;

public interface ServiceStateListener {
	void onServiceStateChanged(ServiceState serviceState);
}
