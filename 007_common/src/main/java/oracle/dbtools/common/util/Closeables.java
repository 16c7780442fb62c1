/*
 * Frees JDBC LOBs and closes other resources during cleanup, where a failure must not hide an
 * earlier error or stop the rest of the cleanup.
 */
package oracle.dbtools.common.util;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Releases resources quietly.
 */
public final class Closeables {
    private Closeables() {
    }

    /**
     * Frees a CLOB; a null one or a failure to free it is ignored.
     */
    public static void close(Clob clob) {
        // Clob and Blob get their own overloads because they are released with free() and are not
        // AutoCloseable.
        if (clob != null) {
            try {
                clob.free();
            } catch (SQLException e) {
                // nothing more can be done with it
            }
        }
    }

    /**
     * Frees a BLOB; a null one or a failure to free it is ignored.
     */
    public static void close(Blob blob) {
        if (blob != null) {
            try {
                blob.free();
            } catch (SQLException e) {
                // nothing more can be done with it
            }
        }
    }

    /**
     * Closes a resource; a null one or a failure to close it is ignored.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                // Catching Exception rather than IOException lets any AutoCloseable be passed
                // here, such as a JDBC Connection or Statement.
                closeable.close();
            } catch (Exception e) {
                // nothing more can be done with it
            }
        }
    }
}
