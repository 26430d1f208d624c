/*
 * Callback receiving a roaming state value.
 */
package app.event.monitor;

import app.event.roaming.RoamingInfo.RoamingState;

public interface RoamingStateListener {
    void onRoamingStateChanged(RoamingState state);
}
