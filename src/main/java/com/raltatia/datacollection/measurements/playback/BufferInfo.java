package com.raltatia.datacollection.measurements.playback;

/**
 * The buffering figures of a finished session, made from its data: the initial buffer time (from
 * the start to the first frame) and the play duration in seconds, and the stalling ratio, the share
 * of stalled time in the time played and stalled. Times not measured (-1) count as 0.
 */
public class BufferInfo {
    public double initialBufferTime;
    public double stallingRatio;
    public double videoPlayDuration;
    public int resolution;
    public int code = -1;
    public int profile;

    public BufferInfo(VideoSessionData data) {
        initialBufferTime = (Math.max(0, data.initialisationTime) + Math.max(0, data.timeToFirstFrame)) / 1000.0;
        long played = Math.max(0, data.getVideoPlayDuration());
        long stalled = Math.max(0, data.bufferingTime);
        videoPlayDuration = played / 1000.0;
        stallingRatio = played + stalled > 0 ? (double) stalled / (played + stalled) : 0;
        resolution = data.videoHeight;
        profile = data.profile;
    }
}
