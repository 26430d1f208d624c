/*
 * Defines the field names, value types and minimum versions of a user report. The result object
 * itself writes no values and reports an empty connection state. toContentValues returns the given
 * ContentValues unchanged.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.FieldDefinition;

public class UserReportData implements MeasurementResult {

    /**
     * Each constant's name is the field name returned by getName, so renaming a constant changes
     * the field name. getType gives the value class, for example String for text and Boolean for
     * the ADJ flags.
     */
    public enum ReportField implements FieldDefinition {
        RP_PROBLEM_TYPE(3000000, String.class),
        RP_PROBLEM_TYPE_INT(3000000, Integer.class),
        RP_PROBLEM_SUBTYPE(3000000, String.class),
        RP_PROBLEM_SUBTYPE_INT(3000000, Integer.class),
        RP_SENTIMENT_ADJ(3000000, Boolean.class),
        RP_SENTIMENT(3000000, String.class),
        RP_SENTIMENT_INT(3000000, Integer.class),
        RP_DETAIL_ADJ(3000000, Boolean.class),
        RP_DETAIL(3000000, String.class),
        RP_LOC_ADJ(3000000, Boolean.class),
        RP_MAN_LAT(3000000, Double.class),
        RP_MAN_LNG(3000000, Double.class),
        RP_MAN_LOC_CONTEXT(3019000, Integer.class),
        RP_APPQOE_PACKAGE(3022000, String.class),
        RP_APPQOE_ACTIVITY(3022000, String.class),
        RP_APPQOE_LAST_USED(3022000, Integer.class),
        RP_APPQOE_EXPERIENCE(3022000, String.class),
        RP_APPQOE_COMMENT(3022000, String.class),
        RP_CUST_QUESTION_ID(3024000, String.class),
        RP_CUST_QUESTION_TXT(3024000, String.class),
        RP_CUST_RESPONSE_ID(3024000, String.class),
        RP_CUST_RESPONSE_TXT(3024000, String.class);
        
        public final int code;
        public final Class fieldType;

        /**
         * Stores the first argument as code, which getMinVersion returns, and the class as
         * fieldType.
         */
        ReportField(int i, Class cls) {
            this.fieldType = cls;
            this.code = i;
        }

        @Override
        public int getMinVersion() {
            return this.code;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return this.fieldType;
        }
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        return contentValues;
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }
}
