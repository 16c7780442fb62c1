package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules upload and the playground reach their project through BAASSYS.DBMS_BAAS, which the
 * database stand-in lacks: both answer as for a missing project.
 */
class BAASCelServletsTest {
    @TempDir
    Path config;

    @Test
    void rulesUploadAndPlaygroundNeedTheirProject() throws Exception {
        RunningServer.defaultPool(config);
        try (RunningServer server = RunningServer.start(config, "feature.fusabase", "true")) {
            RunningServer.Response upload = server.sendBody("POST", "/_/baas-panel/project/cel/p1?storage=1",
                "match /a/{b} { allow read: if true; }", "Content-Type: text/plain");
            assertEquals(404, upload.status());
            assertEquals("{\"error\":\"Project not found\"}", upload.body());
            RunningServer.Response playground = server.sendBody("POST", "/_/baas-panel/database/p1/playground",
                "{\"operation\":\"get\",\"path\":[\"a\",\"1\"],\"rule\":\"match /a/{b} { allow read: if true; }\"}",
                "Content-Type: application/json");
            assertEquals(404, playground.status());
        }
    }
}
