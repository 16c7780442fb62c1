package oracle.dbtools.plugin.api.security;

/**
 * A challenge that a 401 response sends in its {@code WWW-Authenticate} header, telling the client
 * how to authenticate.
 */
public interface AuthenticationChallenge {
    /**
     * The authentication scheme, such as {@code Basic} or {@code Bearer}.
     */
    String scheme();

    /**
     * The header value: the scheme and its parameters.
     */
    @Override
    String toString();
}
