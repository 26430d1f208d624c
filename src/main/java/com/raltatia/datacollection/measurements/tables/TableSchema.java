/*
 * Produces the SQL to create or upgrade a table whose columns are the TableColumn constants.
 * createStatements chooses by target version: below 3012000 it builds one CREATE TABLE statement
 * itself, and otherwise it delegates to ContentValuesHelper.getUpgradeStatements.
 */
package com.raltatia.datacollection.measurements.tables;

import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

public class TableSchema {

    public static List<String> createStatements(int versionFromVersion, int versionToVersion, String tableName) {
        // With table name "traffic" this yields "CREATE TABLE traffic (_id INTEGER PRIMARY KEY
        // AUTOINCREMENT,<definitions> )". The definitions come from
        // ContentValuesHelper.getColumnDefinitions, and versionFromVersion is not used on this
        // path.
        if (versionToVersion < 3012000) {
            StringBuilder createTableBuilder = new StringBuilder();
            createTableBuilder.append(" (");
            createTableBuilder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            createTableBuilder.append(ContentValuesHelper.getColumnDefinitions(TableColumn.values()));
            createTableBuilder.append(" )");

            String createTable = "CREATE TABLE " + tableName + createTableBuilder.toString();

            List<String> statements = new ArrayList<>();
            statements.add(createTable);

            return statements;
        } else {
            return ContentValuesHelper.getUpgradeStatements(versionFromVersion, versionToVersion, tableName, TableColumn.values());
        }
    }

    /**
     * All six columns share minVersion 3012000, the same value createStatements compares the
     * target version against.
     */
    public enum TableColumn implements FieldDefinition {
        TIME(3012000, Long.class),
        NETWORK_CONNECTION_TYPE(3012000, String.class),
        DIRECTION(3012000, String.class),
        MIN(3012000, Long.class),
        MAX(3012000, Long.class),
        TOTAL(3012000, Long.class);

        public final Class type;
        public final int minVersion;

        TableColumn(int minVersion, Class type) {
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
