package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogRecord;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BAASOperationServletTest {
    @TempDir
    Path config;

    /**
     * The project lookup runs BAASSYS.DBMS_BAAS, which the database stand-in lacks: the lookup
     * fails, is logged, and the request is answered as for a missing project.
     */
    @Test
    void aProjectThatTheDatabaseDoesNotFindIsNotFound() throws Exception {
        RunningServer.defaultPool(config);
        List<LogRecord> log = RunningServer.logOf(ProjectTestServlet.class);
        try (RunningServer server = RunningServer.start(config, "feature.fusabase", "true")) {
            RunningServer.Response response = server.get("/_test/baas/p1");
            assertEquals(404, response.status());
            assertEquals("{\"error\":\"Project not found\"}", response.body());
            assertTrue(log.stream().anyMatch(r -> r.getMessage().startsWith("Project lookup failed")));
        }
        try (RunningServer server = RunningServer.start(config)) {
            assertEquals(404, server.get("/_test/baas/p1").status());
        }
    }
}
