/*
 * Sends the same JSON rows body to the object write and execution routes, on both panel and
 * service paths. Each must answer 404 with exactly {"error":"Project not found"}. A second server,
 * without the feature flag, must still answer 404 on the panel insert route.
 */
package oracle.dbtools.baas.sqlexec.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The object write and query routes from serve: each looks up its project through
 * BAASSYS.DBMS_BAAS, which the database stand-in lacks, so each answers the code's own "Project not
 * found" before its body is read.
 */
class DBObjectRoutesTest {
    @TempDir
    Path config;

    @Test
    void eachObjectRouteAnswersProjectNotFoundWithoutTheDatabasePackage() throws Exception {
        RunningServer.defaultPool(config);
        // A well-formed rows body is sent, so a 404 cannot be blamed on an empty or malformed
        // payload.
        String body = "{\"rows\":[{\"ID\":1}]}";
        try (RunningServer server = RunningServer.start(config, "feature.fusabase", "true")) {
            for (String route : new String[] {"POST /_/baas-panel/database/p1/v1/objects/TODOS",
                    "PUT /_/baas-services/database/p1/v1/objects/TODOS?delete=true",
                    "POST /_/baas-panel/database/p1/v1/executions/TODOS",
                    "PUT /_/baas-services/database/p1/v1/executions/F1?apiKey=k"}) {
                String[] request = route.split(" ");
                RunningServer.Response response = server.sendBody(request[0], request[1], body,
                        "Content-Type: application/json");
                assertEquals(404, response.status(), route);
                // The body is compared whole, so any extra field or whitespace in the error JSON
                // fails the route.
                assertEquals("{\"error\":\"Project not found\"}", response.body(), route);
            }
        }
        try (RunningServer server = RunningServer.start(config)) {
            assertEquals(404, server.sendBody("POST", "/_/baas-panel/database/p1/v1/objects/TODOS", body).status());
        }
    }
}
