/*
 * Tests the session service over a session's whole life, using services started from an empty
 * temporary configuration folder. A session for a principal with one role is created, then
 * validated only under its own kind, then renewed and revoked. Further tests check that an expired
 * session and a refresh-kind creation are both rejected.
 */
package oracle.dbtools.auth.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.entrypoint.Entrypoint;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.types.TypeReflections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionsProviderTest {
    /**
     * One hour is long enough that the lifecycle test never reaches expiry.
     */
    private static final TimeDuration HOUR = new TimeDuration(1, TimeUnit.HOURS);
    private static final IdentityDomain NONE = IdentityDomain.none();

    @TempDir
    Path config;

    private Sessions sessions() throws Exception {
        return Entrypoint.services(TypeReflections.discover(getClass().getClassLoader()), config).acquire(Sessions.class);
    }

    private static AuthenticationResult alice() {
        return AuthenticationResult.valid(new RoleBasedPrincipals().builder("alice").add("Admin").build());
    }

    @Test
    void aSessionIsCreatedValidatedRenewedAndRevoked() throws Exception {
        Sessions sessions = sessions();
        // The token's text is what a client would carry, so every later call works from the string
        // alone.
        String token = sessions.create(SecurityToken.Kind.FIRST_PARTY, NONE, alice(), HOUR).toString();

        Session session = sessions.validate(SecurityToken.Kind.FIRST_PARTY, token);
        assertEquals("alice", session.principal().getName());
        assertTrue(session.principal().isUserInRole("Admin"));
        assertNotNull(session.csrfToken());
        // The same text fails under another kind, so validation checks the kind as well as the
        // token.
        assertNull(sessions.validate(SecurityToken.Kind.THIRD_PARTY, token));

        String renewed = sessions.renew(token, NONE, alice(), HOUR).toString();
        // Renewal retires the old token: it no longer validates, while the new one does.
        assertNull(sessions.validate(SecurityToken.Kind.FIRST_PARTY, token));
        assertNotNull(sessions.validate(SecurityToken.Kind.FIRST_PARTY, renewed));

        sessions.revoke(SecurityToken.Kind.FIRST_PARTY, renewed);
        assertNull(sessions.validate(SecurityToken.Kind.FIRST_PARTY, renewed));
        // A revoked token cannot be renewed either, and renew answers null.
        assertNull(sessions.renew(renewed, NONE, alice(), HOUR));
    }

    @Test
    void anExpiredSessionIsNotValid() throws Exception {
        Sessions sessions = sessions();
        // A lifetime of zero seconds ends at the creation instant, and the short sleep puts the
        // clock past it.
        String token = sessions.create(SecurityToken.Kind.THIRD_PARTY, NONE, alice(), new TimeDuration(0, TimeUnit.SECONDS)).toString();
        Thread.sleep(5);
        assertNull(sessions.validate(SecurityToken.Kind.THIRD_PARTY, token));
    }

    @Test
    void refreshTokensAreNotSessions() throws Exception {
        // Refresh is a token kind but not a session kind, so creation refuses it.
        assertThrows(IllegalArgumentException.class, () -> sessions().create(SecurityToken.Kind.REFRESH, NONE, alice(), HOUR));
    }
}
