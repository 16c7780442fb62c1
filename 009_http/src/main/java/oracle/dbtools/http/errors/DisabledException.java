/*
 * Status 503 counted as a user error rather than a server error, so isServerError is false for it.
 */
package oracle.dbtools.http.errors;

/**
 * 503: the service that the request asks for is switched off in the settings.
 */
public class DisabledException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public DisabledException() {
        super(503, USER_ERROR, "This service is disabled in the settings", null);
    }
}
