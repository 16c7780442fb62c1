package oracle.dbtools.http.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogRecord;

import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.http.auth.TokenEndpointDiagnostics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormBodyTest {
    private static final String FORM = "Content-Type: application/x-www-form-urlencoded";

    @Test
    void aFormBodyIsParsedOnceAndStaysReadable(@TempDir Path config) throws Exception {
        List<LogRecord> log = RunningServer.logOf(TokenEndpointDiagnostics.class);
        try (RunningServer server = RunningServer.start(config)) {
            // the credentials are read before the servlet reads the form and its body
            assertEquals("test-user 2 a=2", server.sendBody("POST", "/_test/principal", "a=2", FORM,
                    "Authorization: Basic dGVzdC11c2VyOnRlc3QtcGFzc3dvcmQ=").body());
            assertEquals(400, server.sendBody("POST", "/oauth2/token", "grant_type=%zz", FORM).status());
            assertTrue(log.stream().anyMatch(r -> r.getMessage().startsWith("OAUTH2_TOKEN_FORM_BODY_INVALID")));
        }
    }
}
