package oracle.dbtools.plugin.api.json;

/**
 * Writes a JSON document as it goes. Failures to write are unchecked.
 */
public interface JSONWriter {
    void startObject();

    void endObject();

    /**
     * A member of the open object: its name and its text value, or null.
     */
    void property(String name, String value);

    void flush();
}
