package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.CellDataContext;
import com.raltatia.datacollection.device.DeviceCapabilities;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.Providers.CellScanTask;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.Providers.ScanListener;
import com.raltatia.datacollection.network.SubscriptionTelephonyProvider;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Takes one CellInfoSnapshot (with its JSON record) per visible cell of each SIM and hands the list
 * to every registered listener. When shouldStore is set, it also writes each snapshot to the
 * cell_scan table.
 */
public class CellScan extends Measurement implements CellScanTask, DataProvider {

    /**
     * These static fields are replaced on each start(), so readers see only the latest scan.
     */
    public static TelephonyManager telephonyManager;
    public static List<MeasurementResult> cellScanResults;
    /**
     * A copy-on-write set lets listeners be added or removed while start() iterates over it.
     */
    public static final Set<ScanListener> scanListeners = new CopyOnWriteArraySet<ScanListener>();

    @Override
    public void start(MeasurementContext instruction) {
        // The list is created before any check can skip the scan, so listeners always get a
        // non-null list, possibly empty.
        cellScanResults = new CopyOnWriteArrayList<MeasurementResult>();

        // one scan per SIM: the default manager first, then one per further active subscription
        for (TelephonyManager manager : SubscriptionTelephonyProvider.Holder.INSTANCE
                .getTelephonyManagers(AppContextHolder.context)) {
            telephonyManager = manager;
            String operator = telephonyManager.getNetworkOperator();
            String simOperator = telephonyManager.getSimOperator();

            // An operator shorter than 4 characters falls back to the SIM operator. For example,
            // "310260" is kept, while "" or "310" is replaced.
            if (operator == null || operator.length() < 4) {
                operator = simOperator;
            }
            CellDataContext cellDataContext = new CellDataContext(Build.VERSION.SDK_INT, operator);

            if (DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.isCellInfoAvailable()) {
                // A SecurityException from getAllCellInfo is caught here, leaving only the
                // snapshots added before it.
                try {
                    if (Build.VERSION.SDK_INT >= 17
                            && DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.isCellInfoAvailable()
                            && telephonyManager != null) {
                        // A null return from getAllCellInfo adds nothing.
                        List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
                        if (allCellInfo != null) {
                            for (CellInfo cellInfo : allCellInfo) {
                                CellInfoSnapshot snapshot = new CellInfoSnapshot(instruction, cellInfo, operator);
                                snapshot.record = CellInfoRecord.create(cellInfo, cellDataContext);
                                cellScanResults.add(snapshot);
                            }
                        }
                    }
                } catch (SecurityException se) {

                }
            }
        }

        // Listeners are notified before storage, whether or not shouldStore is set.
        for (ScanListener scanListener : scanListeners) {
            scanListener.onResults(cellScanResults);
        }

        if (instruction.shouldStore) {
            finish();
            for (MeasurementResult result : cellScanResults) {
                // Each snapshot is written as one row of the cell_scan table.
                ContentValues values = result.toContentValues(new ContentValues());
                MeasurementDatabase.getInstance().store(instruction, MeasurementType.CELL_SCAN, values);
            }
        }
    }

    /**
     * The scan stores its rows itself (one per cell), so it hands no single result on.
     */
    @Override
    public MeasurementResult getResult() {
        finish();
        return null;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CELL_SCAN;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
