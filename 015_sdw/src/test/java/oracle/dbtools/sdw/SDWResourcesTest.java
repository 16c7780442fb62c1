/*
 * Starts the server twice, each time on its own folder, and checks the web UI's static files. With
 * restEnabledSql.active true, the page and a script are served with their content types and
 * different frame policies, the bare folder redirects, and a missing file gets 404. With it false,
 * the page answers 503.
 */
package oracle.dbtools.sdw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.entrypoint.RunningServer.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SDWResourcesTest {
    @Test
    void servesTheWebUiWithTheFramePolicyOfItsTemplate(@TempDir Path on, @TempDir Path off) throws Exception {
        // The arguments after the folder are setting name and value pairs.
        try (RunningServer server = RunningServer.start(on, "feature.sdw", "true", "restEnabledSql.active", "true",
                "database.api.enabled", "true")) {
            Response index = server.get("/_sdw/index.html");
            assertEquals(200, index.status());
            assertEquals("text/html", index.header("Content-Type"));
            // The HTML page may not be framed at all, while the script may be framed from the same
            // origin, so the frame policy depends on the file served.
            assertEquals("DENY", index.header("X-Frame-Options"));
            assertTrue(index.body().contains("<title>SDW</title>"));
            Response script = server.get("/_sdw/js/sdw/plugins/performance-hub/performance-hub.js");
            assertEquals("text/javascript", script.header("Content-Type"));
            assertEquals("SAMEORIGIN", script.header("X-Frame-Options"));
            Response landing = server.get("/_sdw/");
            // /_sdw/ itself is not served. It redirects permanently to the sql-developer page
            // under /ords, on the server's own port.
            assertEquals(301, landing.status());
            assertEquals("http://localhost:" + server.port() + "/ords/sql-developer", landing.header("Location"));
            assertEquals(404, server.get("/_sdw/missing.js").status());
        }
        // Only restEnabledSql.active differs from the first run, and it alone turns the UI off
        // with a 503 whose body states the reason.
        try (RunningServer server = RunningServer.start(off, "feature.sdw", "true", "restEnabledSql.active", "false",
                "database.api.enabled", "true")) {
            Response disabled = server.get("/_sdw/index.html");
            assertEquals(503, disabled.status());
            assertEquals("503 This service is disabled in the settings", disabled.body().trim());
        }
    }
}
