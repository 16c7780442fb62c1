package oracle.dbtools.rest.metadata.catalog.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwaggerCatalogItemsServletTest {
    @TempDir
    Path config;

    private Connection connect() throws Exception {
        RunningServer.defaultPool(config);
        // the database of the stand-in that the default pool opens
        return RunningServer.database(config);
    }

    /**
     * The metadata views that the loader reads, as plain tables, with one module of one handler.
     */
    private static void module(Connection conn, String privilege) throws Exception {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("create schema ords_metadata");
            stmt.execute("create table ords_metadata.user_ords_services (module_id number, template_id number,"
                    + " handler_id number, name varchar2(100), base_path varchar2(100), pattern varchar2(100), priority number,"
                    + " privilege_name varchar2(100), method varchar2(10), source_type varchar2(100), items_per_page number,"
                    + " pre_hook varchar2(100), source clob, status varchar2(20))");
            stmt.execute("create table ords_metadata.user_ords_enabled_objects (id number, type varchar2(30), parsing_object varchar2(128))");
            stmt.execute("create table user_constraints (table_name varchar2(128), constraint_type varchar2(1))");
            try (PreparedStatement insert = conn.prepareStatement("insert into ords_metadata.user_ords_services values (1, 10, 100,"
                    + " 'hr.v1', '/hr/', 'emp/:id', 0, ?, 'get', 'json/item', 0, null, 'select 1 from dual', 'PUBLISHED')")) {
                insert.setString(1, privilege);
                insert.execute();
            }
        }
    }

    @Test
    void aModuleIsDescribedFromItsMetadata() throws Exception {
        try (Connection conn = connect(); RunningServer server = RunningServer.start(config)) {
            // the stand-in has no metadata schema: the loader's error answers
            assertEquals(500, server.get("/open-api-catalog/hr/").status());
            module(conn, null);
            RunningServer.Response doc = server.get("/open-api-catalog/hr/");
            assertEquals(200, doc.status(), doc.body());
            assertTrue(doc.body().contains("\"openapi\":\"3.0.0\"") && doc.body().contains("\"/emp/{id}\":{\"get\""), doc.body());
            assertTrue(server.get("/open-api-catalog/hr/", "Accept: application/vnd.oai.openapi+json;version=2.0")
                    .body().contains("\"swagger\":\"2.0\""));
            assertEquals(404, server.get("/open-api-catalog/sales/").status());
        }
    }

    @Test
    void enforcedPrivilegesAreLookedUpInTheMetadata() throws Exception {
        try (Connection conn = connect();
                RunningServer server = RunningServer.start(config, "security.catalog.enforceResourcePrivileges", "true")) {
            module(conn, "hr.read");
            // the privilege's roles come from a query with nested cursors, which the stand-in lacks
            RunningServer.Response denied = server.get("/open-api-catalog/hr/openapi.json");
            assertEquals(500, denied.status(), denied.body());
        }
    }
}
