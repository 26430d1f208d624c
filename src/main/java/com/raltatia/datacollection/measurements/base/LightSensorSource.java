/*
 * Maps the two light fields to the inherited value and accuracy of a sensor reading; getFields
 * lists the fields that getFieldValue answers.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.network.FieldDefinition;

public class LightSensorSource
  extends SensorValues
{
  public Object getFieldValue(FieldDefinition key)
  {
    // The cast throws for a FieldDefinition of any other enum type.
    switch ((LightSensorField)key)
    {
    case LIGHT: 
      return value;
    case LIGHT_ACC: 
      return accuracy;
    }
    return null;
  }
  
  public FieldDefinition[] getFields()
  {
    return LightSensorField.values();
  }
  
  public static enum LightSensorField
    implements FieldDefinition
  {
    LIGHT(3000000, Float.class),  LIGHT_ACC(3000000, Integer.class);
    
    public final Class valueType;
    public final int code;
    
    private LightSensorField(int code, Class cls)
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
