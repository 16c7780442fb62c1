/*
 * Status 403 user error, with either a fixed message or the first reason's text as its message.
 */
package oracle.dbtools.http.errors;

/**
 * 403: the client is known, but may not do what it asks.
 */
public class ForbiddenException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public ForbiddenException() {
        super(403, USER_ERROR, "The request is not allowed for the authenticated user", null);
    }

    /**
     * A refusal explained by the first of the reasons.
     */
    public ForbiddenException(Reason... reasons) {
        // Reasons after the first are not used.
        super(403, USER_ERROR, null, reasons[0]);
    }
}
