package oracle.dbtools.rest.metadata.catalog.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.rest.MetadataTables;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwaggerCatalogServletTest {
    private static final String TEST_USER = "Authorization: Basic dGVzdC11c2VyOnRlc3QtcGFzc3dvcmQ=";

    @TempDir
    Path config;

    @BeforeEach
    void pool() throws Exception {
        RunningServer.defaultPool(config);
    }

    @Test
    void modulesAreListed25APage() throws Exception {
        try (Connection conn = RunningServer.database(config);
                RunningServer server = RunningServer.start(config)) {
            // the stand-in has no metadata schema: the loader's error answers
            assertEquals(500, server.get("/open-api-catalog/").status());
            MetadataTables.services(conn);
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("insert into ords_metadata.user_ords_services select x, 10, 100, 'm' || (100 + x), '/m' || x || '/',"
                        + " 'emp', 0, null, 'get', 'json/item', 0, null, 'select 1 from dual', 'PUBLISHED' from system_range(1, 26)");
            }
            String first = server.get("/open-api-catalog/").body();
            assertTrue(first.contains("{\"name\":\"m101\",\"base_path\":\"/m1/\",\"links\":[{\"rel\":\"canonical\",\"href\":\"http://localhost:"), first);
            assertTrue(first.contains("\"hasMore\":true,\"limit\":25,\"offset\":0,\"count\":25,") && first.contains("open-api-catalog/?offset=25&limit=25\""), first);
            String last = server.get("/open-api-catalog/?offset=25").body();
            assertTrue(last.contains("{\"items\":[{\"name\":\"m126\"") && last.contains("\"hasMore\":false,\"limit\":25,\"offset\":25,\"count\":1,"), last);
        }
    }

    @Test
    void aSwaggerDocumentBecomesASqlCallTemplate() throws Exception {
        try (RunningServer server = RunningServer.start(config)) {
            String doc = "{\"swagger\":\"2.0\",\"info\":{\"title\":\"hr's\"},\"basePath\":\"/hr\",\"paths\":{\"/emp/{id}\":{\"get\":{}}}}";
            assertEquals(401, server.sendBody("POST", "/open-api-catalog/", doc, "Content-Type: application/json").status());
            assertEquals(400, server.sendBody("POST", "/open-api-catalog/", "", TEST_USER).status());
            assertEquals(400, server.sendBody("POST", "/open-api-catalog/", "[1]", TEST_USER, "Content-Type: application/json").status());
            RunningServer.Response sql = server.sendBody("POST", "/open-api-catalog/", doc, TEST_USER, "Content-Type: application/json");
            assertEquals(200, sql.status(), sql.body());
            assertTrue(sql.header("Content-Type").startsWith("application/sql"));
            assertTrue(sql.body().contains("p_module_name => 'hr''s',\n      p_base_path => '/hr/',")
                    && sql.body().contains("p_pattern => 'emp/:id',\n      p_method => 'GET',"), sql.body());
        }
    }
}
