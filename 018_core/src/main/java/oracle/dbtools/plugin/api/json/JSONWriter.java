/*
 * Streaming JSON output contract. Callers open and close objects and arrays in nesting order, give
 * each object member a name before its value, and call flush to push buffered text out.
 */
package oracle.dbtools.plugin.api.json;

import java.math.BigDecimal;

/**
 * Writes a JSON document as it goes. Failures to write are unchecked.
 */
public interface JSONWriter {
    void startObject();

    void endObject();

    void startArray();

    void endArray();

    /**
     * The name of the next member of the open object; the value follows.
     */
    void propertyName(String name);

    /**
     * A member of the open object: its name and its text value, or null.
     */
    void property(String name, String value);

    void nullValue();

    void value(String value);

    void value(BigDecimal value);

    void value(Boolean value);

    /**
     * A string value read from the text to its end.
     */
    void value(Readable text);

    /**
     * A token of another JSON document, written in its place.
     */
    void append(JSONToken token);

    void flush();
}
