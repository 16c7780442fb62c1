/*
 * Maps any throwable to a ServletResponseException. Existing ones pass through unchanged, the
 * causes of ServletExceptions are unwrapped recursively, connection pool failures become 503, and
 * everything else becomes 500.
 */
package oracle.dbtools.http.errors;

import javax.servlet.ServletException;

import oracle.dbtools.common.jdbc.ConnectionPoolException;

/**
 * Turns any failure into the {@link ServletResponseException} that answers it.
 */
public class ServletResponseExceptionMapper {
    public ServletResponseException mapError(Throwable t) {
        if (t instanceof ServletResponseException) {
            return (ServletResponseException) t;
        }
        if (t instanceof ServletException && t.getCause() != null) {
            // A ServletException wrapping another ServletException that wraps a
            // ConnectionPoolException ends as 503. A ServletException with no cause becomes 500.
            return mapError(t.getCause());
        }
        if (t instanceof ConnectionPoolException) {
            return new ServiceUnavailableException(t);
        }
        return new InternalServerException(t);
    }
}
