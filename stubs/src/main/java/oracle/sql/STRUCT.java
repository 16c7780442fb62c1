package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the database maker's driver type of the same name: a value of an object type. The
 * database stand-in has none. Only the members that the code calls.
 */
public abstract class STRUCT {
    public abstract Connection getConnection() throws SQLException;
}
