package oracle.sql.json;

import oracle.sql.VECTOR;

/**
 * Stand-in for the database maker's JDBC driver type of the same name. Only the members that the
 * code calls.
 */
public interface OracleJsonVector extends OracleJsonValue {
    VECTOR getVECTOR();
}
