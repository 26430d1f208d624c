/*
 * Holds whether eSIM support is enabled and the eUICC OS version, and writes both as named values
 * in EsimField order. It reports no connection state.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.io.Serializable;

public class EsimInfo implements MeasurementResult, Serializable {

    public boolean esimEnabled;
    public String osVersion;

    public EsimInfo() {
    }

    @Override
    public ConnectionState getState() {
        // Returns null rather than EMPTY, so callers that read the state must handle null.
        return null;
    }

    @Override
    public ContentValues toContentValues(ContentValues destination) {

        // Each constant's name() is the key. value starts as null and the switch has no default,
        // so a constant without a case is written as null.
        for (EsimField esimField : EsimField.values()) {
            String name = esimField.getName();

            Object value = null;

            switch (esimField) {
                case IS_ESIM_ENABLED:
                    value = esimEnabled;
                    break;
                case ESIM_OS_VERSION:
                    value = osVersion;
                    break;
            }

            ContentValuesHelper.put(destination, name, value);
        }

        return destination;
    }

    public enum EsimField implements FieldDefinition {
        /**
         * Both constants share one minimum version, which getMinVersion returns.
         */
        IS_ESIM_ENABLED(3037000, Boolean.class),
        ESIM_OS_VERSION(3037000, String.class),
        ;

        public final Class type;
        public final int minVersion;

        EsimField(int minVersion, Class type) {
            this.type = type;
            this.minVersion = minVersion;
        }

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
            return minVersion;
        }
    }

}
