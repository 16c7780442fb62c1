package oracle.dbtools.rest.resource.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import oracle.dbtools.entrypoint.RunningServer;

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
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("create schema ords_metadata");
                stmt.execute("create table ords_metadata.user_ords_services (module_id number, template_id number,"
                        + " handler_id number, name varchar2(100), base_path varchar2(100), pattern varchar2(100), priority number,"
                        + " privilege_name varchar2(100), method varchar2(10), source_type varchar2(100), items_per_page number,"
                        + " pre_hook varchar2(100), source clob, status varchar2(20))");
                stmt.execute("create table ords_metadata.user_ords_enabled_objects (id number, type varchar2(30), parsing_object varchar2(128))");
                stmt.execute("insert into ords_metadata.user_ords_services values (1, 10, 100, 'hr', '/hr/', 'emp/:dept', 0,"
                        + " null, 'get', 'json/collection', 2, null,"
                        + " 'select x id from system_range(1, 5) where x >= :dept order by x', 'PUBLISHED')");
            }
            RunningServer.Response page = server.get("/hr/emp/2?offset=2");
            assertEquals(200, page.status(), page.body());
            assertTrue(page.body().startsWith("{\"items\":[{\"id\":4},{\"id\":5}],\"hasMore\":false,\"limit\":2,\"offset\":2,\"count\":2,"),
                    page.body());
            assertEquals(404, server.get("/hr/dept/2").status());
        }
    }
}
