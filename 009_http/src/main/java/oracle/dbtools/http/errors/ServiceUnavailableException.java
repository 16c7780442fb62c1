/*
 * Status 503 server error whose message appends the cause's message, so the cause must not be
 * null.
 */
package oracle.dbtools.http.errors;

/**
 * 503: a service that the request needs, such as a database pool, cannot serve it now.
 */
public class ServiceUnavailableException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException(Throwable cause) {
        super(503, SERVER_ERROR, "The service is unavailable: " + cause.getMessage(), cause);
    }
}
