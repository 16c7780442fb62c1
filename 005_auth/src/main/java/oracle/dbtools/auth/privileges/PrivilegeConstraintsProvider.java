/*
 * Maps a privilege name to a PrivilegeConstraintImpl, building a new constraint on each call.
 * Built-in names take their role sets from BUILT_IN, and any other name becomes its own single
 * required role. Each constraint carries one challenge whose realm is the privilege name.
 */
package oracle.dbtools.auth.privileges;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

/**
 * The built-in privileges: {@value #AUTHENTICATED}, held by every authenticated principal, and
 * {@value #CLIENT_APPLICATION}, held by authenticated OAuth client applications. Any other
 * privilege is held by the principals with a role of its name. An unauthenticated client is
 * challenged to authenticate as the privilege's holders do: a client application with Basic
 * credentials, any other with a bearer token; the realm is the privilege.
 */
@Provides
public class PrivilegeConstraintsProvider implements PrivilegeConstraints {
    public static final String AUTHENTICATED = "oracle.dbtools.auth.privileges.builtin.Authenticated";
    public static final String CLIENT_APPLICATION = "oracle.dbtools.oauth.client.application";
    public static final String CLIENT_APPLICATION_ROLE = "OAuth2 Client Application";

    /**
     * An empty set for AUTHENTICATED means any non-null principal passes.
     */
    private static final Map<String, Set<String>> BUILT_IN = Map.of(
            AUTHENTICATED, Set.of(),
            CLIENT_APPLICATION, Set.of(CLIENT_APPLICATION_ROLE));

    private final Challenges challenges;

    @Inject
    PrivilegeConstraintsProvider(Challenges challenges) {
        this.challenges = challenges;
    }

    @Override
    public AuthorizationConstraint constraint(String privilege) {
        // For "reports" this gives roles {reports} and the challenge Bearer realm="reports". For
        // CLIENT_APPLICATION it gives roles {OAuth2 Client Application} and a Basic challenge.
        return new PrivilegeConstraintImpl(privilege, BUILT_IN.getOrDefault(privilege, Set.of(privilege)),
                new AuthenticationChallenge[] {
                    challenges.challenge(CLIENT_APPLICATION.equals(privilege) ? "Basic" : "Bearer", "realm", privilege) });
    }
}
