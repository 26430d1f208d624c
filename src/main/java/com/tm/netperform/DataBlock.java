package com.tm.netperform;

/**
 * A table of a report: its name, row and column counts, the row offset of the first measured row
 * and its columns (name, unit, value type and the values, Base64 encoded), written as
 * {@code name{r{rows}c{cols}o{offset}col{name#unit#type#values}...}}.
 */
public class DataBlock {
    private final String name;
    private final int rows;
    private final int cols;
    private final int offset;
    private final StringBuilder columns = new StringBuilder();

    public DataBlock(String name, int rows, int cols, int offset) {
        this.name = name;
        this.rows = rows;
        this.cols = cols;
        this.offset = offset;
    }

    public void addColumn(String name, String unit, String type, String base64) {
        columns.append("col{").append(name).append('#').append(unit).append('#').append(type)
                .append('#').append(base64).append('}');
    }

    public void appendTo(StringBuilder sb) {
        sb.append(name).append("{r{").append(rows).append("}c{").append(cols).append("}o{")
                .append(offset).append('}').append(columns).append('}');
    }
}
