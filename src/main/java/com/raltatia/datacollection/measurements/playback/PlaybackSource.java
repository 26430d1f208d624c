package com.raltatia.datacollection.measurements.playback;

/**
 * What a host player plays in a measured video session (the host's own type).
 */
public interface PlaybackSource {
}
