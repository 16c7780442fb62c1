/*
 * Takes the injected RoutePatterns so that every mappings builder it hands out parses and matches
 * patterns the same way. Each call returns a new, empty builder.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes mappings from route patterns to the privileges that protect them.
 */
@Provides
public class AuthorizationConstraints {
    private final RoutePatterns patterns;

    @Inject
    public AuthorizationConstraints(RoutePatterns patterns) {
        this.patterns = patterns;
    }

    public AuthorizationMappings.Builder mappingsBuilder() {
        return new AuthorizationMappings.Builder(patterns);
    }
}
