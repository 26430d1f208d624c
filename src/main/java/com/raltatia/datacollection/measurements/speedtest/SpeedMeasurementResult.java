package com.raltatia.datacollection.measurements.speedtest;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One speed test: the network it began on, the latency per server, the chosen server, the bytes
 * and time of the download and the upload, and per phase the reliability code (0 while the
 * network stayed the same, else the kind of change SpeedTest2 saw).
 */
public class SpeedMeasurementResult implements MeasurementResult {
    public int connectionType;
    public int networkType;
    /**
     * Latency in ms of each server that answered, by server name.
     */
    public final Map<String, Long> latencyResults = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    public long latency = -1;
    public String serverName = "";
    public String serverIp = "";
    public String serverHost = "";
    public long timeToFirstByte = -1;
    public MeasurementPhase phase = MeasurementPhase.LATENCY;
    public long downloadBytes;
    public long downloadTime;
    public long uploadBytes;
    public long uploadTime;
    public String downloadEvents = "";
    public String uploadEvents = "";
    public final int[] reliability = new int[MeasurementPhase.values().length];

    public SpeedMeasurementResult(int connectionType, int networkType) {
        this.connectionType = connectionType;
        this.networkType = networkType;
    }

    public void setReliability(int code, MeasurementPhase phase) {
        reliability[phase.ordinal()] = code;
    }

    public void updateTransferTime(long millis) {
        if (phase == MeasurementPhase.UPLOAD) {
            uploadTime = millis;
        } else {
            downloadTime = millis;
        }
    }

    public void updateBytesTransferred(long bytes) {
        if (phase == MeasurementPhase.UPLOAD) {
            uploadBytes = bytes;
        } else {
            downloadBytes = bytes;
        }
    }

    /**
     * kbit/s (bits per millisecond), or -1 when nothing was timed.
     */
    public static long throughput(long bytes, long millis) {
        return millis > 0 ? bytes * 8 / millis : -1;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        for (SpeedResultField field : SpeedResultField.values()) {
            Object value;
            switch (field) {
                case ST_CONNECTION_TYPE: value = connectionType; break;
                case ST_NETWORK_TYPE: value = networkType; break;
                case ST_LATENCY: value = latency; break;
                case ST_SERVER_NAME: value = serverName; break;
                case ST_SERVER_IP: value = serverIp; break;
                case ST_SERVER_HOST: value = serverHost; break;
                case ST_TIME_TO_FIRST_BYTE: value = timeToFirstByte; break;
                case ST_DOWNLOAD_BYTES: value = downloadBytes; break;
                case ST_DOWNLOAD_THROUGHPUT: value = throughput(downloadBytes, downloadTime); break;
                case ST_UPLOAD_BYTES: value = uploadBytes; break;
                case ST_UPLOAD_THROUGHPUT: value = throughput(uploadBytes, uploadTime); break;
                case ST_RELIABILITY_LATENCY: value = reliability[0]; break;
                case ST_RELIABILITY_DOWNLOAD: value = reliability[1]; break;
                case ST_RELIABILITY_UPLOAD: value = reliability[2]; break;
                case ST_DOWNLOAD_EVENTS: value = downloadEvents; break;
                default: value = uploadEvents; break;
            }
            ContentValuesHelper.put(values, field.getName(), value);
        }
        return values;
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    public enum MeasurementPhase {
        LATENCY,
        DOWNLOAD,
        UPLOAD
    }

    public enum SpeedResultField implements FieldDefinition {
        ST_CONNECTION_TYPE(Integer.class),
        ST_NETWORK_TYPE(Integer.class),
        ST_LATENCY(Long.class),
        ST_SERVER_NAME(String.class),
        ST_SERVER_IP(String.class),
        ST_SERVER_HOST(String.class),
        ST_TIME_TO_FIRST_BYTE(Long.class),
        ST_DOWNLOAD_BYTES(Long.class),
        ST_DOWNLOAD_THROUGHPUT(Long.class),
        ST_UPLOAD_BYTES(Long.class),
        ST_UPLOAD_THROUGHPUT(Long.class),
        ST_RELIABILITY_LATENCY(Integer.class),
        ST_RELIABILITY_DOWNLOAD(Integer.class),
        ST_RELIABILITY_UPLOAD(Integer.class),
        ST_DOWNLOAD_EVENTS(String.class),
        ST_UPLOAD_EVENTS(String.class);

        public final Class valueType;

        SpeedResultField(Class valueType) {
            this.valueType = valueType;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getMinVersion() {
            return 3000000;
        }
    }
}
