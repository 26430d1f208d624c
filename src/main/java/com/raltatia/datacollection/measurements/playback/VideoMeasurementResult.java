/*
 * Holds one video playback measurement and flattens it into ContentValues for storage.
 * toContentValues walks the VideoResultField constants in declaration order, maps each one to its
 * matching field and hands the name and value to ContentValuesHelper.put. The nested enum supplies
 * each column's name, value type and minimum version through FieldDefinition. Most numeric fields
 * start at -1, and testDuration and timeoutReason start at 0, so a value the session never filled
 * in stays recognisable. toString produces a multi-line text dump of every field.
 */
package com.raltatia.datacollection.measurements.playback;

import android.content.ContentValues;

import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

public class VideoMeasurementResult
  implements MeasurementResult
{
  /**
   * These initializers are also the reset values: VideoPlaybackMonitor builds a fresh instance to
   * restore the buffer-derived fields when a session has no BufferInfo.
   */
  public long bitrate = -1L;
  public long bufferingCounter = -1L;
  public String bufferingUpdatesEvents = "";
  public long bufferingTime = -1L;
  public String codec = "";
  public long duration = -1L;
  public String events = "";
  public int height = -1;
  public String host = "";
  public String ip = "";
  public long initialisationTime = -1L;
  /**
   * Kept in the unit BufferInfo supplies and multiplied by 1000 only on export, so the -1.0
   * default is written as -1000.0.
   */
  public double initialBufferTime = -1.0D;
  public int level = -1;
  public String mime = "";
  public boolean networkChanged = false;
  /**
   * No initializer, so this is null until a session sets it; toString prints "null" and
   * toContentValues passes null on.
   */
  public String networkInterface;
  public String platform = "UNKNOWN";
  public int profile = -1;
  public boolean qualityChanged = false;
  /**
   * Also null by default, unlike VideoSessionData, which starts its copy of this value at HD_720.
   */
  public String requestedQuality;
  public long requestedVideoLengthMillis = -1L;
  public String resource = "";
  public long seekingCounter = -1L;
  public long seekingTime = -1L;
  public double stallingRatio = -1.0D;
  /**
   * Starts at 0 rather than -1, so an unfilled test duration exports as 0.
   */
  public long testDuration = 0L;
  public long timeToFirstFrame = -1L;
  public int timeoutReason = 0;
  public String trafficEvents = "";
  /**
   * Scaled by 1000 on export just like initialBufferTime.
   */
  public double videoPlayDuration = -1.0D;
  public int videoResolution = -1;
  public int videoCode = -1;
  public int videoCodeProfile = -1;
  public int width = -1;
  
  @Override
  public ContentValues toContentValues(ContentValues values)
  {
    // values() returns constants in declaration order, so the columns are put in that order, and
    // every constant needs a case below.
    for (VideoResultField field : VideoResultField.values())
    {
      String name = field.getName();
      Object value;
      switch (field)
      {
      case VT_INITIALISATION_TIME:
        value = initialisationTime;
        break;
      case VT_TIME_TO_FIRST_FRAME:
        value = timeToFirstFrame;
        break;
      case VT_BUFFERING_TIME:
        value = bufferingTime;
        break;
      case VT_BUFFERING_COUNTER:
        value = bufferingCounter;
        break;
      case VT_SEEKING_TIME:
        value = seekingTime;
        break;
      case VT_SEEKING_COUNTER:
        value = seekingCounter;
        break;
      case VT_EVENTS:
        value = events;
        break;
      case VT_TRAFFIC:
        value = trafficEvents;
        break;
      case VT_PLATFORM_TESTED:
        value = platform;
        break;
      case VT_INTERFACE_USED:
        value = networkInterface;
        break;
      case VT_RESOURCE_USED:
        value = resource;
        break;
      case VT_RESOURCE_DURATION:
        value = duration;
        break;
      case VT_NETWORK_CHANGED:
        value = networkChanged;
        break;
      case VT_REQUESTED_QUALITY:
        value = requestedQuality;
        break;
      case VT_QUALITY_CHANGED:
        value = qualityChanged;
        break;
      case VT_HOST:
        value = host;
        break;
      case VT_IP:
        value = ip;
        break;
      case VT_TEST_DURATION:
        value = testDuration;
        break;
      case VT_BITRATE:
        value = bitrate;
        break;
      case VT_MIME:
        value = mime;
        break;
      case VT_VIDEO_HEIGHT:
        value = height;
        break;
      case VT_VIDEO_WIDTH:
        value = width;
        break;
      case VT_CODEC:
        value = codec;
        break;
      case VT_PROFILE:
        value = profile;
        break;
      case VT_LEVEL:
        value = level;
        break;
      case VT_INITIAL_BUFFER_TIME:
        // Scaled on export: for example, 2.5 becomes 2500.0. The field itself keeps 2.5, and
        // toString shows the unscaled value.
        value = initialBufferTime * 1000.0D;
        break;
      case VT_STALLING_RATIO:
        value = stallingRatio;
        break;
      case VT_VIDEO_PLAY_DURATION:
        // Same scaling, for example 40.2 is written as 40200.0.
        value = videoPlayDuration * 1000.0D;
        break;
      case VT_VIDEO_RESOLUTION:
        value = videoResolution;
        break;
      case VT_VIDEO_CODE:
        value = videoCode;
        break;
      case VT_VIDEO_CODE_PROFILE:
        value = videoCodeProfile;
        break;
      case VT_BUFFERING_UPDATES:
        value = bufferingUpdatesEvents;
        break;
      case VT_TIMEOUT_REASON:
        value = timeoutReason;
        break;
      case VT_REQUESTED_VIDEO_LENGTH:
        value = requestedVideoLengthMillis;
        break;
      // A constant added to the enum without a matching case lands here and is put with a null
      // value.
      default:
        value = null;
        break;
      }
      // Writes into the caller's ContentValues, which is also returned, so a caller can pass a
      // fresh instance and store the result directly, as onSessionFinished does.
      ContentValuesHelper.put(values, name, value);
    }
    return values;
  }
  
  @Override
  public ConnectionState getState()
  {
    // The same constant is returned whatever the measured values are.
    return ConnectionState.EMPTY;
  }
  
  @Override
  public String toString()
  {
    // The labels use m-prefixed names that differ from the field names. trafficEvents is cut to
    // its first 100 characters, so a 250-character log shows only its first 100, while every other
    // string is printed whole.
    return new StringBuilder()
      .append("\nVideoMeasurementResult{\n  mInitialisationTime = ").append(initialisationTime)
      .append("\n  mTimeToFirstFrame = ").append(timeToFirstFrame)
      .append("\n  mBufferingTime = ").append(bufferingTime)
      .append("\n  mBufferingCounter = ").append(bufferingCounter)
      .append("\n  mSeekingTime = ").append(seekingTime)
      .append("\n  mSeekingCounter = ").append(seekingCounter)
      .append("\n  mEvents = '").append(events).append('\'')
      .append("\n  mTrafficEvents = '").append(trafficEvents.length() > 100 ? trafficEvents.substring(0, 100) : trafficEvents).append('\'')
      .append("\n  mBufferingUpdatesEvents = '").append(bufferingUpdatesEvents).append('\'')
      .append("\n  mPlatform = '").append(platform).append('\'')
      .append("\n  mInterface = '").append(networkInterface).append('\'')
      .append("\n  mResource = '").append(resource).append('\'')
      .append("\n  mDuration = ").append(duration)
      .append("\n  mIsNetworkChanged = ").append(networkChanged)
      .append("\n  mIp = '").append(ip).append('\'')
      .append("\n  mHost = '").append(host).append('\'')
      .append("\n  mTestDuration = '").append(testDuration).append('\'')
      .append("\n  mBitrate = '").append(bitrate).append('\'')
      .append("\n  mMime = '").append(mime).append('\'')
      .append("\n  mVideoHeight = '").append(height).append('\'')
      .append("\n  mVideoWidth = '").append(width).append('\'')
      .append("\n  mCodec = '").append(codec).append('\'')
      .append("\n  mProfile = '").append(profile).append('\'')
      .append("\n  mLevel = '").append(level).append('\'')
      .append("\n  mInitialBufferTime = '").append(initialBufferTime).append('\'')
      .append("\n  mStallingRatio = '").append(stallingRatio).append('\'')
      .append("\n  mVideoPlayDuration = '").append(videoPlayDuration).append('\'')
      .append("\n  mVideoResolution = '").append(videoResolution).append('\'')
      .append("\n  mVideoCode = '").append(videoCode).append('\'')
      .append("\n  mVideoCodeProfile = '").append(videoCodeProfile).append('\'')
      .append("\n  mTimeoutReason = '").append(timeoutReason).append('\'')
      .append("\n  mRequestedVideoLengthMillis = '").append(requestedVideoLengthMillis).append('\'')
      .append("\n  mIsQualityChanged = '").append(qualityChanged).append('\'')
      .append("\n  mRequestedQuality = '").append(requestedQuality).append('\'')
      .append('}').toString();
  }
  
  /**
   * getName returns the constant's name(), so renaming a constant renames the stored column. The
   * int argument is what getMinVersion reports.
   */
  public static enum VideoResultField
    implements FieldDefinition
  {
    /**
     * The int is the minimum version reported by getMinVersion. The first eighteen constants carry
     * 3025000, the next five carry 3026000 and the last eleven carry 3027000.
     */
    VT_INITIALISATION_TIME(3025000, Integer.class),
    VT_TIME_TO_FIRST_FRAME(3025000, Integer.class),
    VT_BUFFERING_TIME(3025000, Integer.class),
    VT_BUFFERING_COUNTER(3025000, Integer.class),
    VT_SEEKING_TIME(3025000, Integer.class),
    VT_SEEKING_COUNTER(3025000, Integer.class),
    VT_EVENTS(3025000, String.class),
    VT_TRAFFIC(3025000, String.class),
    VT_PLATFORM_TESTED(3025000, String.class),
    VT_INTERFACE_USED(3025000, String.class),
    VT_RESOURCE_USED(3025000, String.class),
    VT_RESOURCE_DURATION(3025000, Integer.class),
    VT_NETWORK_CHANGED(3025000, Boolean.class),
    VT_REQUESTED_QUALITY(3025000, String.class),
    VT_QUALITY_CHANGED(3025000, Boolean.class),
    VT_HOST(3025000, String.class),
    VT_IP(3025000, String.class),
    VT_TEST_DURATION(3025000, Integer.class),
    VT_BITRATE(3026000, Integer.class),
    VT_MIME(3026000, String.class),
    VT_VIDEO_HEIGHT(3026000, Integer.class),
    VT_VIDEO_WIDTH(3026000, Integer.class),
    VT_CODEC(3026000, String.class),
    VT_PROFILE(3027000, Integer.class),
    VT_LEVEL(3027000, Integer.class),
    VT_INITIAL_BUFFER_TIME(3027000, Double.class),
    VT_STALLING_RATIO(3027000, Double.class),
    VT_VIDEO_PLAY_DURATION(3027000, Double.class),
    VT_VIDEO_RESOLUTION(3027000, Integer.class),
    VT_VIDEO_CODE(3027000, Integer.class),
    VT_VIDEO_CODE_PROFILE(3027000, Integer.class),
    VT_BUFFERING_UPDATES(3027000, String.class),
    VT_TIMEOUT_REASON(3027000, Integer.class),
    VT_REQUESTED_VIDEO_LENGTH(3027000, Integer.class);
    
    /**
     * Returned by getMinVersion.
     */
    public final int code;
    /**
     * Returned by getType. It declares the column's type, separately from the Java type of the
     * field that is exported.
     */
    public final Class valueType;
    
    private VideoResultField(int code, Class valueType)
    {
      this.valueType = valueType;
      this.code = code;
    }
    
    @Override
    public String getName()
    {
      return name();
    }
    
    @Override
    public Class getType()
    {
      return valueType;
    }
    
    @Override
    public int getMinVersion()
    {
      return code;
    }
  }
}
