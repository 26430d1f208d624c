/*
 * Callback receiving a data connection state together with its network type.
 */
package app.event.monitor;

public interface DataConnectionStateListener {
	void onDataConnectionStateChanged(int state, int networkType);
}
