/*
 * Static helper that takes a nonzero vendor error code out of a chain of SQLExceptions.
 */
package oracle.dbtools.common.errors;

import java.sql.SQLException;

/**
 * Reads database errors.
 */
public final class SQLExceptions {
    private SQLExceptions() {
    }

    /**
     * The vendor code of the error, or of the first error chained to it that has one.
     */
    public static int getErrorCode(SQLException e) {
        // Follows getNextException, not getCause; returns 0 when e is null or no exception in the
        // chain has a nonzero code.
        for (SQLException next = e; next != null; next = next.getNextException()) {
            if (next.getErrorCode() != 0) {
                return next.getErrorCode();
            }
        }
        return 0;
    }
}
