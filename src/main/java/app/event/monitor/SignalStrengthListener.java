/*
 * Package-private callback receiving the signal strength already wrapped as CellSignalInfo.
 */
package app.event.monitor;

import app.signal.CellSignalInfo;

interface SignalStrengthListener {
    void onSignalInfoChanged(CellSignalInfo signalInfo);
}
