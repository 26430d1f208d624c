/*
 * Holds the screen-on and screen-locked flags, writes them as output fields, and maps screenOn to
 * a ConnectionState. A lazily created static instance keeps the most recent values. setScreenOn
 * and ScreenOnOffMeasurement update that instance as well as the receiver, so the latest state is
 * also available there.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

public class ScreenStateData
  implements MeasurementResult
{
  /**
   * Shared copy of the latest flags, written by setScreenOn and ScreenOnOffMeasurement.
   */
  public static ScreenStateData instance;
  public Boolean screenOn;
  public Boolean screenLocked;
  
  public static ScreenStateData getInstance()
  {
    if (instance == null) {
      instance = new ScreenStateData();
    }
    return instance;
  }
  
  public void setScreenOn(boolean screenOn)
  {
    this.screenOn = Boolean.valueOf(screenOn);
    // When called on the shared instance itself, both lines write to the same object.
    getInstance().screenOn = Boolean.valueOf(screenOn);
  }
  
  public ContentValues toContentValues(ContentValues fields)
  {
    ScreenStateData.ScreenStateField[] fieldList = ScreenStateField.values();
    int count = fieldList.length;
    
    for (int index = 0; index < count; index++)
    {
      ScreenStateData.ScreenStateField f = fieldList[index];
      // Each field gets its own flag, and a null flag is still passed to the helper.
      ContentValuesHelper.put(fields, f.getName(), f == ScreenStateField.SCREEN_ON ? screenOn : f == ScreenStateField.SCREEN_LOCKED ? screenLocked : null);
    }
    return fields;
  }
  
  public ConnectionState getState()
  {
    // Only screenOn decides the state; the lock flag plays no part.
    if (screenOn == null) {
      return ConnectionState.EMPTY;
    }
    return screenOn.booleanValue() ? ConnectionState.SCREEN_ON : ConnectionState.SCREEN_OFF;
  }
  
  public static enum ScreenStateField
    implements FieldDefinition
  {
    /**
     * SCREEN_LOCKED carries a higher minimum version code than SCREEN_ON.
     */
    SCREEN_ON(3000000, Boolean.class),  SCREEN_LOCKED(3007000, Boolean.class);
    
    public final Class valueType;
    public final int code;
    
    private ScreenStateField(int code, Class cls)
    {
      valueType = cls;
      this.code = code;
    }
    
    public Class getType()
    {
      return valueType;
    }
    
    public int getMinVersion()
    {
      return code;
    }
    
    public String getName()
    {
      return name();
    }
  }
}
