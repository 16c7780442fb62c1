package oracle.sql.json;

/**
 * Stand-in for the database maker's JDBC driver type of the same name. Only the members that the
 * code calls.
 */
public interface OracleJsonIntervalDS extends OracleJsonValue {
    String getString();
}
