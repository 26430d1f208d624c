/*
 * Holds one public IP string and writes it into ContentValues under the key PUBLIC_IP. It reports
 * EMPTY as its state whatever it holds, so it only carries data and never signals a connection
 * change.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

public class PublicIpRecord implements MeasurementResult {

    public String publicIp;

    @Override
    public ContentValues toContentValues(ContentValues v) {
        // Each PublicIpField constant gets one put: PUBLIC_IP takes publicIp and any other
        // constant would take null, so a constant added later still gets its key.
        for (FieldDefinition field : PublicIpField.values()) {
            // publicIp is passed as it stands, so an unset field goes to ContentValuesHelper as
            // null.
            ContentValuesHelper.put(v, field.getName(), field == PublicIpField.PUBLIC_IP ? publicIp : null);
        }

        return v;
    }

    @Override
    public ConnectionState getState() {
        // The state does not depend on publicIp.
        return ConnectionState.EMPTY;
    }

    /**
     * getName() returns name(), which toContentValues uses as the key, so renaming a constant renames
     * the column.
     */
    public enum PublicIpField implements FieldDefinition {
        PUBLIC_IP(3006000, String.class);

        public final Class valueType;
        public final int code;

        PublicIpField(final int code, final Class valueType) {
            this.valueType = valueType;
            this.code = code;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getMinVersion() {
            return code;
        }
    }
}
