/*
 * Unchecked failure carrying a ServiceUnavailableError, so ConnectionPoolExceptions.error reads
 * the reason through the trait instead of using DATABASE_UNAVAILABLE.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;

/**
 * A database pool cannot give a connection; the request answers that the service is unavailable.
 */
public class ConnectionPoolException extends RuntimeException implements ServiceUnavailableTrait {
    private static final long serialVersionUID = 1L;

    private final ServiceUnavailableError error;

    public ConnectionPoolException(ServiceUnavailableError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    @Override
    public ServiceUnavailableError error() {
        return error;
    }
}
