/*
 * Privilege-check contract: authorized decides access for a principal, and challenges supplies
 * what to send when no principal is present.
 */
package oracle.dbtools.plugin.api.security;

import java.security.Principal;

/**
 * A privilege that a principal must hold to reach a resource.
 */
public interface AuthorizationConstraint {
    String name();

    /**
     * Whether the principal holds the privilege; a null principal is unauthenticated.
     */
    boolean authorized(Principal principal);

    /**
     * The challenges to send to an unauthenticated client.
     */
    AuthenticationChallenge[] challenges();
}
