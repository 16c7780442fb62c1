package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Verifies the credentials that a callback handler supplies. Authenticators are found by the
 * container and tried in priority order.
 */
public interface Authenticator {
    /**
     * @return {@link AuthenticationResult#unknown()} for credentials this authenticator does not
     *         own, so that the next one can try them
     */
    AuthenticationResult authenticate(CallbackHandler callbackHandler);
}
