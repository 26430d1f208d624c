package com.raltatia.datacollection.schedules.monitors;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether an intensive data transfer is going on.
 */
public class IntensiveDataTransferReceiver {
    public static final AtomicBoolean intensiveTransferActive = new AtomicBoolean(false);
}
