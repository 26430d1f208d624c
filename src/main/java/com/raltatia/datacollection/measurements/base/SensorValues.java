/*
 * Base result for single-sensor readings, holding an accuracy and a value. Subclasses name their
 * columns through getFields and supply each column's value through getFieldValue; toContentValues
 * writes them in the order getFields returns. getState returns EMPTY unless a subclass overrides
 * it.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.io.Serializable;

public abstract class SensorValues implements MeasurementResult, ResultMarker, Serializable {
    /**
     * Stored as a float, although SensorMeasurement sets it from SensorEvent.accuracy, which is an
     * int.
     */
    public float accuracy;
    public float value;

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    public abstract FieldDefinition[] getFields();

    public abstract Object getFieldValue(FieldDefinition field);

    @Override
    public ContentValues toContentValues(ContentValues fields) {
        for (FieldDefinition field : getFields()) {
            ContentValuesHelper.put(fields, field.getName(), getFieldValue(field));
        }

        return fields;
    }
}
