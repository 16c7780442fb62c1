/*
 * Status 500 server error carrying a default message, the first reason's text, or a cause.
 */
package oracle.dbtools.http.errors;

/**
 * 500: the server failed to serve the request.
 */
public class InternalServerException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public InternalServerException() {
        // The cast picks the Throwable constructor, because a bare null would fit both it and the
        // varargs constructor.
        this((Throwable) null);
    }

    /**
     * A failure explained by the first of the reasons, if any.
     */
    public InternalServerException(Reason... reasons) {
        // With no reasons, the default message is used instead.
        super(500, SERVER_ERROR, reasons.length == 0
            ? "The request could not be processed because of an internal error" : reasons[0].toString(), null);
    }

    public InternalServerException(Throwable cause) {
        super(500, SERVER_ERROR, "The request could not be processed because of an internal error", cause);
    }
}
