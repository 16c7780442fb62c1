/*
 * Base of the failures that answer a request with an HTTP status. Subclasses choose a status and
 * kind in their constructors and may override service to add headers. problem and the Problem
 * constructor copy the status, kind, message and cause, so a new exception can answer exactly as
 * an old one did.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * A failure that answers the request with an HTTP status. Its kind says whether the request or
 * the server is at fault; the server's faults are logged. Its {@link Problem} is what it answers
 * with, so that another exception can answer the same.
 */
public class ServletResponseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        USER_ERROR, SERVER_ERROR, REDIRECT
    }

    /**
     * Shorthands that let subclasses write USER_ERROR instead of Kind.USER_ERROR.
     */
    protected static final Kind USER_ERROR = Kind.USER_ERROR;
    protected static final Kind SERVER_ERROR = Kind.SERVER_ERROR;
    protected static final Kind REDIRECT = Kind.REDIRECT;

    /**
     * The status, kind, message and cause of a failure.
     */
    public record Problem(int statusCode, Kind kind, String message, Throwable cause) {
    }

    private final int statusCode;
    private final Kind kind;

    protected ServletResponseException(int statusCode, Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.kind = kind;
    }

    protected ServletResponseException(int statusCode, Kind kind) {
        // The cast selects the String message constructor, because a bare null would also fit the
        // constructor taking a Throwable and a Reason.
        this(statusCode, kind, (String) null, null);
    }

    protected ServletResponseException(int statusCode, Kind kind, Throwable cause) {
        this(statusCode, kind, null, cause);
    }

    /**
     * A failure explained by the reason, which is its message.
     */
    public ServletResponseException(int statusCode, Kind kind, Throwable cause, Reason reason) {
        // The reason must not be null; its toString, such as "body: explanation", becomes the
        // message.
        this(statusCode, kind, reason.toString(), cause);
    }

    protected ServletResponseException(Problem problem) {
        this(problem.statusCode(), problem.kind(), problem.message(), problem.cause());
    }

    public Problem problem() {
        // A new Problem is built on every call from the current message and cause.
        return new Problem(statusCode, kind, getMessage(), getCause());
    }

    /**
     * The stack trace of the failure, for debugging.
     */
    public String getDebugStackTrace() {
        StringWriter trace = new StringWriter();
        printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    public int statusCode() {
        return statusCode;
    }

    public boolean isServerError() {
        // Only SERVER_ERROR counts; REDIRECT and USER_ERROR do not.
        return kind == SERVER_ERROR;
    }

    /**
     * Sets the answer's status and headers.
     * @return whether the answer is complete; if not, the caller writes the message as its body
     */
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        ((HttpServletResponse) response).setStatus(statusCode);
        // Subclasses that set extra headers call this for the status and then return true
        // themselves.
        return false;
    }
}
