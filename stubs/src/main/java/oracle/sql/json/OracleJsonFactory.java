package oracle.sql.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: makes JSON objects. Only
 * the members that the code calls.
 */
public class OracleJsonFactory {
    public OracleJsonObject createObject() {
        return new MapObject();
    }

    private static final class MapObject implements OracleJsonObject {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private OracleJsonValue set(String key, Object value) {
            Object old = values.put(key, value);
            return old instanceof OracleJsonValue v ? v : null;
        }

        @Override
        public OracleJsonValue put(String key, String value) {
            return set(key, value);
        }

        @Override
        public OracleJsonValue put(String key, long value) {
            return set(key, value);
        }

        @Override
        public OracleJsonValue put(String key, OracleJsonValue value) {
            return set(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
