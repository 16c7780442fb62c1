package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * A failure that answers the request with an HTTP status. Its kind says whether the request or
 * the server is at fault; the server's faults are logged.
 */
public class ServletResponseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        USER_ERROR, SERVER_ERROR
    }

    protected static final Kind USER_ERROR = Kind.USER_ERROR;
    protected static final Kind SERVER_ERROR = Kind.SERVER_ERROR;

    private final int statusCode;
    private final Kind kind;

    protected ServletResponseException(int statusCode, Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.kind = kind;
    }

    public int statusCode() {
        return statusCode;
    }

    public boolean isServerError() {
        return kind == SERVER_ERROR;
    }

    /**
     * Sets the answer's status and headers.
     * @return whether the answer is complete; if not, the caller writes the message as its body
     */
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        ((HttpServletResponse) response).setStatus(statusCode);
        return false;
    }
}
