/*
 * Wraps a token endpoint connection pool failure as a non-replayable servlet response exception,
 * reusing the problem that ServletResponseExceptionMapper classifies for it.
 */
package oracle.dbtools.oauth.crypto.tokens;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.http.errors.NonReplayableRequestFailure;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.ServletResponseExceptionMapper;

/**
 * OAuth servlet exception.
 */
public final class OAuthTokenServletException extends ServletResponseException implements NonReplayableRequestFailure {
    private final ServletResponseException classified;
    private static final long serialVersionUID = 1L;

    public OAuthTokenServletException(ConnectionPoolException cause) {
        this(new ServletResponseExceptionMapper().mapError(cause));
    }

    private OAuthTokenServletException(ServletResponseException classified) {
        super(classified.problem());
        this.classified=classified;
    }

    /**
     * Delegates to the classified exception so the debug trace matches the mapped error.
     */
    @Override
    public String getDebugStackTrace() {
        return classified.getDebugStackTrace();
    }
}
