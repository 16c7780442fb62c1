package oracle.sql.json;

import java.util.Map;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: a JSON object. Only the
 * members that the code calls.
 */
public interface OracleJsonObject extends OracleJsonValue, Map<String, OracleJsonValue> {
    OracleJsonValue put(String key, String value);

    OracleJsonValue put(String key, long value);
}
