package oracle.dbtools.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import jakarta.json.JsonObject;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInRoute;
import standin.social.SocialServer;

/**
 * A GitHub sign-in by authorization code against the social providers' stand-in, reached at
 * GitHub's hosts through the JVM's HTTPS proxy and trust settings.
 */
class OAuthSignInTest {
    private static final Log LOG = Log.get(OAuthSignInTest.class);

    @TempDir
    static Path folder;

    private static BAASAuthProvider provider(BAASHttpClients clients, String code) {
        return new AuthProviderBuilder("github", BAASAuthProvider.Protocol.AUTH_CODE_FLOW, LOG, clients)
                .setAuthCode(code).setRedirectUri("http://app/cb")
                .setCredential(new OAuthCredentials("app", "secret")).build();
    }

    @Test
    void aGitHubCodeYieldsItsUsersProfileOnce() throws Exception {
        try (SocialServer providers = new SocialServer(0, folder)) {
            SSLContext previous = StandInRoute.use(providers.proxyPort(), providers.trustStore());
            try {
                BAASHttpClients clients = StandInRoute.clients();
                HttpResponse<Void> redirect = clients.httpClient().send(HttpRequest.newBuilder(URI.create(
                        "https://github.com/login/oauth/authorize?client_id=app&state=s1&redirect_uri=http://app/cb"
                                + "&login_hint=ann@example.com")).build(), HttpResponse.BodyHandlers.discarding());
                String code = redirect.headers().firstValue("Location").orElseThrow().replaceFirst(".*code=([^&]+).*", "$1");

                BAASAuthProvider signIn = provider(clients, code);
                JsonObject user = signIn.getUserDetails();
                assertEquals("ann@example.com", user.getString("email"));
                assertEquals("Stand", user.getString("first_name"));
                assertEquals("In", user.getString("last_name"));
                assertEquals("github", user.getString("iss"));
                assertEquals(400, assertThrows(AuthProtocolException.class,
                        () -> provider(clients, code).getUserDetails()).statusCode);
            } finally {
                StandInRoute.restore(previous);
            }
        }
    }
}
