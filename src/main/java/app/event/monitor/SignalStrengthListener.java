package app.event.monitor;

import app.signal.CellSignalInfo;

/**
 * Package-private. Listeners receive the signal already wrapped in CellSignalInfo.
 */
interface SignalStrengthListener {
    void onSignalStrengthChanged3(CellSignalInfo signalInfo);
}
