/*
 * Callback receiving each cell location record that CellLocationMonitor dispatches.
 */
package app.event.monitor;

import app.cell.CellLocationInfo;

interface CellLocationListener {
    void onCellLocationInfoChanged(CellLocationInfo cellLocation);
}
