/*
 * Runs the server over a configuration folder to check two kinds of routing. A second pool, cloned
 * from the default pool's file, is reached only under its own name. Router paths in the default
 * pool refuse a bot's User-Agent where the application's settings forbid bots.
 */
package oracle.dbtools.url.mapping.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PoolMappingLoaderTest {
    @TempDir
    Path config;

    @Test
    void aPoolOtherThanTheDefaultIsReachedUnderItsName() throws Exception {
        RunningServer.defaultPool(config);
        Path second = config.resolve("databases/second/pool.xml");
        Files.createDirectories(second.getParent());
        // The second pool's file differs from the default one only where FREEPDB1 appeared, which
        // now reads SECOND.
        Files.writeString(second, Files.readString(config.resolve("databases/default/pool.xml")).replace("FREEPDB1", "SECOND"));
        try (Connection defaultDatabase = RunningServer.database(config);
                Connection secondDatabase = RunningServer.database(config, "SECOND");
                RunningServer server = RunningServer.start(config)) {
            // Each pool gets a module the other lacks, so a request sent to the wrong pool would
            // answer 404.
            RunningServer.restModule(defaultDatabase, "/hr/", "emp", "select 1 id from dual");
            RunningServer.restModule(secondDatabase, "/stock/", "items", "select 'SECOND' pool from dual");
            // /second/stock/items is mapped to the second pool, where the remaining path
            // /stock/items is that pool's module.
            RunningServer.Response items = server.get("/second/stock/items");
            assertEquals(200, items.status(), items.body());
            assertTrue(items.body().startsWith("{\"items\":[{\"pool\":\"SECOND\"}]"), items.body());
            // Without the prefix the request goes to the default pool, which has no stock module.
            // /second/hr/emp reaches the second pool, which has no hr module, and /hr/emp reaches
            // default.
            assertEquals(404, server.get("/stock/items").status());
            assertEquals(404, server.get("/second/hr/emp").status());
            assertEquals(200, server.get("/hr/emp").status());
        }
    }

    @Test
    void knownBotsAreKeptOutOfTheApplicationsThatRefuseThem() throws Exception {
        RunningServer.defaultPool(config);
        try (Connection conn = RunningServer.database(config); RunningServer server = RunningServer.start(config)) {
            // The module sits under /r/sales/, so its requests take the router path to the default
            // pool.
            RunningServer.restModule(conn, "/r/sales/", "shop/home", "select 1 id from dual");
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("create table ords_metadata.apex_wwv_flow_ords_app_config (application_id number,"
                        + " application_alias varchar2(255), workspace_path_prefix varchar2(255), allow_bots varchar2(5))");
                // One row allows bots and has every other column null. The other names alias SHOP,
                // prefix SALES and refuses bots. The 403 below shows that the SHOP row decides for
                // /r/sales/shop/home.
                stmt.execute("insert into ords_metadata.apex_wwv_flow_ords_app_config values (null, null, null, 'Y'),"
                        + " (null, 'SHOP', 'SALES', 'N')");
            }
            // A bot's User-Agent gets 403, while a browser's User-Agent gets the module's 200 on
            // the same path.
            assertEquals(403, server.get("/r/sales/shop/home", "User-Agent: GPTBot/1.0").status());
            RunningServer.Response browser = server.get("/r/sales/shop/home", "User-Agent: Mozilla/5.0 (X11; Linux x86_64)");
            assertEquals(200, browser.status(), browser.body());
        }
    }
}
