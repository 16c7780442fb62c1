package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The BAAS service routes and the console's sign-in setup from serve, with their XML modules
 * loaded: on the database stand-in the project lookup (BAASSYS.DBMS_BAAS) fails, so each route
 * answers the code's project-not-found error before any module runs.
 */
class BAASXMLResourceServletTest {
    @TempDir
    Path config;

    private RunningServer start() throws Exception {
        RunningServer.defaultPool(config);
        return RunningServer.start(config, "feature.fusabase", "true");
    }

    private static void assertNotFound(RunningServer.Response response, String message) {
        assertEquals(404, response.status());
        assertTrue(response.body().contains(message), response.body());
    }

    @Test
    void serviceRoutesLookUpTheProject() throws Exception {
        try (RunningServer server = start()) {
            assertNotFound(server.sendBody("POST", "/_/baas-services/database/p1/v1/runQuery", "{\"path\":[\"c\"]}",
                    "Content-Type: application/json"), "ProjectId: p1 not found");
            assertNotFound(server.get("/_/baas-services/dbfs/par/p1/x"), "ProjectId: p1 not found");
            assertNotFound(server.get("/_/baas-services/dbfs/p1/o/operation"), "ProjectId: p1 not found");
            assertNotFound(server.sendBody("POST", "/_/baas-services/idm/onprem/p1/useradd", "{}"), "ProjectId: p1 not found");
        }
    }

    @Test
    void consoleSignInSetupLooksUpTheProject() throws Exception {
        try (RunningServer server = start()) {
            assertNotFound(server.get("/_/baas-panel/idm/p1/signmethod?smethod=google"), "Invalid ProjectId: p1");
            assertNotFound(server.send("POST", "/_/baas-panel/idm/p1/signingKey?alg=HS256"), "Invalid ProjectId: p1");
        }
    }
}
