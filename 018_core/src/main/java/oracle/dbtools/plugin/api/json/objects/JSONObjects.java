package oracle.dbtools.plugin.api.json.objects;

import java.io.Reader;
import java.util.Map;

/**
 * Reads JSON documents into objects.
 */
public interface JSONObjects {
    /**
     * The members of a JSON object whose values are strings, numbers (as BigDecimal), booleans or
     * null, in document order.
     * @throws IllegalArgumentException when the document is not such an object
     */
    Map<String, Object> object(Reader json);
}
