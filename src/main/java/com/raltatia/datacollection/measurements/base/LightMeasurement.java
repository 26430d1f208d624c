/*
 * Configures a SensorMeasurement to take five samples of the light sensor within a time budget of
 * 1000, with readings mapped to fields by LightSensorSource.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementType;

public class LightMeasurement
  extends SensorMeasurement
{
  public LightMeasurement()
  {
    super(new LightSensorSource());
  }
  
  public MeasurementType getType()
  {
    return MeasurementType.LIGHT;
  }
  
  public int getTimeRequired() {
    return 1000;
  }
  
  public int getSampleCount()
  {
    return 5;
  }

  public int getSensorType()
  {
    return Sensor.TYPE_LIGHT;
  }
}
