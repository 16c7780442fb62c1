package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.sql.STRUCT;

/**
 * Stand-in for the SQL-developer library's type of the same name. The database stand-in has no
 * object types, so their text form is refused. Only the members that the code calls.
 */
public final class DataTypesUtil {
    public static String stringValue(STRUCT struct, Connection conn, int maxLength) throws SQLException {
        throw new SQLFeatureNotSupportedException("object types");
    }

    private DataTypesUtil() {
    }
}
