/*
 * Checks how JWKURLValidator ranks a schema's JWK set URL into a trust mode and which URLs and
 * host suffixes it refuses. The trust cases run from an explicitly listed URL, to a host under an
 * allowed suffix, to a public HTTPS URL with neither. The refusal cases cover loopback, plain
 * HTTP, a one-label suffix and a private address given as an authorization server.
 */
package oracle.dbtools.oauth.jwt.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.util.List;

import oracle.dbtools.oauth.jwt.profile.common.JWTProfile.JWKURLTrustMode;

import org.junit.jupiter.api.Test;

class JWKURLValidatorTest {
    @Test
    void aSchemaJWKURLGetsTheStrongestTrustThatApplies() throws Exception {
        // The listed entry differs from the URL only in the case of its scheme. Even so, a
        // plain-HTTP URL on a private address is expected to come out ADMIN_CONTROLLED, so an
        // exact listing outranks the other checks.
        assertEquals(JWKURLTrustMode.ADMIN_CONTROLLED, JWKURLValidator.validateConfiguredSchemaJWKURL(
                new URL("http://10.0.0.5:8080/jwks"), List.of("HTTP://10.0.0.5:8080/jwks")));
        assertEquals(JWKURLTrustMode.PRIVATE_SCHEMA, JWKURLValidator.validateConfiguredSchemaJWKURL(
                new URL("https://idp.corp.example.com/jwks"), null, List.of("Corp.Example.com")));
        assertEquals(JWKURLTrustMode.STRICT_SCHEMA, JWKURLValidator.validateConfiguredSchemaJWKURL(
                new URL("https://idp.example.org/jwks"), null));
    }

    @Test
    void unsafeURLsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> JWKURLValidator.validateConfiguredSchemaJWKURL(new URL("https://127.0.0.1/jwks"), null));
        assertThrows(IllegalArgumentException.class, () -> JWKURLValidator.validateConfiguredSchemaJWKURL(new URL("http://idp.example.org/jwks"), null));
        // A suffix of a single label is refused.
        assertThrows(IllegalArgumentException.class, () -> JWKURLValidator.validateAllowedHostSuffixes(List.of("com")));
        assertThrows(IllegalArgumentException.class, () -> JWKURLValidator.normalizeConfiguredSchemaAuthorizationServerURL("https://192.168.1.1/", null));
    }

    @Test
    void anAuthorizationServerURLIsNormalized() {
        // The scheme and host are expected in lower case, with the default port 443 dropped and
        // the path kept.
        assertEquals("https://auth.example.org/oauth", JWKURLValidator.normalizeConfiguredSchemaAuthorizationServerURL("HTTPS://Auth.Example.org:443/oauth", null));
    }
}
