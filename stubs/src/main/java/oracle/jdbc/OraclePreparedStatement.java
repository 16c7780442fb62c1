package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the database maker's JDBC driver type of the same name. Only the members that the
 * code calls; the stand-in driver answers them with {@link java.sql.SQLFeatureNotSupportedException}.
 */
public interface OraclePreparedStatement extends PreparedStatement {
    void registerReturnParameter(int index, int sqlType) throws SQLException;

    ResultSet getReturnResultSet() throws SQLException;
}
