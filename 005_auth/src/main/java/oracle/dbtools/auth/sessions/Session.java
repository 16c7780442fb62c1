/*
 * Exposes what a validated session yields: the principal it belongs to and its anti-forgery token.
 */
package oracle.dbtools.auth.sessions;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * A valid session: who it is for, and the token that guards its requests against forgery.
 */
public interface Session {
    /**
     * The cross-site request forgery token of a first-party session; null for other kinds.
     */
    String csrfToken();

    RoleBasedPrincipal principal();
}
