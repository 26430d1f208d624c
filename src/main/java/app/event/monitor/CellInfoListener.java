package app.event.monitor;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.signal.CellSignalInfo;

/**
 * Callback interface for all signal strength and cell location related changes.
 *
 */
public interface CellInfoListener {

    /**
     * Invoked when a signal strength record is dispatched
     *
     * @param newRecord the signal strength information of the record
     * @see CellInfoListener#onIdleModeChanged(app.cell.CellLocationInfo)
     **/
    void onDisplayStateOn(CellSignalInfo newRecord);

    /**
     * Invoked for every dispatched signal strength, cell location or cell info record
     *
     * @param newRecord any new signal or cell location record
     * @see CellInfoListener#onDisplayStateOn(app.signal.CellSignalInfo)
     */
    void onCellInfoChanged(CellRecord newRecord);

    /**
     * Invoked when a cell location record is dispatched
     *
     * @param newRecord the cell location information of the record
     * @see CellInfoListener#onDisplayStateOn(app.signal.CellSignalInfo)
     */
    void onIdleModeChanged(CellLocationInfo newRecord);
}
