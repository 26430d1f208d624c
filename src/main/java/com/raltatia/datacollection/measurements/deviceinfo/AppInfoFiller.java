/*
 * Builds the app and configuration fields of a report row. fillValues walks every AppInfoKey
 * constant and writes each constant's name with the value getAppInfoValue computes for it. Those
 * values come from three places at call time: the app's version code through ThreadUtils and
 * AppContextHolder.context, android.os.Build, and the current config of the ConfigurationManager
 * singleton. Two keys return fixed literals. Nothing is cached, so each call reflects the
 * configuration loaded at that moment.
 */
package com.raltatia.datacollection.measurements.deviceinfo;

import android.content.ContentValues;
import android.os.Build;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;
import com.raltatia.datacollection.network.ThreadUtils;

public class AppInfoFiller {

    /**
     * Fills and returns the same ContentValues it was given. A field with no value is passed to
     * put as null.
     */
    public static ContentValues fillValues(ContentValues values) {
        // values() returns a fresh array in declaration order, so APP_VRS_CODE is written first
        // and CONFIG_HASH last.
        AppInfoKey[] fieldDefinitions = AppInfoKey.values();
        for (FieldDefinition fieldDefinition : fieldDefinitions) {
            ContentValuesHelper.put(values, fieldDefinition.getName(), getAppInfoValue(fieldDefinition));
        }

        return values;
    }

    /**
     * Returns the app specific value for one of the {@link AppInfoKey} fields.
     *
     * @param keyTag an {@link AppInfoKey}
     * @return the requested value, or null for an unknown field
     */
    public static Object getAppInfoValue(FieldDefinition keyTag) {

        // The argument is cast to AppInfoKey, so callers must pass constants of that enum. Each
        // case returns its result boxed as an Object: ints become Integer, and
        // Build.VERSION.RELEASE stays a String.
        switch ((AppInfoKey) keyTag) {
            // CLIENT_VRS_CODE and APP_VRS_CODE make the same ThreadUtils call, so both columns
            // carry the same version code.
            case CLIENT_VRS_CODE: {
                return ThreadUtils.getAppVersionCode(AppContextHolder.context);
            }
            case COHORT_ID: {
                return ConfigurationManager.getInstance().config.getCohortId();
            }
            case DB_VRS_CODE: {
                return 3048000;
            }
            case ANDROID_VRS: {
                return Build.VERSION.RELEASE;
            }
            case ANDROID_SDK: {
                return Build.VERSION.SDK_INT;
            }
            case DC_VRS_CODE: {
                return "73.2.2";
            }
            case APP_VRS_CODE: {
                return ThreadUtils.getAppVersionCode(AppContextHolder.context);
            }

            // The three report-configuration fields are read from
            // ConfigurationManager.getInstance().config on every call, so a configuration swap
            // between rows shows up in the next row filled.
            case CONFIG_HASH: {
                return ConfigurationManager.getInstance().config.getConfigHash();
            }
            case REPORT_CONFIG_ID: {
                return ConfigurationManager.getInstance().config.getReportConfigId();
            }
            case REPORT_CONFIG_REVISION: {
                return ConfigurationManager.getInstance().config.getConfigRevision();
            }
            default:
                break;
        }

        return null;
    }

    /**
     * Each constant pairs the minimum version from which the field applies with its value class.
     * getName returns the constant name, which fillValues uses as the column key.
     */
    public enum AppInfoKey implements FieldDefinition {
        APP_VRS_CODE(3000000, String.class),
        DC_VRS_CODE(3000000, String.class),
        DB_VRS_CODE(3003000, String.class),
        ANDROID_VRS(3000000, String.class),
        ANDROID_SDK(3000000, Integer.class),
        CLIENT_VRS_CODE(3029000, Integer.class),
        COHORT_ID(3030000, String.class),
        REPORT_CONFIG_REVISION(3031000, Integer.class),
        REPORT_CONFIG_ID(3031000, Integer.class),
        CONFIG_HASH(3039000, String.class);

        public final Class type;
        public final int minVersion;

        AppInfoKey(int minVersion, Class type) {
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
