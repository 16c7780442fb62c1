package oracle.dbtools.baas.idcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The identity-domain console routes are served with feature.fusabase. The stand-in database has
 * no BAASSYS.DBMS_BAAS, so the project lookup fails and each route answers the project's 404.
 */
class IDCSConsoleServletsTest {
    @TempDir
    Path config;

    @Test
    void eachConsoleRouteLooksUpItsProject() throws Exception {
        RunningServer.defaultPool(config);
        String[][] routes = {
            { "POST", "setup" }, { "GET", "mfa/factors" }, { "GET", "user" }, { "PUT", "user/status" },
            { "GET", "pwdpolicy" }, { "GET", "signmethod" }, { "POST", "token/revoke" },
            { "GET", "user/customclaims" } };
        try (RunningServer server = RunningServer.start(config, "feature.fusabase", "true")) {
            for (String[] route : routes) {
                RunningServer.Response response = server.sendBody(route[0], "/_/baas-panel/idcs/p1/" + route[1], "{}",
                        "Content-Type: application/json");
                assertEquals(404, response.status(), route[1] + ": " + response.body());
                assertTrue(response.body().contains("Project not found"), response.body());
            }
            assertEquals(404, server.get("/_/baas-panel/idcs/p1/unknown").status());
        }
    }
}
