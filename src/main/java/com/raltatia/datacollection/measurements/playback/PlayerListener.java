package com.raltatia.datacollection.measurements.playback;

/**
 * The events a host's video player reports while it plays a measured session.
 */
public interface PlayerListener {
    void onTime(long time);

    void onStateChanged(VideoPlaybackMonitor.PlayerState state);

    void onSessionFinished(VideoSessionData sessionData);

    void onPlayerPreparing(String resource);

    void onError();

    void onStarted();

    void onGettingInformation();

    void onPlayerReady();

    void onBufferingStarted();

    void onBufferingStopped();

    void onIntentionalInterruption();
}
