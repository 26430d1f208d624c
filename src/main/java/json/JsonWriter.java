/*
 * Serialises JsonObject entries into a compact brace format: each raw key is followed by its value
 * wrapped in braces. For example, key cnt with value 3 gives cnt{3}, and a nested object gives
 * e{cnt{3}}. JsonObject.writeTo calls appendRaw then writeValue for each entry, and writeValue
 * recurses back into writeTo for nested objects while tracking depth.
 */
package json;

class JsonWriter {
    private StringBuilder out = new StringBuilder();
    private int depth = 0;
    private String indent = null;

    public JsonWriter appendRaw(String key) {
        if (key != null) {
            out.append(key);
        } else {
            throw new IllegalArgumentException("Key cannot be null!");
        }
        return this;
    }

    public String toString() {
        return out.toString();
    }

    private void increaseDepth() {
        depth++;
    }

    private void openBrace() {
        out.append("{");
    }

    private void closeBrace() {
        out.append("}");
        newLine();
    }

    /**
     * Appends nothing while indent is null, which is its initial value.
     */
    private void newLine() {
        if (indent != null) {
            out.append("\n");
            for (int i = 0; i < depth; i++) {
                out.append(indent);
            }
        }
    }

    private void decreaseDepth() {
        depth--;
    }

    private void writeNumber(Number value) {
        out.append(value);
    }

    private void writeBoolean(boolean value) {
        // Booleans are written as 1 or 0, not true or false.
        out.append(value ? "1" : "0");
    }

    private void writeEscaped(String value) {
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            switch (c) {
                //braces are replaced by placeholders
                case '{':
                    out.append("#$b1$#");
                    break;
                case '}':
                    out.append("#$b2$#");
                    break;
                default:
                    if (c <= 0x1F) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);//append raw
                    }
            }
        }
    }

    public JsonWriter writeValue(Object value) {
        openBrace();
        if (value instanceof JsonObject) {
            increaseDepth();
            newLine();
            ((JsonObject) value).writeTo(this);
            decreaseDepth();
        } else if (value instanceof Boolean) {
            writeBoolean((Boolean) value);
        } else if (value instanceof Number) {
            writeNumber((Number) value);
        } else if (value == null) {
            out.append("null");
        } else {
            writeEscaped(value.toString());
        }
        closeBrace();
        return this;
    }


}
