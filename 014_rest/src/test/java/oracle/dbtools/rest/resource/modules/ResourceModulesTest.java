/*
 * Starts the server over a file database, sends three requests to the test module route and checks
 * each status. It then reads back the table the POST handler wrote, to confirm that the path id,
 * the body and a header reached it.
 */
package oracle.dbtools.rest.resource.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An XML resource module served from serve: its handler runs over the request's connection with
 * the template's parameters, the body and the headers bound; a PL/SQL handler fails on the
 * stand-in with a 500; a method without a handler is left to the servlet.
 */
class ResourceModulesTest {
    @TempDir
    Path config;

    @Test
    void aModuleHandlerRunsWithTheRequestBound() throws Exception {
        RunningServer.defaultPool(config);
        // The URL opens the database file under the same config folder that defaultPool set up,
        // and AUTO_SERVER=TRUE lets the server open that file while this connection holds it.
        String url = "jdbc:h2:file:" + config.resolve("standin/freepdb1").toAbsolutePath() + ";MODE=Oracle;AUTO_SERVER=TRUE";
        try (Connection conn = DriverManager.getConnection(url, "APP_USER", "app_user")) {
            // The table must exist before the server runs the POST handler that inserts into it.
            conn.createStatement().execute("create table module_test (id varchar2(20), body varchar2(200), tag varchar2(20))");
            try (RunningServer server = RunningServer.start(config)) {
                // The POST binds p7 from the path, the JSON body and the X-Tag header t1. GET
                // reaches a handler that fails with 500, and DELETE has no handler, so the servlet
                // answers 404.
                assertEquals(200, server.sendBody("POST", "/_test/modules/p7", "{\"a\":1}", "X-Tag: t1").status());
                assertEquals(500, server.get("/_test/modules/p7").status());
                assertEquals(404, server.send("DELETE", "/_test/modules/p7").status());
            }
            // The row is read after the server has closed, through the connection that stayed
            // open, and joins the three columns with spaces, giving p7, {"a":1} and t1.
            ResultSet rows = conn.createStatement().executeQuery("select id || ' ' || body || ' ' || tag from module_test");
            rows.next();
            assertEquals("p7 {\"a\":1} t1", rows.getString(1));
        }
    }
}
