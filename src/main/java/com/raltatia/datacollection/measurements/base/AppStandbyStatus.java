/*
 * Holds one app standby bucket reading and writes it into a ContentValues row keyed by the
 * AppStandbyField constants. ApplicationStatusMeasurement fills the bucket and returns this object
 * as its result. toContentValues walks every enum constant, so adding a constant adds a key, and
 * that key gets null unless it is mapped here.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.io.Serializable;

public class AppStandbyStatus implements MeasurementResult, Serializable {
    /**
     * ApplicationStatusMeasurement sets this to -1 when it can get no usage stats manager.
     */
    public int bucket;

    public AppStandbyStatus() {}

    @Override
    public ContentValues toContentValues(ContentValues content) {
        for(AppStandbyField field: AppStandbyField.values()) {
            // Only APP_STANDBY_BUCKET receives the int; any other constant would be written as
            // null.
            ContentValuesHelper.put(content, field.getName(), field == AppStandbyField.APP_STANDBY_BUCKET ? bucket : null);
        }

        return content;
    }

    @Override
    public ConnectionState getState() {
        return null;
    }

    public enum AppStandbyField implements FieldDefinition {
        /**
         * The first argument is stored in code and is what getMinVersion returns; the second is
         * the expected value type.
         */
        APP_STANDBY_BUCKET(3036000, Integer.class);

        public final Class type;
        public final int code;

        AppStandbyField(int code, Class type) {
            this.type = type;
            this.code = code;
        }

        /**
         * The key is the constant's name, so renaming APP_STANDBY_BUCKET changes the key written
         * by toContentValues.
         */
        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getMinVersion() {
            return code;
        }
    }
}
