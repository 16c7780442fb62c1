/*
 * Maps a pool failure to a ServiceUnavailableError, taking it from the throwable when that carries
 * the trait, and logs the outcome at fine level.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Classifies pool failures.
 */
public final class ConnectionPoolExceptions {
    private ConnectionPoolExceptions() {
    }

    /**
     * Why the pool failed: the error that the failure carries, else that the database is
     * unavailable. The pool and the log, when given, report it.
     */
    public static ServiceUnavailableError error(DataSourceIdentifier pool, Throwable cause, Log log) {
        // Only the throwable itself is tested, not its causes, so a trait wrapped inside another
        // exception, or a null cause, gives DATABASE_UNAVAILABLE.
        ServiceUnavailableError error = cause instanceof ServiceUnavailableTrait
                ? ((ServiceUnavailableTrait) cause).error() : ServiceUnavailableError.DATABASE_UNAVAILABLE;
        if (log != null) {
            log.fine("Pool " + pool + ": " + error);
        }
        return error;
    }
}
