package oracle.dbtools.baas.appcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import jakarta.json.JsonObject;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * App attestation from serve, on the database stand-in: the project lookup calls
 * BAASSYS.DBMS_BAAS, which the stand-in lacks, so the routes answer the code's "Project not found".
 */
class AppCheckServletsTest {
    @TempDir
    Path config;

    @Test
    void nonceAndAttestLookUpTheProject() throws Exception {
        RunningServer.defaultPool(config);
        try (RunningServer server = RunningServer.start(config, "feature.fusabase", "true")) {
            for (String route : new String[] {"nonce", "attest"}) {
                RunningServer.Response response = server.send("POST", "/_/baas-services/appcheck/p1/" + route + "?apiKey=k");
                assertEquals(404, response.status());
                assertTrue(response.body().contains("Project not found"), response.body());
            }
        }
    }

    @Test
    void appCheckTokensAreSignedForTheirProject() {
        AttestationTokenService service = new AttestationTokenService(null, null);
        String token = service.mintToken("p1", "web:k", AttestationResult.allow(0.9), "anonymous", Set.of("baas-auth"), 60);
        JsonObject payload = service.validateToken(token);
        assertEquals("p1", payload.getString("aud"));
        assertEquals("baas-auth", payload.getString("scope"));
        String[] parts = token.split("\\.");
        assertThrows(IllegalArgumentException.class, () -> service.validateToken(parts[0] + "." + parts[1] + ".AAAA"));
    }
}
