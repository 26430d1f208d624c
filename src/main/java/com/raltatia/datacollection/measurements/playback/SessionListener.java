package com.raltatia.datacollection.measurements.playback;

/**
 * Told each player state and playback time of a session, with the session's result.
 */
public interface SessionListener {
    void onPlayerStateChanged(VideoMeasurementResult result, VideoPlaybackMonitor.PlayerState state);

    void onPlaybackTime(VideoMeasurementResult result, long time);
}
