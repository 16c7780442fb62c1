package oracle.dbtools.oauth.crypto.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.entrypoint.RunningServer.Response;
import oracle.dbtools.http.auth.TokenEndpointDiagnostics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAuthTokenServletTest {
    private static final String FORM = "Content-Type: application/x-www-form-urlencoded";
    private static final String SDW = "Authorization: Basic c2R3Og=="; // sdw with no secret

    @TempDir
    Path config;

    private static String member(Response response, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(response.body());
        assertTrue(m.find(), response.body());
        return m.group(1);
    }

    @Test
    void thePasswordGrantIssuesTokensThatRefreshAndAuthenticate() throws Exception {
        try (RunningServer server = RunningServer.start(config)) {
            Response issued = server.sendBody("POST", "/oauth2/token",
                    "grant_type=password&client_id=sdw&username=test-user&password=test-password", FORM);
            assertEquals(200, issued.status(), issued.body());
            assertEquals("bearer", member(issued, "token_type"));
            Response refreshed = server.sendBody("POST", "/oauth2/token",
                    "grant_type=refresh_token&refresh_token=" + member(issued, "refresh_token"), FORM, SDW);
            assertEquals(200, refreshed.status(), refreshed.body());
            Response principal = server.get("/_test/principal", "Authorization: Bearer " + member(refreshed, "access_token"));
            assertEquals("test-user null ", principal.body());
            assertEquals(400, server.sendBody("POST", "/oauth2/token",
                    "grant_type=refresh_token&refresh_token=" + member(issued, "access_token"), FORM, SDW).status());
        }
    }

    @Test
    void failuresAreAnsweredAsOAuthErrors() throws Exception {
        List<LogRecord> log = RunningServer.logOf(TokenEndpointDiagnostics.class);
        try (RunningServer server = RunningServer.start(config)) {
            Response client = server.sendBody("POST", "/oauth2/token", "grant_type=password", FORM,
                    "Authorization: Basic c2R3Ondyb25n"); // sdw:wrong
            assertEquals(401, client.status());
            assertEquals("invalid_client", member(client, "error"));
            assertEquals("Bearer error=\"invalid_client\",error_description=\"Invalid client\"", client.header("WWW-Authenticate"));
            assertTrue(log.stream().anyMatch(r -> r.getMessage().contains("OAUTH2_TOKEN_CLIENT_AUTH")
                    && r.getMessage().contains("clientId=sdw, client=SDW, grantType=password, result=INVALID")));
            assertTrue(log.stream().anyMatch(r -> r.getMessage().startsWith("OAUTH2_TOKEN_FAILURE status=401")));
            Response owner = server.sendBody("POST", "/oauth2/token",
                    "grant_type=password&username=test-user&password=wrong", FORM, SDW);
            assertEquals(400, owner.status());
            assertEquals("invalid_grant", member(owner, "error"));
            assertEquals("unsupported_grant_type", member(server.sendBody("POST", "/oauth2/token", "grant_type=magic", FORM, SDW), "error"));
        }
    }
}
