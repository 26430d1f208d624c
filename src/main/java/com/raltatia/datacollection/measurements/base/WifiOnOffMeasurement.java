/*
 * Records once, in start, whether Wi-Fi is enabled, into a new WifiStatus that getResult returns;
 * no waiting time is needed.
 */
package com.raltatia.datacollection.measurements.base;

import android.net.wifi.WifiManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

public class WifiOnOffMeasurement
  extends Measurement
  implements DataProvider
{
  public WifiStatus wifiState;
  
  public void start(MeasurementContext parameters)
  {
    // Each start replaces wifiState with a fresh object read from the wifi system service.
    WifiManager manager = (WifiManager)AppContextHolder.context.getSystemService("wifi");
    
    wifiState = new WifiStatus();
    wifiState.setWifiOn(manager.isWifiEnabled());
  }
  
  public MeasurementResult getResult()
  {
    finish();
    // Null if start has not run yet.
    return wifiState;
  }
  
  public MeasurementType getType()
  {
    return MeasurementType.WIFI_ON_OFF;
  }
  
  public int getTimeRequired()
  {
    return 0;
  }
}
