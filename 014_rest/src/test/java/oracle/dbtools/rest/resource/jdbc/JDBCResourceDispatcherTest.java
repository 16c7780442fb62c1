package oracle.dbtools.rest.resource.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;

import oracle.dbtools.entrypoint.RunningServer;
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
}
