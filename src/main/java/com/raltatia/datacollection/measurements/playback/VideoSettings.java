package com.raltatia.datacollection.measurements.playback;

import com.raltatia.datacollection.measurements.MeasurementContext;

/**
 * The session a monitor was prepared for: its player, source and timeouts.
 */
public class VideoSettings {
    public VideoPlaybackMonitor playbackMonitor;
    public MeasurementContext context;
    public String playerId;
    public PlaybackSource source;
    public int[] timeouts;
}
