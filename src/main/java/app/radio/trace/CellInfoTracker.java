package app.radio.trace;

import android.os.Build;
import android.telephony.CellInfo;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.core.CoreMediator;
import app.event.monitor.CellInfoListener;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;
import app.signal.CellSignalInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the most recent cell records reported to it.
 */
public class CellInfoTracker implements CellInfoListener
{
    private List<CellRecord> cells = new ArrayList<>(2);

    public CellInfoTracker()
    {
        // Registers itself at construction, so records arrive once the instance exists.
        CoreMediator.getInstance().getRequestCache().addListener(this);
    }

    /**
     * Keeps only records of other locations less than 1000 ms from the new one, then appends the
     * new record. E.g. new record at t=5000: a different cell at 4200 stays, one at 3900 or any at
     * the same location is dropped.
     */
    private synchronized void addCell(CellRecord record)
    {
        try
        {
            List<CellRecord> tmp = new ArrayList<>();
            for (CellRecord cell : this.cells)
            {
                // keep records of other cells seen within the last second
                if (Math.abs(cell.getTimestamp() - record.getTimestamp()) < 1000L &&
                    !cell.getLocation().equals(record.getLocation()))
                {
                    tmp.add(cell);
                }
            }

            this.cells.clear();
            this.cells.addAll(tmp);
            this.cells.add(record);
        }
        catch (Exception e)
        {
            CoreMediator.logException(e);
        }
    }

    /**
     * Return the list of cells as currently known to the instance
     * @return List of cell records
     */
    public synchronized List<CellRecord> getCells()
    {
        // Returns a snapshot of the internal list.
        return new ArrayList<>(this.cells);
    }

    /**
     * Return the list of cells of the specified network type as known to the instance
     * @param cellTypeReq The cell network type
     * @return List of cell records
     */
    public synchronized List<CellRecord> getCellsOfType(CellRecord.ServiceType cellTypeReq)
    {
        List<CellRecord> tmp = new ArrayList<>();
        for (CellRecord cell : this.cells)
        {
            if (cell.getLocation().hasNetworkType(cellTypeReq))
            {
                tmp.add(cell);
            }
        }

        return tmp;
    }

    @Override
    public void onCellInfoChanged(CellRecord cell)
    {
        addCell(cell);
    }

    /**
     * Returns all the cells of a particular network type.
     *
     * @param cellTypeReq The requested cell type.
     * @return The list of cells.
     */
    public static List<CellRecord> readCells(CellRecord.ServiceType cellTypeReq)
    {
        List<CellRecord> tmp = new ArrayList<>();

        // Below API 17 the result is always empty.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return tmp;
        }

        final TelephonyProvider telephony = DeviceInfo.getTelephonyProvider();
        if (telephony != null)
        {
            List<CellInfo> cellList = telephony.getAllCellInfo();
            CellRecord cell;

            for (CellInfo cellInfo : cellList)
            {
                // Each record is stamped with the time it is built.
                cell = new CellRecord(Clock.now(), cellInfo, CellRecord.RecordKind.CELL_INFO);
                if (cell.getLocation().hasNetworkType(cellTypeReq))
                {
                    tmp.add(cell);
                }
            }
        }

        return tmp;
    }

    @Override
    public void onDisplayStateOn(CellSignalInfo signal)
    {
        // ignore this
    }

    @Override
    public void onIdleModeChanged(CellLocationInfo stateChange)
    {
        // ignore this
    }
}
