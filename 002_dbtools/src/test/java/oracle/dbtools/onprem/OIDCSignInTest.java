package oracle.dbtools.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import jakarta.json.JsonObject;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;

import standin.oidc.OIDCServer;

/**
 * An OIDC sign-in by authorization code against the provider stand-in: the code is redeemed, the
 * ID token checked against the provider's keys and the session's nonce.
 */
class OIDCSignInTest {
    private static final Log LOG = Log.get(OIDCSignInTest.class);

    private static String authorize(OIDCServer idp, String nonce) throws Exception {
        HttpResponse<Void> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(idp.issuer()
                + "/authorize?client_id=app&state=s1&redirect_uri=http://app/cb&login_hint=ann@example.com&nonce=" + nonce)).build(),
                HttpResponse.BodyHandlers.discarding());
        return redirect.headers().firstValue("Location").orElseThrow().replaceFirst(".*code=([^&]+).*", "$1");
    }

    private static BAASAuthProvider provider(OIDCServer idp, String method, String code, String nonce) {
        return new AuthProviderBuilder(method, BAASAuthProvider.Protocol.AUTH_CODE_FLOW, LOG, BAASHttpClients.defaults())
                .setAuthCode(code).setRedirectUri("http://app/cb")
                .setCredential(new OIDCCredentials(method, "app", "secret", idp.issuer() + "/.well-known/openid-configuration"))
                .setSessionMap(Map.of("sessionId", "s1", "nonce", nonce)).build();
    }

    @Test
    void anAuthorizationCodeSignsTheUserInOnlyWithTheSessionNonce() throws Exception {
        try (OIDCServer idp = new OIDCServer(0)) {
            BAASAuthProvider signIn = provider(idp, "oidc_corp", authorize(idp, "n1"), "n1");
            JsonObject user = signIn.getUserDetails();
            assertEquals("ann@example.com", user.getString("email"));
            assertEquals("oidc_corp", user.getString("iss"));
            assertEquals(3, signIn.getToken().split("\\.").length);

            AuthProtocolException replay = assertThrows(AuthProtocolException.class,
                    () -> provider(idp, "oidc_corp", authorize(idp, "n2"), "other").getUserDetails());
            assertEquals(403, replay.statusCode);
            assertEquals(501, assertThrows(AuthProtocolException.class,
                    () -> provider(idp, "saml_corp", "c", "n1")).statusCode);
        }
    }
}
