package json;

/**
 * Interface used to write the current object into a JSON object.
 */
public interface JsonConvertible {

    /* Write the properties of the current object.<br/>
     * @param object The current JSON
     * */
    public void writeJson(final JsonObject object);
}
