/*
 * Wraps a constraint and forwards its name, authorization check and challenges unchanged. The only
 * addition is the route pattern it was found for, which lets the result be kept for every path of
 * that pattern.
 */
package oracle.dbtools.http.auth;

import java.security.Principal;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A privilege together with the route pattern it was found for, so that it can be kept for every
 * path of that pattern.
 */
public final class CacheablePrivilegeConstraint implements AuthorizationConstraint {
    private final RoutePattern pattern;
    private final AuthorizationConstraint constraint;

    public CacheablePrivilegeConstraint(RoutePattern pattern, AuthorizationConstraint constraint) {
        this.pattern = pattern;
        this.constraint = constraint;
    }

    public RoutePattern pattern() {
        return pattern;
    }

    @Override
    public String name() {
        return constraint.name();
    }

    @Override
    public boolean authorized(Principal principal) {
        return constraint.authorized(principal);
    }

    @Override
    public AuthenticationChallenge[] challenges() {
        return constraint.challenges();
    }
}
