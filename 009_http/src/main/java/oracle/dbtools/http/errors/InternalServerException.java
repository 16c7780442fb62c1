package oracle.dbtools.http.errors;

/**
 * 500: the server failed to serve the request.
 */
public class InternalServerException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public InternalServerException() {
        this(null);
    }

    public InternalServerException(Throwable cause) {
        super(500, SERVER_ERROR, "The request could not be processed because of an internal error", cause);
    }
}
