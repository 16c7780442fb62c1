/*
 * Builds a 401 answer that carries the challenges given at construction. When the answer is
 * written, it emits one `WWW-Authenticate` header per challenge before the base class writes the
 * rest of the error.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * 401: the request must be authenticated, with a {@code WWW-Authenticate} header for each of the
 * challenges that tell the client how.
 */
public class UnauthorizedException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private final transient AuthenticationChallenge[] challenges;

    /**
     * @param challenges null or empty for none
     */
    public UnauthorizedException(Throwable cause, AuthenticationChallenge[] challenges) {
        super(401, USER_ERROR, "The request must be authenticated", cause);
        // The array is cloned, so later changes to the caller's array do not alter the headers. A
        // null argument becomes an empty array, so `service` never has to check for null.
        this.challenges = challenges == null ? new AuthenticationChallenge[0] : challenges.clone();
    }

    @Override
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // Headers are added before delegating, so they are already on the response when the base
        // class writes the error. The response must be an `HttpServletResponse`, or the cast
        // fails.
        for (AuthenticationChallenge challenge : challenges) {
            ((HttpServletResponse) response).addHeader("WWW-Authenticate", challenge.toString());
        }
        return super.service(request, response);
    }
}
