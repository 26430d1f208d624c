/*
 * Runs the video measurement as a DataProvider. prepare links the shared VideoSettings to this
 * monitor and to the measurement context, and the player then reports progress through the
 * PlayerListener callbacks. Each callback forwards a PlayerState, together with the single
 * lastResult object, to every registered SessionListener, and clock ticks go to ClockEvent and to
 * the session listeners. When onSessionFinished arrives, the session data is copied into
 * lastResult, stored if the prepared context asks for it, FINISHED is dispatched and the test
 * listeners then receive onFinished.
 */
package com.raltatia.datacollection.measurements.playback;

import android.content.ContentValues;

import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.VideoContext;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementCallback;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.speedtest.SpeedTestListener2;
import com.raltatia.datacollection.measurements.speedtest.StatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlaybackMonitor
  implements DataProvider, PlayerListener, MeasurementCallback
{
  /**
   * One instance serves for the monitor's whole lifetime: every dispatch passes this same object,
   * and each finished session overwrites its fields, so a listener that keeps the reference later
   * sees newer values.
   */
  public final VideoMeasurementResult lastResult;
  
  public final VideoSettings settings;
  /**
   * Loops iterate a copy-on-write snapshot, while the add and remove methods also lock the list so
   * that the contains-then-add check runs as one step.
   */
  public final transient List<SpeedTestListener2> testListeners = new CopyOnWriteArrayList();
  public final transient List<StatusListener> statusListeners = new CopyOnWriteArrayList();
  public final transient List<SessionListener> sessionListeners = new CopyOnWriteArrayList();
  
  public VideoPlaybackMonitor(VideoSettings videoSettings)
  {
    settings = videoSettings;
    lastResult = new VideoMeasurementResult();
  }
  
  /**
   * The list lock is held while the listeners run, so an add or remove on another thread waits
   * until every listener has returned.
   */
  public final void dispatchState(VideoMeasurementResult result, PlayerState state)
  {
    synchronized (sessionListeners)
    {
      for (SessionListener listener : sessionListeners) {
        listener.onPlayerStateChanged(result, state);
      }
    }
  }
  
  public final void dispatchTime(VideoMeasurementResult result, long time)
  {
    synchronized (sessionListeners)
    {
      for (SessionListener listener : sessionListeners) {
        listener.onPlaybackTime(result, time);
      }
    }
  }
  
  /**
   * Runs only after FINISHED has been dispatched, so test listeners learn of completion after the
   * session listeners have seen the final result.
   */
  public final void notifyTestListeners()
  {
    synchronized (testListeners)
    {
      for (SpeedTestListener2 listener : testListeners) {
        listener.onFinished();
      }
    }
  }
  
  @Override
  public void onTime(long time)
  {
    ClockEvent.dispatch(ClockEvent.CURRENT_TIME, time);
    dispatchTime(lastResult, time);
  }
  
  @Override
  public void prepare(MeasurementContext measurementContext)
  {
    // This has to happen before the session ends, because onSessionFinished reads settings.context
    // to decide on storage, and a null context means nothing is stored.
    settings.playbackMonitor = this;
    settings.context = measurementContext;
    // The cast requires a VideoContext, and any other MeasurementContext throws
    // ClassCastException.
    VideoContext videoContext = (VideoContext)measurementContext;
    PlaybackSource source = videoContext.source;
    settings.playerId = videoContext.playerId;
    settings.source = source;
    int[] timeouts = videoContext.timeouts;
    // Fall back to the configured timeouts when the context has no complete set
    if ((timeouts == null) || (timeouts.length != 4))
    {
      // A partial array is ignored rather than padded: for example, a context array of length 3 is
      // replaced by all four configured values, filled first to fourth.
      timeouts = new int[4];
      Configuration configuration = ConfigurationManager.getInstance().config;
      timeouts[0] = configuration.getFirstVideoTimeout();
      timeouts[1] = configuration.getSecondVideoTimeout();
      timeouts[2] = configuration.getThirdVideoTimeout();
      timeouts[3] = configuration.getFourthVideoTimeout();
    }
    settings.timeouts = timeouts;
  }
  
  @Override
  public void onStateChanged(PlayerState state)
  {
    dispatchState(lastResult, state);
  }
  
  @Override
  public void onSessionFinished(VideoSessionData sessionData)
  {
    // The copy goes field by field because several names differ between the two classes, for
    // example videoHeight becomes height and requestedVideoLength becomes
    // requestedVideoLengthMillis.
    lastResult.duration = sessionData.duration;
    lastResult.initialisationTime = sessionData.initialisationTime;
    lastResult.timeToFirstFrame = sessionData.timeToFirstFrame;
    lastResult.events = sessionData.events;
    lastResult.trafficEvents = sessionData.trafficEvents;
    lastResult.bufferingUpdatesEvents = sessionData.bufferingUpdates;
    lastResult.networkChanged = sessionData.networkChanged;
    lastResult.bufferingCounter = sessionData.bufferingCounter;
    lastResult.bufferingTime = sessionData.bufferingTime;
    lastResult.seekingCounter = sessionData.seekingCounter;
    lastResult.seekingTime = sessionData.seekingTime;
    lastResult.platform = sessionData.platform;
    lastResult.networkInterface = sessionData.networkInterface;
    lastResult.ip = sessionData.ip;
    lastResult.host = sessionData.host;
    lastResult.testDuration = sessionData.testDuration;
    lastResult.bitrate = sessionData.bitrate;
    lastResult.mime = sessionData.mime;
    lastResult.height = sessionData.videoHeight;
    lastResult.width = sessionData.videoWidth;
    lastResult.codec = sessionData.codec;
    lastResult.profile = sessionData.profile;
    lastResult.level = sessionData.level;
    BufferInfo bufferInfo = sessionData.bufferInfo;
    // With no buffer info, the six buffer-derived fields are reset to their defaults.
    if (bufferInfo != null) {
      lastResult.initialBufferTime = bufferInfo.initialBufferTime;
      lastResult.stallingRatio = bufferInfo.stallingRatio;
      lastResult.videoPlayDuration = bufferInfo.videoPlayDuration;
      lastResult.videoResolution = bufferInfo.resolution;
      lastResult.videoCode = bufferInfo.code;
      lastResult.videoCodeProfile = bufferInfo.profile;
    } else {
      // Resetting from a fresh instance keeps these six fields from holding an earlier session's
      // buffer values, and it follows any change to VideoMeasurementResult's initializers.
      VideoMeasurementResult defaults = new VideoMeasurementResult();
      lastResult.initialBufferTime = defaults.initialBufferTime;
      lastResult.stallingRatio = defaults.stallingRatio;
      lastResult.videoPlayDuration = defaults.videoPlayDuration;
      lastResult.videoResolution = defaults.videoResolution;
      lastResult.videoCode = defaults.videoCode;
      lastResult.videoCodeProfile = defaults.videoCodeProfile;
    }
    lastResult.timeoutReason = sessionData.timeoutReason;
    lastResult.requestedVideoLengthMillis = sessionData.requestedVideoLength;
    lastResult.qualityChanged = sessionData.qualityChanged;
    lastResult.requestedQuality = sessionData.requestedQuality;
    // The session's result is stored like the other measurements', under the context it was
    // prepared with.
    if ((settings.context != null) && (settings.context.shouldStore)) {
      // Exports every VideoResultField column into a new ContentValues and stores it under
      // MeasurementType.VIDEO.
      MeasurementDatabase.getInstance().store(settings.context, getType(), lastResult.toContentValues(new ContentValues()));
    }
    // Storing comes first, so FINISHED listeners run after the row has been written.
    dispatchState(lastResult, PlayerState.FINISHED);
    notifyTestListeners();
    lastResult.toString();
  }
  
  @Override
  public void onPlayerPreparing(String resource)
  {
    // The resource is set before the dispatch, so listeners already see it in lastResult.
    lastResult.resource = resource;
    dispatchState(lastResult, PlayerState.PLAYER_PREPARING);
  }
  
  public void addSessionListener(SessionListener listener)
  {
    synchronized (sessionListeners)
    {
      // Null and duplicate listeners are ignored, so adding the same listener twice still gives
      // one callback per dispatch.
      if ((listener != null) && (!sessionListeners.contains(listener))) {
        sessionListeners.add(listener);
      }
      return;
    }
  }
  
  public void addTestListener(SpeedTestListener2 listener)
  {
    synchronized (testListeners)
    {
      // The same rule applies here: no nulls and no duplicates.
      if ((listener != null) && (!testListeners.contains(listener))) {
        testListeners.add(listener);
      }
      return;
    }
  }
  
  @Override
  public void onError()
  {
    dispatchState(lastResult, PlayerState.ERROR);
  }
  
  @Override
  public void onStarted()
  {
    dispatchState(lastResult, PlayerState.STARTED);
  }
  
  @Override
  public void onGettingInformation()
  {
    dispatchState(lastResult, PlayerState.GETTING_INFORMATION);
  }
  
  @Override
  public int getDelayMillis()
  {
    // A fixed 2500 ms, independent of the settings and timeouts.
    return 2500;
  }
  
  @Override
  public MeasurementResult getResult()
  {
    // Returns the live shared object rather than a copy.
    return lastResult;
  }
  
  @Override
  public void onPlayerReady()
  {
    dispatchState(lastResult, PlayerState.PLAYER_READY);
  }
  
  @Override
  public MeasurementType getType()
  {
    return MeasurementType.VIDEO;
  }
  
  @Override
  public void onBufferingStopped()
  {
    dispatchState(lastResult, PlayerState.STOP_BUFFERING);
  }
  
  @Override
  public void onBufferingStarted()
  {
    dispatchState(lastResult, PlayerState.START_BUFFERING);
  }
  
  @Override
  public void onIntentionalInterruption()
  {
    dispatchState(lastResult, PlayerState.INTENTIONAL_INTERRUPTED);
  }
  
  public void removeSessionListener(SessionListener listener)
  {
    synchronized (sessionListeners)
    {
      // Removing a listener that is not registered leaves the list unchanged.
      sessionListeners.remove(listener);
      return;
    }
  }
  
  public void removeStatusListener(StatusListener listener)
  {
    synchronized (statusListeners)
    {
      statusListeners.remove(listener);
      return;
    }
  }
  
  public void removeTestListener(SpeedTestListener2 listener)
  {
    synchronized (testListeners)
    {
      testListeners.remove(listener);
      return;
    }
  }
  
  public static enum ClockEvent
  {
    CURRENT_TIME(-1L);
    
    private ClockEvent(long value) {}
    
    public static void dispatch(ClockEvent event, long time)
    {
      event.fire(time);
    }
    
    private void fire(long time) {}
  }
  
  /**
   * This monitor emits GETTING_INFORMATION, PLAYER_PREPARING, PLAYER_READY, STARTED,
   * START_BUFFERING, STOP_BUFFERING, INTENTIONAL_INTERRUPTED, ERROR and FINISHED.
   */
  public static enum PlayerState
  {
    GETTING_INFORMATION,
    PLAYER_PREPARING,
    PLAYER_READY,
    FINISHED,
    STARTED,
    PAUSED,
    STOPPED,
    START_BUFFERING,
    STOP_BUFFERING,
    SEEK_START,
    SEEK_END,
    ERROR,
    CANCELLED,
    INTENTIONAL_INTERRUPTED,
    UNKNOWN,
    CUSTOM;
    
    private PlayerState() {}
  }
}
