package oracle.sql.json;

import java.util.List;

/**
 * Stand-in for the database maker's JDBC driver type of the same name. Only the members that the
 * code calls.
 */
public interface OracleJsonArray extends OracleJsonValue, List<OracleJsonValue> {
}
