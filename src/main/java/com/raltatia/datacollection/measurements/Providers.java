package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

import java.util.List;

/**
 * The cell scan and those who take its results.
 */
public class Providers {
    /**
     * A measurement that scans the visible cells and hands them to the {@link ScanListener}s.
     */
    public interface CellScanTask {
    }

    public interface ScanListener {
        void onResults(List<MeasurementResult> results);
    }
}
