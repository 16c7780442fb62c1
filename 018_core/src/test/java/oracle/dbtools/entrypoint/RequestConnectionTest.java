/*
 * Starts the server on a temporary config folder with a default pool. It checks that a servlet
 * gets a working connection. It then checks that a wrong password gives 503 answers and a logged
 * error while the server keeps serving.
 */
package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogRecord;

import oracle.dbtools.common.ucp.UniversalConnectionPools;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestConnectionTest {
    @TempDir
    Path config;

    /**
     * Copies the example pool.xml with its password entry replaced, e.g. pool("wrong") gives
     * <entry key="db.password">wrong</entry>; if the example's entry text differs, replace changes
     * nothing.
     */
    private void pool(String password) throws Exception {
        Path pool = config.resolve("databases/default/pool.xml");
        Files.createDirectories(pool.getParent());
        Files.writeString(pool, Files.readString(Path.of("stubs/config/databases/default/pool.xml"))
                .replace("<entry key=\"db.password\">app_user</entry>", "<entry key=\"db.password\">" + password + "</entry>"));
    }

    @Test
    void aServletReceivesTheConnectionOfItsPool() throws Exception {
        pool("app_user");
        try (RunningServer server = RunningServer.start(config)) {
            RunningServer.Response response = server.get("/_test/db");
            assertEquals(200, response.status());
            assertEquals("APP_USER", response.body());
            // A second request must succeed as well, so the first request's connection did not
            // leave the pool unusable.
            assertEquals(200, server.get("/_test/db").status());
        }
    }

    @Test
    void aWrongPasswordIsAnsweredAndLoggedAndTheServerRunsOn() throws Exception {
        pool("app_user");
        try (RunningServer server = RunningServer.start(config)) {
            assertEquals(200, server.get("/_test/db").status());
        }
        pool("wrong");
        // Watched before this server starts, so nothing logged from its start onward is missed.
        List<LogRecord> log = RunningServer.logOf(UniversalConnectionPools.class);
        try (RunningServer server = RunningServer.start(config)) {
            RunningServer.Response response = server.get("/_test/db");
            assertEquals(503, response.status());
            assertTrue(response.body().contains("password"), response.body());
            assertTrue(log.stream().anyMatch(r -> r.getMessage().contains("password")));
            // a path that no servlet takes may be a REST module of the pool, which can't be read
            assertEquals(503, server.get("/nothing").status());
        }
    }
}
