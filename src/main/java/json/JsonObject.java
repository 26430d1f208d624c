package json;

import com.tm.netperform.DateFormatter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Collect the properties of a JSON object.
 *
 */
public class JsonObject {
    
	/**
	 * A list, not a map: entries keep insertion order, and putting a key again adds a second entry
	 * under the same key.
	 */
	private LinkedList<Pair<String, Object>> entries;

    private void addEntry(String key, Object value) {
        entries.add(Pair.of(key, value));
    }

    /**
     * Joins values with a separator that is not encoded.<br/>
     * <b>Note:</b> Actually it wrap a {@link StringBuilder}.
     *
     */
    public static class ValueJoiner {
        /**
         * The separator goes only between values. append("a").append("b") gives "a#b".
         */
        private String separator = "#";
        StringBuilder builder = new StringBuilder();

        public ValueJoiner() {
        }

        public ValueJoiner(String separator) {
            this.separator = separator;
        }

        public ValueJoiner append(Object value) {
            // An empty builder means no separator, so append("").append("b") gives "b", not "#b".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value);
            return this;
        }

        public ValueJoiner appendAll(Collection collection) {
            for (Object v : collection) {
                append(v);
            }
            return this;
        }

        @Override
        public String toString() {
            return builder.toString();
        }
    }

	public JsonObject() {
        this.entries = new LinkedList<Pair<String, Object>>();
	}

    /**
     * Add a property with a key-value pair. The value is a not-encoded string.
     */
    public JsonObject put(final String key, final String value) {
        addEntry(key, value);
        return this;
    }

    /**
     * Add a property with a key-value pair. The value is a formatted time stamp.
     * @return current JSON object
     * @see DateFormatter#formatTimestamp(long)
     */
	public JsonObject putTimestamp(final String key, final long time) {
        addEntry(key, DateFormatter.formatTimestamp(time));
        return this;
    }

	/**
	 * Add a property with a key-value pair.
	 */
	public JsonObject putBoolean(String key, boolean value) {
        addEntry(key, value);
        return this;
    }

    /**
     * Add a property with a key-value pair. The value is a collection of entries which parsed by its object.toString() method.
     * For efficiency used the {@link ValueJoiner}<br/>
     * <b>Note:</b> The collection entries are separated by '#' character.
     *
     * @return current JSON object.
     */
    public JsonObject putCollection(final String key,final Collection<?> values) {
	    // Always joins with "#". A null collection gives an empty value.
	    putJoined(key,"#",values);
        return this;
    }

	/**
	 * Add a property with a key-value pair.
	 */
    public JsonObject putLong(String key, long value) {
        addEntry(key, value);
        return this;
    }

    /**
     * Add a property with a key-value pair.
     * @return current JSON object
     */
    public JsonObject putObject(final String key, final JsonObject value) {
        addEntry(key, value);
        return this;
    }


    /**
     * Add a property with a key-value pair.
     * @return current JSON object
     */
    public JsonObject putConvertible(final String key, final JsonConvertible value) {
		// value must not be null; it writes its properties into a fresh nested object.
		final JsonObject jsonObject = new JsonObject();
		value.writeJson(jsonObject);
        return putObject(key,jsonObject);
    }

    /**
     * Add a property with a key-value pair.
     * @return current JSON object
     */
    public JsonObject putValueJoiner(final String key, final ValueJoiner value) {
        // The joiner itself is stored and rendered only when written, so values appended after
        // this call still appear in the output.
        addEntry(key, value);
        return this;
    }

    /**
     * Add a property whose value is a JSON object written by all given convertibles.
     * @return current JSON object
     */
    public JsonObject putConvertibles(String key, Collection<? extends JsonConvertible> values) {
        // All convertibles write into one shared nested object, so their keys sit side by side at
        // one level.
        JsonObject container = new JsonObject();
        container.addAll(values);
        return putObject(key,container);
    }


	/**
	 * Writes directly into this object. A null collection is ignored.
	 */
	public JsonObject addAll(Collection<? extends JsonConvertible> values) {
		if (values!=null) {
			for (JsonConvertible c : values) {
				c.writeJson(this);
			}
		}
		return this;
	}

    /**
     * Add a property whose value is the given values joined by a not-encoded separator.
     */
    public JsonObject putJoined(final String key,final String separator, final Collection<?> values) {
        final ValueJoiner valueJoiner = new ValueJoiner(separator);
        if (values !=null) {
            valueJoiner.appendAll(values);
        }
        return putValueJoiner(key,valueJoiner);
    }




    /**
     * Any failure while writing, such as a null key, yields "" instead of an exception, and
     * partial output is dropped.
     */
    public String toString() {
		try {
			JsonWriter jsonWriter = new JsonWriter();
			this.writeTo(jsonWriter);
			return jsonWriter.toString();
		}catch(Exception e){
		}
		return "";
    }

    /**
     * Each entry becomes the raw key followed by its braced value. put("a", "x").putLong("n", 5)
     * gives "a{x}n{5}".
     */
    void writeTo(final JsonWriter writer) {
        Iterator<Pair<String, Object>> iterator = entries.iterator();
        while(iterator.hasNext()){
            Pair<String, Object> mapEntry = iterator.next();
            writer.appendRaw(mapEntry.first).writeValue(mapEntry.second);
        }
    }


}
