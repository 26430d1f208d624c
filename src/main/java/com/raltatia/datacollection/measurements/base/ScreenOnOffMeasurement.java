/*
 * Reads screen interactivity and keyguard lock once in start. It stores both in a new
 * ScreenStateData and in the shared ScreenStateData instance. If the power service is missing,
 * start returns early and getResult returns the object from an earlier start, or null.
 */
package com.raltatia.datacollection.measurements.base;

import android.app.KeyguardManager;
import android.os.Build;
import android.os.PowerManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

public class ScreenOnOffMeasurement
  extends Measurement
  implements DataProvider
{
  public ScreenStateData screenState;
  
  public void start(MeasurementContext parameters)
  {
    PowerManager powerManager = (PowerManager)AppContextHolder.context.getSystemService("power");
    if (powerManager == null)
    {
      return;
    }
    screenState = new ScreenStateData();
    boolean screenOn;
    // Uses isScreenOn below SDK 20 and isInteractive from SDK 20 on.
    if (Build.VERSION.SDK_INT < 20) {
      screenOn = powerManager.isScreenOn();
    } else {
      screenOn = powerManager.isInteractive();
    }
    screenState.setScreenOn(screenOn);
    KeyguardManager keyguardManager = (KeyguardManager)AppContextHolder.context.getSystemService("keyguard");
    // Without a keyguard service, screenLocked stays null in the new result, while the shared
    // instance keeps its older value.
    if (keyguardManager != null)
    {
      ScreenStateData data = screenState;
      boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
      data.screenLocked = locked;
      // Mirrors the lock flag into the shared instance, just as setScreenOn does for screenOn.
      ScreenStateData.getInstance().screenLocked = locked;
    }
  }
  
  public MeasurementResult getResult()
  {
    finish();
    return screenState;
  }
  
  public MeasurementType getType()
  {
    return MeasurementType.SCREEN_ON_OFF;
  }
  
  public int getTimeRequired()
  {
    // Zero, because both reads finish synchronously inside start.
    return 0;
  }
}
