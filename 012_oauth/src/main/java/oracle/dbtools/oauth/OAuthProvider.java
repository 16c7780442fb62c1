package oracle.dbtools.oauth;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * Looks up the access that an OAuth bearer token grants.
 */
public interface OAuthProvider {
    /**
     * The principal that the token was granted to, or null when the token is expired or unknown.
     * @throws OAuthException {@code INVALID_TOKEN} for a rejected token, {@code INVALID_CLIENT} when
     *         its client's privileges have changed
     */
    RoleBasedPrincipal accessGranted(String token);
}
