package app.core;

import app.cell.CellLocationInfo;

/**
 * One connection-setup measurement as the database keeps it: when and where (operator, cell,
 * location key), the signal, the network and radio type, the setup latency in ms and the loss in
 * percent.
 */
public class NetworkMetrics {
    public long time;
    public String operator;
    public int cellId;
    public CellLocationInfo cellInfo;
    public int rssi;
    public long locationKey;
    public int networkType;
    public long latency;
    public int loss;
    public int radioType;
}
