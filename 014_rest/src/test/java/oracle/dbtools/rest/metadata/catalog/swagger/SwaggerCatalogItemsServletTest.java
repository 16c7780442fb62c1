package oracle.dbtools.rest.metadata.catalog.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.rest.MetadataTables;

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
     * The metadata views that the loader and the document read, as plain tables, with one module:
     * a GET handler of emp/:id, with its comments and parameter, under a privilege's pattern, and a
     * POST handler of dept that accepts JSON.
     */
    private static void module(Connection conn, String privilege) throws Exception {
        MetadataTables.services(conn);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("create table user_constraints (table_name varchar2(128), constraint_type varchar2(1))");
            stmt.execute("create table ords_metadata.user_ords_handlers (id number, comments varchar2(4000), mimes_allowed varchar2(255))");
            stmt.execute("create table ords_metadata.user_ords_parameters (handler_id number, name varchar2(255),"
                    + " source_type varchar2(30), param_type varchar2(30), access_method varchar2(10), comments varchar2(4000))");
            stmt.execute("insert into ords_metadata.user_ords_services values (1, 11, 101, 'hr.v1', '/hr/', 'dept', 0, null,"
                    + " 'post', 'plsql/block', 0, null, 'begin null; end;', 'PUBLISHED')");
            stmt.execute("insert into ords_metadata.user_ords_handlers values (100, 'The employee of the id', null),"
                    + " (101, null, 'application/json')");
            stmt.execute("insert into ords_metadata.user_ords_parameters values (100, 'id', 'URI', 'INT', 'IN', 'The employee''s id')");
            stmt.execute("insert into ords_metadata.user_ords_privileges values (1, 'hr.emp', null, null)");
            stmt.execute("insert into ords_metadata.user_ords_privilege_mappings values (1, '/hr/emp/*')");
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
            // the handler's comments and parameter; the template under the privilege's pattern requires a token
            assertTrue(doc.body().contains("\"openapi\":\"3.0.0\"") && doc.body().contains("\"/emp/{id}\":{\"get\":{"
                    + "\"description\":\"The employee of the id\",\"parameters\":[{\"name\":\"id\",\"in\":\"path\","
                    + "\"description\":\"The employee's id\",\"required\":true,\"schema\":{\"type\":\"integer\"}}],"
                    + "\"responses\":{\"200\":{\"description\":\"OK\"}},\"security\":[{\"oauth2\":[]}]}}"), doc.body());
            assertTrue(doc.body().contains("\"/dept\":{\"post\":{\"requestBody\":{\"content\":{\"application/json\":{}}},"
                    + "\"responses\":{\"200\":{\"description\":\"OK\"}}}}") && doc.body().contains("\"securitySchemes\":{\"oauth2\":{\"type\":\"oauth2\","
                    + "\"flows\":{\"password\":{\"tokenUrl\":\"http://localhost:" + server.port() + "/ords/oauth2/token\""), doc.body());
            String swagger = server.get("/open-api-catalog/hr/", "Accept: application/vnd.oai.openapi+json;version=2.0").body();
            assertTrue(swagger.contains("\"swagger\":\"2.0\"") && swagger.contains("\"required\":true,\"type\":\"integer\"}")
                    && swagger.contains("\"consumes\":[\"application/json\"]")
                    && swagger.contains("\"securityDefinitions\":{\"oauth2\":{\"type\":\"oauth2\",\"flow\":\"password\""), swagger);
            assertEquals(404, server.get("/open-api-catalog/sales/").status());
        }
    }

    @Test
    void enforcedPrivilegesAreLookedUpInTheMetadata() throws Exception {
        try (Connection conn = connect();
                RunningServer server = RunningServer.start(config, "security.catalog.enforceResourcePrivileges", "true")) {
            module(conn, "hr.emp");
            // the privilege's roles come from a query with a nested cursor; it has none, so any user holds it
            RunningServer.Response anonymous = server.get("/open-api-catalog/hr/openapi.json");
            assertEquals(200, anonymous.status(), anonymous.body());
            assertTrue(anonymous.body().contains("\"/dept\"") && !anonymous.body().contains("/emp/{id}"), anonymous.body());
            String user = server.get("/open-api-catalog/hr/openapi.json", "Authorization: Basic dGVzdC11c2VyOnRlc3QtcGFzc3dvcmQ=").body();
            assertTrue(user.contains("/emp/{id}"), user);
        }
    }
}
