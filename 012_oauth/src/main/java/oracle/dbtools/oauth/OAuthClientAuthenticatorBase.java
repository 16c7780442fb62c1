/*
 * Base for authenticators that check an OAuth client's id and secret. Subclasses implement verify
 * and may use the RoleBasedPrincipals given to the constructor.
 */
package oracle.dbtools.oauth;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * An authenticator of OAuth clients by their id and secret.
 */
public abstract class OAuthClientAuthenticatorBase implements Authenticator {
    protected final RoleBasedPrincipals principals;

    protected OAuthClientAuthenticatorBase(RoleBasedPrincipals principals) {
        this.principals = principals;
    }

    /**
     * @return unknown for a client this authenticator does not hold, invalid for a wrong secret
     */
    protected abstract AuthenticationResult verify(String clientId, TextSecret clientSecret);

    protected AuthenticationResult invalid() {
        // Gives subclasses a result for a wrong secret, as the contract of verify asks.
        return AuthenticationResult.invalid();
    }
}
