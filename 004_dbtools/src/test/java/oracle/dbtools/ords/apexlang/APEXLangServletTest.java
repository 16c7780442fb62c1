package oracle.dbtools.ords.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APEXLangServletTest {
    @Test
    void anImportNeedsAnAuthenticatedUserAndAPEXInTheDatabase(@TempDir Path config) throws Exception {
        RunningServer.defaultPool(config);
        try (RunningServer server = RunningServer.start(config)) {
            String body = "{\"file_uuid\":\"x\",\"parsing_schema\":\"hr\"}";
            assertEquals(401, server.sendBody("PUT", "/_/apexlang/import", body).status());
            // the stand-in database has no APEX: the servlet's version check answers
            RunningServer.Response response = server.sendBody("PUT", "/_/apexlang/import", body,
                    "Authorization: Basic dGVzdC11c2VyOnRlc3QtcGFzc3dvcmQ=", "Content-Type: application/json");
            assertEquals(400, response.status());
            assertTrue(response.body().contains("APEX 26.1 or later"), response.body());
        }
    }
}
