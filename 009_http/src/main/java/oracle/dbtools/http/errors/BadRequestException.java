/*
 * Client error with status 400. Its message is the reason's text, such as "body:" followed by the
 * explanation, and it may wrap a cause.
 */
package oracle.dbtools.http.errors;

/**
 * 400: the request is malformed.
 */
public class BadRequestException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public BadRequestException(Reason reason) {
        super(400, USER_ERROR, null, reason);
    }

    public BadRequestException(Throwable cause, Reason reason) {
        super(400, USER_ERROR, cause, reason);
    }
}
