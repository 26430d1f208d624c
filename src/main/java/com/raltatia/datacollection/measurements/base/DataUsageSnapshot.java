/*
 * Holds start and end readings of Wi-Fi and cellular byte, packet and drop counters plus a pair of
 * elapsed times, and writes them out as named fields. Each snapshot creates its own counter reader
 * at construction, chosen by Android API level. toContentValues walks every DataUsageField in
 * declaration order. For each DELTA field it writes end minus start, and for each TOT field it
 * writes the start reading alone. A missing reading on either side gives a null value rather than
 * an exception.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.os.Build;

import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

public class DataUsageSnapshot implements MeasurementResult {
    /**
     * These boxed Longs stay null until a reading is stored, and subtract relies on that to report
     * an incomplete pair as null.
     */
    public Long initialTime;
    public Long finalTime;
    public Long initialWifiTxBytes;
    public Long initialWifiRxBytes;
    public Long initialCellTxBytes;
    public Long initialCellRxBytes;
    public Long initialWifiTxDrops;
    public Long initialWifiTxPackets;
    public Long initialCellTxDrops;
    public Long initialCellTxPackets;
    public Long initialWifiRxDrops;
    public Long initialWifiRxPackets;
    public Long initialCellRxDrops;
    public Long initialCellRxPackets;
    /**
     * End readings are filled in after the initial ones and may still be null when toContentValues
     * runs.
     */
    public Long finalWifiTxBytes;
    public Long finalWifiRxBytes;
    public Long finalCellTxBytes;
    public Long finalCellRxBytes;
    public Long finalWifiTxDrops;
    public Long finalWifiTxPackets;
    public Long finalCellTxDrops;
    public Long finalCellTxPackets;
    public Long finalWifiRxDrops;
    public Long finalWifiRxPackets;
    public Long finalCellRxDrops;
    public Long finalCellRxPackets;
    /**
     * Built once per snapshot by createReader during field initialisation, so the reader kind is
     * fixed for the snapshot's lifetime.
     */
    public final CounterSource reader = createReader();

    /**
     * Counter, Direction and NetworkType together name one counter as the arguments to
     * reader.readCounter.
     */
    public enum Counter {
        BYTES,
        PACKETS,
        DROPPED
    }

    public enum Direction {
        TX,
        RX
    }

    public enum NetworkType {
        CELL,
        WIFI
    }

    /**
     * Gives the name, value type and minimum version of each written field. The constant name is
     * the field name, so renaming a constant renames the output field.
     */
    public enum DataUsageField implements FieldDefinition {
        DT_DELTA_TX_BYTES_WIFI(3010000, Long.class),
        DT_DELTA_RX_BYTES_WIFI(3010000, Long.class),
        DT_DELTA_TX_BYTES_CELL(3010000, Long.class),
        DT_DELTA_RX_BYTES_CELL(3010000, Long.class),
        DT_TOT_TX_BYTES_WIFI(3010000, Long.class),
        DT_TOT_RX_BYTES_WIFI(3010000, Long.class),
        DT_TOT_TX_BYTES_CELL(3010000, Long.class),
        DT_TOT_RX_BYTES_CELL(3010000, Long.class),
        DT_DELTA_INTERVAL(3010000, Integer.class),
        DT_DELTA_TX_DROPS_WIFI(3010000, Long.class),
        DT_DELTA_TX_PACKETS_WIFI(3010000, Long.class),
        DT_DELTA_TX_DROPS_CELL(3010000, Long.class),
        DT_DELTA_TX_PACKETS_CELL(3010000, Long.class),
        DT_DELTA_RX_DROPS_WIFI(3010000, Long.class),
        DT_DELTA_RX_PACKETS_WIFI(3010000, Long.class),
        DT_DELTA_RX_DROPS_CELL(3010000, Long.class),
        DT_DELTA_RX_PACKETS_CELL(3010000, Long.class),
        DT_TOT_TX_DROPS_WIFI(3010000, Long.class),
        DT_TOT_TX_PACKETS_WIFI(3010000, Long.class),
        DT_TOT_TX_DROPS_CELL(3010000, Long.class),
        DT_TOT_TX_PACKETS_CELL(3010000, Long.class),
        DT_TOT_RX_DROPS_WIFI(3010000, Long.class),
        DT_TOT_RX_PACKETS_WIFI(3010000, Long.class),
        DT_TOT_RX_DROPS_CELL(3010000, Long.class),
        DT_TOT_RX_PACKETS_CELL(3010000, Long.class);

        public final Class fieldType;
        public final int code;

        /**
         * The first argument is kept as code and returned by getMinVersion.
         */
        DataUsageField(int i, Class<?> cls) {
            this.fieldType = cls;
            this.code = i;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class<?> getType() {
            return this.fieldType;
        }

        @Override
        public int getMinVersion() {
            return this.code;
        }
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        // values() yields the constants in declaration order, so every field is visited once and
        // written in that order.
        for (DataUsageField fieldDefinition : DataUsageField.values()) {
            String name = fieldDefinition.getName();
            Long l = null;
            // Each constant has its own case; a constant added without a case is written with l
            // left null.
            switch (fieldDefinition) {
                case DT_DELTA_TX_BYTES_WIFI:
                    l = subtract(this.finalWifiTxBytes, this.initialWifiTxBytes);
                    break;
                case DT_DELTA_RX_BYTES_WIFI:
                    l = subtract(this.finalWifiRxBytes, this.initialWifiRxBytes);
                    break;
                case DT_DELTA_TX_BYTES_CELL:
                    l = subtract(this.finalCellTxBytes, this.initialCellTxBytes);
                    break;
                case DT_DELTA_RX_BYTES_CELL:
                    l = subtract(this.finalCellRxBytes, this.initialCellRxBytes);
                    break;
                // TOT fields take the start reading only. For example, a start Wi-Fi TX count of
                // 1000 and an end of 1500 give a TOT of 1000 and a DELTA of 500.
                case DT_TOT_TX_BYTES_WIFI:
                    l = this.initialWifiTxBytes;
                    break;
                case DT_TOT_RX_BYTES_WIFI:
                    l = this.initialWifiRxBytes;
                    break;
                case DT_TOT_TX_BYTES_CELL:
                    l = this.initialCellTxBytes;
                    break;
                case DT_TOT_RX_BYTES_CELL:
                    l = this.initialCellRxBytes;
                    break;
                // The interval is in milliseconds, the difference of the two elapsedRealtime
                // values stored by the measurement.
                case DT_DELTA_INTERVAL:
                    l = subtract(this.finalTime, this.initialTime);
                    break;
                case DT_DELTA_TX_DROPS_WIFI:
                    l = subtract(this.finalWifiTxDrops, this.initialWifiTxDrops);
                    break;
                case DT_DELTA_TX_PACKETS_WIFI:
                    l = subtract(this.finalWifiTxPackets, this.initialWifiTxPackets);
                    break;
                case DT_DELTA_TX_DROPS_CELL:
                    l = subtract(this.finalCellTxDrops, this.initialCellTxDrops);
                    break;
                case DT_DELTA_TX_PACKETS_CELL:
                    l = subtract(this.finalCellTxPackets, this.initialCellTxPackets);
                    break;
                case DT_DELTA_RX_DROPS_WIFI:
                    l = subtract(this.finalWifiRxDrops, this.initialWifiRxDrops);
                    break;
                case DT_DELTA_RX_PACKETS_WIFI:
                    l = subtract(this.finalWifiRxPackets, this.initialWifiRxPackets);
                    break;
                case DT_DELTA_RX_DROPS_CELL:
                    l = subtract(this.finalCellRxDrops, this.initialCellRxDrops);
                    break;
                case DT_DELTA_RX_PACKETS_CELL:
                    l = subtract(this.finalCellRxPackets, this.initialCellRxPackets);
                    break;
                case DT_TOT_TX_DROPS_WIFI:
                    l = this.initialWifiTxDrops;
                    break;
                case DT_TOT_TX_PACKETS_WIFI:
                    l = this.initialWifiTxPackets;
                    break;
                case DT_TOT_TX_DROPS_CELL:
                    l = this.initialCellTxDrops;
                    break;
                case DT_TOT_TX_PACKETS_CELL:
                    l = this.initialCellTxPackets;
                    break;
                case DT_TOT_RX_DROPS_WIFI:
                    l = this.initialWifiRxDrops;
                    break;
                case DT_TOT_RX_PACKETS_WIFI:
                    l = this.initialWifiRxPackets;
                    break;
                case DT_TOT_RX_DROPS_CELL:
                    l = this.initialCellRxDrops;
                    break;
                case DT_TOT_RX_PACKETS_CELL:
                    l = this.initialCellRxPackets;
                    break;
            }
            // Called even when l is null, so every field name is passed to ContentValuesHelper
            // whether or not it has a value.
            ContentValuesHelper.put(contentValues, name, l);
        }
        // The ContentValues passed in is filled and returned; no new object is created.
        return contentValues;
    }

    /**
     * Returns end minus start, or null when either argument is null. The subtraction is plain long
     * arithmetic, so an end reading below the start gives a negative result; for example, 400
     * minus 1000 is -600.
     */
    public final Long subtract(Long l, Long l2) {
        if (l == null || l2 == null) {
            return null;
        }
        return Long.valueOf(l.longValue() - l2.longValue());
    }

    public final CounterSource createReader() {
        // API level 24 and above get a TrafficStatsCounter; lower levels get a SysfsCounter.
        return Build.VERSION.SDK_INT >= 24 ? new TrafficStatsCounter() : new SysfsCounter();
    }
}
