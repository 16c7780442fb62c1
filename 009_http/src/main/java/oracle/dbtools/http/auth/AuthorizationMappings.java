/*
 * Built once through Builder, which collects pattern and constraint pairs into a RoutePatternSet
 * that allows several constraints per pattern. The built object then serves only as a lookup by
 * request.
 */
package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Privileges by route pattern: a path is protected by the privileges of the most specific pattern
 * that matches it.
 */
public final class AuthorizationMappings {
    private final RoutePatternSet<AuthorizationConstraint> mappings;

    private AuthorizationMappings(RoutePatternSet<AuthorizationConstraint> mappings) {
        this.mappings = mappings;
    }

    /**
     * The privileges of the request's path, or null when no pattern matches it.
     */
    public MatchedTarget<AuthorizationConstraint> authorizationConstraint(HttpServletRequest request) {
        // The choice among matching patterns is left to the pattern set, and mappings() exposes
        // that same set so callers can enumerate its entries.
        return mappings.choose(request);
    }

    public RoutePatternSet<AuthorizationConstraint> mappings() {
        return mappings;
    }

    public static final class Builder {
        private final RoutePatterns patterns;
        private final RoutePatternSet.Builder<AuthorizationConstraint> mappings;

        Builder(RoutePatterns patterns) {
            this.patterns = patterns;
            // allowMultipleTargets lets one pattern receive more than one constraint.
            this.mappings = patterns.patternSet(AuthorizationConstraint.class).allowMultipleTargets(true);
        }

        public Builder add(String pattern, AuthorizationConstraint constraint) {
            // String patterns are parsed by the same RoutePatterns that made the set, so both
            // overloads add entries of the same kind.
            return add(patterns.routePattern(pattern), constraint);
        }

        public Builder add(RoutePattern pattern, AuthorizationConstraint constraint) {
            mappings.add(pattern, constraint);
            return this;
        }

        public AuthorizationMappings build() {
            // build wraps the finished pattern set in a new mappings object.
            return new AuthorizationMappings(mappings.build());
        }
    }
}
