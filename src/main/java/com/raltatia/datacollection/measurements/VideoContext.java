package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.playback.PlaybackSource;

/**
 * One video session: what is played, by which player, with its four timeouts in ms (preparing,
 * first frame, one stall, whole session); null timeouts take the configured ones.
 */
public class VideoContext extends MeasurementContext {
    public final PlaybackSource source;
    public final String playerId;
    public final int[] timeouts;

    public VideoContext(String trigger, PlaybackSource source, String playerId, int[] timeouts) {
        super(trigger, MeasurementType.VIDEO, true);
        this.source = source;
        this.playerId = playerId;
        this.timeouts = timeouts;
    }
}
