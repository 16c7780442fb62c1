/*
 * Status 404 user error; subclasses can supply their own message through the protected
 * constructor.
 */
package oracle.dbtools.http.errors;

/**
 * 404: nothing serves the request's path.
 */
public class NotFoundException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        this("No resource matches the request's path");
    }

    protected NotFoundException(String message) {
        super(404, USER_ERROR, message, null);
    }
}
