/*
 * Defines the 429 answer, which wraps the causing failure and is filed in the `SERVER_ERROR`
 * category rather than `USER_ERROR`.
 */
package oracle.dbtools.http.errors;

/**
 * 429: the server has too many requests to serve this one now.
 */
public class TooManyRequestsException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public TooManyRequestsException(Throwable cause) {
        super(429, SERVER_ERROR, "Too many requests", cause);
    }
}
