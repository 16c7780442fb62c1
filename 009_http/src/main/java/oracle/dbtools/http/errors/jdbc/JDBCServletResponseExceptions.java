/*
 * Maps a `SQLException` to an HTTP error answer by looking at its SQL state.
 */
package oracle.dbtools.http.errors.jdbc;

import java.sql.SQLException;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Answers database failures.
 */
public final class JDBCServletResponseExceptions {
    private JDBCServletResponseExceptions() {
    }

    /**
     * 503 when the database cannot be reached (SQL state class 08), else 500.
     */
    public static ServletResponseException handle(SQLException e) {
        String state = e.getSQLState();
        // For example, state "08006" gives 503. Any other state, such as "42000", and a null state
        // both give 500.
        return state != null && state.startsWith("08") ? new ServiceUnavailableException(e) : new InternalServerException(e);
    }
}
