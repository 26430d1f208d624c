/*
 * Turns a captured android.telephony.ServiceState into a ContentValues row with one key per
 * ServiceStateField constant plus SS_TIME. With no ServiceState set, every key, SS_TIME included,
 * is still written as null, so the set of keys stays the same. Most fields come from ServiceState
 * getters; cell bandwidths need Android P, and the carrier aggregation flag is parsed from the
 * object's string form.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.os.Build;
import android.telephony.ServiceState;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceStateValues implements MeasurementResult {
    /**
     * Null until set; a null state gives an all-null row.
     */
    public ServiceState serviceState;
    /**
     * When the service state arrived (System.currentTimeMillis()), written as SS_TIME.
     */
    public long time;

    public ServiceStateValues() {

    }


    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    @Override
    public ContentValues toContentValues(ContentValues content) {
        for(ServiceStateField serviceStateField : ServiceStateField.values()) {
            Object value = null;
            if (serviceState != null) {
                switch (serviceStateField) {
                    case SS_OPERATOR_ALPHA:
                        value = serviceState.getOperatorAlphaShort();
                        break;
                    case SS_OPERATOR_ALPHA_LNG:
                        value = serviceState.getOperatorAlphaLong();
                        break;
                    case SS_IS_MANUAL:
                        // The getters return primitives here, which autobox to Boolean or Integer
                        // to match the field types.
                        value = serviceState.getIsManualSelection();
                        break;
                    case SS_OPERATOR_NUM:
                        value = serviceState.getOperatorNumeric();
                        break;
                    case SS_ROAMING:
                        value = serviceState.getRoaming();
                        break;
                    case SS_STATE:
                        value = serviceState.getState();
                        break;
                    case SS_CELL_BANDWIDTHS:
                        // Written as Arrays.toString, for example "[20000, 10000]" for two
                        // bandwidths; null below Android P.
                        value = serviceState != null ? android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? Arrays.toString(serviceState.getCellBandwidths()) : null : null;
                        break;
                    case SS_STRING_VALUE:
                        // The whole toString text of the service state, kept as one string column.
                        value = serviceState != null ? serviceState.toString() : null;
                        break;
                    case SS_IS_USING_CARRIER_AGGREGATION:
                        // read from the string form of the service state
                        value = serviceState != null ? serviceState.toString() : null;
                        // Looks for a token such as "mIsUsingCarrierAggregation=true" in that
                        // text, allowing spaces around the equals sign; the pattern is compiled
                        // again on each call.
                        Pattern carrierAggregationPattern = Pattern.compile("mIsUsingCarrierAggregation\\s*=\\s*(true|false)");
                        Matcher matcher = carrierAggregationPattern.matcher(value.toString());
                        if (matcher.find()) {
                            String valueString = matcher.group();
                            // group() is the whole match, for example "mIsUsingCarrierAggregation
                            // = false", so contains("true") yields the boolean; no match writes
                            // null.
                            value = valueString.contains("true");
                        } else {
                            value = null;
                        }
                        break;
                }
            }

            // Every constant is written, as null when serviceState is null or no value was found.
            ContentValuesHelper.put(content, serviceStateField.getName(), value);
        }
        // SS_TIME is not an enum constant, so FieldDefinition gives it no type or minimum version.
        ContentValuesHelper.put(content, "SS_TIME", serviceState != null ? time : null);

        return content;
    }

    public enum ServiceStateField implements FieldDefinition {
        /**
         * The first argument is what getMinVersion returns; the second is the expected value type.
         */
        SS_OPERATOR_ALPHA(3000000, String.class),
        SS_OPERATOR_ALPHA_LNG(3000000, String.class),
        SS_IS_MANUAL(3000000, Boolean.class),
        SS_OPERATOR_NUM(3000000, String.class),
        SS_ROAMING(3000000, Integer.class),
        SS_STATE(3000000, Integer.class),
        SS_CELL_BANDWIDTHS(3047000, String.class),
        SS_STRING_VALUE(3048000, String.class),
        SS_IS_USING_CARRIER_AGGREGATION(3048000, Boolean.class);

        public final Class type;
        public final int code;

        private ServiceStateField(int code, Class type) {
            this.type = type;
            this.code = code;
        }

        @Override
        public String getName() {
            // Keys are the constant names, so renaming a constant changes the column written.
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
