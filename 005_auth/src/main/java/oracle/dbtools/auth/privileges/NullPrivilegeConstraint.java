/*
 * Represents a resource with no privilege through one shared constraint that authorizes every
 * caller, even a null principal. It has no name and offers no challenges.
 */
package oracle.dbtools.auth.privileges;

import java.security.Principal;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The constraint of a resource that no privilege protects: everyone is authorized.
 */
public final class NullPrivilegeConstraint implements AuthorizationConstraint {
    private static final NullPrivilegeConstraint INSTANCE = new NullPrivilegeConstraint();

    private NullPrivilegeConstraint() {
    }

    public static NullPrivilegeConstraint instance() {
        return INSTANCE;
    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public boolean authorized(Principal principal) {
        return true;
    }

    @Override
    public AuthenticationChallenge[] challenges() {
        // An empty array means an unauthorized request has nothing to be challenged with, though
        // authorized never refuses.
        return new AuthenticationChallenge[0];
    }
}
