/*
 * Gets a driver-specific type from a JDBC object.
 */
package oracle.dbtools.common.ucp;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * Narrowing of JDBC objects to the driver's own types.
 */
public final class JDBCTypes {
    private JDBCTypes() {
    }

    /**
     * The object as the given type: itself when it is one, else what it wraps of that type.
     *
     * @throws SQLException when it neither is nor wraps that type
     */
    public static <T> T downcast(Wrapper object, Class<T> type) throws SQLException {
        // The direct instance check comes first, so an object that already has the type needs no
        // unwrap call; otherwise the driver's unwrap decides.
        if (type.isInstance(object)) {
            return type.cast(object);
        }
        return object.unwrap(type);
    }
}
