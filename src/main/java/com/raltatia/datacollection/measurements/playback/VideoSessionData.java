/*
 * Mutable record of one playback session's raw figures, passed to
 * VideoPlaybackMonitor.onSessionFinished and copied into VideoMeasurementResult. Its defaults
 * mostly match that class's, but requestedQuality starts at HD_720, and a bufferInfo left null
 * makes the monitor reset the buffer-derived result fields.
 */
package com.raltatia.datacollection.measurements.playback;

public class VideoSessionData
{
  public long bitrate = -1L;
  public long bufferingCounter = -1L;
  public String bufferingUpdates = "";
  public long bufferingTime = -1L;
  public BufferInfo bufferInfo = null;
  public String codec = "";
  public long duration = -1L;
  public String events = "";
  public int level = -1;
  public String host = "";
  public String ip = "";
  public long initialisationTime = -1L;
  public String mime = "";
  public boolean networkChanged = false;
  public String platform = "UNKNOWN";
  public int profile = -1;
  public boolean qualityChanged = false;
  public String requestedQuality = "HD_720";
  public long requestedVideoLength = -1L;
  public String networkInterface;
  public long seekingCounter = -1L;
  public long seekingTime = -1L;
  public long testDuration = 0L;
  public long timeToFirstFrame = -1L;
  public int timeoutReason = 0;
  public String trafficEvents = "";
  public int videoHeight = -1;
  public int videoWidth = -1;
  
  public long getVideoPlayDuration()
  {
    // Subtracts every non-playing phase from the test duration, for example 30000 - 4000 - 1000 -
    // 800 - 1200 = 23000. Each unset -1 term adds 1, and a negative result is returned as is.
    long l = testDuration - bufferingTime - seekingTime - initialisationTime - timeToFirstFrame;
    new StringBuilder("calculateVideoPlayDuration(): ").append(l);
    return l;
  }
}
