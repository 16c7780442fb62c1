package oracle.dbtools.rest.resource.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Base64;

import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.oauth.TestUserAuthenticator;
import oracle.dbtools.rest.MetadataTables;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDBCResourceDispatcherTest {
    @TempDir
    Path config;

    @Test
    void aModuleQueryIsAnsweredAsAPagedCollection() throws Exception {
        RunningServer.defaultPool(config);
        try (Connection conn = RunningServer.database(config);
                RunningServer server = RunningServer.start(config)) {
            // no metadata schema on the stand-in: no module serves the path
            assertEquals(404, server.get("/hr/emp/").status());
            MetadataTables.services(conn);
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("insert into ords_metadata.user_ords_services values (1, 10, 100, 'hr', '/hr/', 'emp/:dept', 0,"
                        + " null, 'get', 'json/collection', 2, null, 'select x id, date ''2024-06-30'' hired,"
                        + " cast(''long text'' as clob) notes, cast(X''48656c6c6f'' as blob) photo, json ''[1,true]'' tags"
                        + " from system_range(1, 5) where x >= :dept order by x', 'PUBLISHED')");
            }
            RunningServer.Response page = server.get("/hr/emp/2?offset=2");
            assertEquals(200, page.status(), page.body());
            // the values as the item writers write them: a date as an instant in UTC, a LOB's content, JSON inline
            String values = ",\"hired\":\"" + Timestamp.valueOf("2024-06-30 00:00:00").toInstant()
                    + "\",\"notes\":\"long text\",\"photo\":\"SGVsbG8=\",\"tags\":[1,true]}";
            assertTrue(page.body().startsWith("{\"items\":[{\"id\":4" + values + ",{\"id\":5" + values
                    + "],\"hasMore\":false,\"limit\":2,\"offset\":2,\"count\":2,"), page.body());
            assertEquals(404, server.get("/hr/dept/2").status());
        }
    }

    @Test
    void aResourceUnderAPrivilegeIsServedToTheHoldersOfItsRole() throws Exception {
        RunningServer.defaultPool(config);
        try (Connection conn = RunningServer.database(config);
                RunningServer server = RunningServer.start(config)) {
            MetadataTables.services(conn);
            try (Statement stmt = conn.createStatement()) {
                // inv's stock/:id under a mapping's pattern, its price/:id under the handler's privilege, its free
                // under none; wh's bins under its module's privilege
                stmt.execute("insert into ords_metadata.user_ords_services values"
                        + " (1, 10, 100, 'inv', '/inv/', 'stock/:id', 0, null, 'get', 'json/collection', 0, null, 'select 1 id from dual', 'PUBLISHED'),"
                        + " (1, 11, 101, 'inv', '/inv/', 'price/:id', 0, 'inv.price', 'get', 'json/collection', 0, null, 'select 1 id from dual', 'PUBLISHED'),"
                        + " (1, 12, 102, 'inv', '/inv/', 'free', 0, null, 'get', 'json/collection', 0, null, 'select 1 id from dual', 'PUBLISHED'),"
                        + " (2, 20, 200, 'wh', '/wh/', 'bins', 0, null, 'get', 'json/collection', 0, null, 'select 1 id from dual', 'PUBLISHED')");
                stmt.execute("insert into ords_metadata.user_ords_privileges values (1, 'inv.stock', null, null),"
                        + " (2, 'inv.price', null, null), (3, 'wh.all', null, null)");
                stmt.execute("insert into ords_metadata.user_ords_privilege_mappings values (1, '/inv/stock/*')");
                stmt.execute("insert into ords_metadata.user_ords_modules values (2, 'wh', '/wh/', 'PUBLISHED')");
                stmt.execute("insert into ords_metadata.user_ords_privilege_modules values (3, 'wh')");
                stmt.execute("insert into ords_metadata.user_ords_roles values (7, '" + TestUserAuthenticator.ROLE + "')");
                stmt.execute("insert into ords_metadata.user_ords_privilege_roles select id, 7 from ords_metadata.user_ords_privileges");
            }
            assertEquals(200, server.get("/inv/free").status());
            String[][] protectedPaths = {{"/inv/stock/1", "inv.stock"}, {"/inv/price/1", "inv.price"}, {"/wh/bins", "wh.all"}};
            for (String[] path : protectedPaths) {
                RunningServer.Response anonymous = server.get(path[0]);
                assertEquals(401, anonymous.status(), path[0]);
                assertTrue(anonymous.header("WWW-Authenticate").contains(path[1]), anonymous.headers().toString());
                assertEquals(403, server.get(path[0], basic(TestUserAuthenticator.USER)).status(), path[0]);
                RunningServer.Response holder = server.get(path[0], basic(TestUserAuthenticator.ROLE_HOLDER));
                assertEquals(200, holder.status(), path[0] + holder.body());
            }
        }
    }

    @Test
    void aPoolThatCannotBeConfiguredAnswers503() throws Exception {
        RunningServer.defaultPool(config);
        Path broken = config.resolve("databases/broken/pool.xml");
        Files.createDirectories(broken.getParent());
        Files.writeString(broken, Files.readString(config.resolve("databases/default/pool.xml"))
                .replace("</properties>", "<entry key=\"jdbc.RetryCount\">abc</entry></properties>"));
        try (RunningServer server = RunningServer.start(config)) {
            RunningServer.Response response = server.get("/broken/inv/stock/1");
            assertEquals(503, response.status(), response.body());
            assertTrue(response.body().contains("The database pool broken cannot be configured"), response.body());
        }
    }

    private static String basic(String user) {
        return "Authorization: Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + TestUserAuthenticator.PASSWORD).getBytes(StandardCharsets.UTF_8));
    }
}
