package oracle.jdbc;

import java.sql.CallableStatement;

/**
 * Stand-in for the database maker's JDBC driver type of the same name. Only the members that the
 * code calls.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
}
