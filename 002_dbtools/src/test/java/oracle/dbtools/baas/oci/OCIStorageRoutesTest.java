/*
 * Starts a server with feature.fusabase on and sends each storage panel and service route a
 * bodiless request, expecting 404 with "Project not found". A second server, started without the
 * flag, must still answer 404 on one panel route.
 */
package oracle.dbtools.baas.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The storage routes from serve: each looks up its project through BAASSYS.DBMS_BAAS, which the
 * database stand-in lacks, so each answers the code's own "Project not found".
 */
class OCIStorageRoutesTest {
    @TempDir
    Path config;

    @Test
    void eachStorageRouteAnswersProjectNotFoundWithoutTheDatabasePackage() throws Exception {
        RunningServer.defaultPool(config);
        try (RunningServer server = RunningServer.start(config, "feature.fusabase", "true")) {
            for (String route : new String[] {"GET /_/baas-panel/storage/p1/b/files/dir/",
                    "GET /_/baas-panel/storage/p1/b/files/o/a.txt", "DELETE /_/baas-panel/storage/p1/par/x",
                    "GET /_/baas-services/storage/p1/b/files/par/x/o/a.txt",
                    "GET /_/baas-services/oci-objs/p1/getmetadata/b/files"}) {
                // Each entry is "METHOD path" split on its single space, so no path may contain a
                // space.
                String[] request = route.split(" ");
                RunningServer.Response response = server.send(request[0], request[1]);
                assertEquals(404, response.status(), route);
                assertTrue(response.body().contains("Project not found"), response.body());
            }
        }
        // Without the feature flag the route answers 404 as well, and only the status is asserted
        // here, not the lookup's message.
        try (RunningServer server = RunningServer.start(config)) {
            assertEquals(404, server.get("/_/baas-panel/storage/p1/b/files/dir/").status());
        }
    }
}
