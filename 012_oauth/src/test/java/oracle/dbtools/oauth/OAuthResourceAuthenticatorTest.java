package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogRecord;

import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.http.errors.ErrorLogger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAuthResourceAuthenticatorTest {
    @Test
    void privilegesAreEnforcedBeforeDispatch(@TempDir Path config) throws Exception {
        RunningServer.defaultPool(config);
        List<LogRecord> log = RunningServer.logOf(ErrorLogger.class);
        try (RunningServer server = RunningServer.start(config)) {
            RunningServer.Response anonymous = server.get("/_test/principal");
            assertEquals(401, anonymous.status());
            assertEquals("Bearer realm=\"oracle.dbtools.auth.privileges.builtin.Authenticated\"", anonymous.header("WWW-Authenticate"));
            RunningServer.Response forged = server.get("/_test/principal", "Authorization: Bearer ~forged");
            assertEquals(401, forged.status());
            assertEquals("Bearer error=\"invalid_token\", error_description=\"Invalid Bearer Token.\"", forged.header("WWW-Authenticate"));
            // a token that the database issued is looked up there: the stand-in lacks its schema
            assertEquals(500, server.get("/_test/principal", "Authorization: Bearer 5Ylb7sJqTnW").status());
            assertTrue(log.stream().anyMatch(r -> r.getThrown().getCause().getMessage().contains("\"ORDS_METADATA\" not found")));
            // the test user is no client application
            assertEquals(403, server.sendBody("POST", "/oauth2/token", "grant_type=password",
                    "Authorization: Basic dGVzdC11c2VyOnRlc3QtcGFzc3dvcmQ=").status());
        }
    }
}
