package oracle.jdbc;

import java.sql.Connection;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: a connection of the
 * stand-in driver, {@link OracleDriver}. Only the members that the code calls.
 */
public interface OracleConnection extends Connection {
}
