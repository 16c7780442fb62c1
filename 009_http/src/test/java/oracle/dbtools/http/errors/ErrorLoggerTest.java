package oracle.dbtools.http.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ErrorLoggerTest {
    @Test
    void logsFailedRequests(@TempDir Path config) throws Exception {
        List<LogRecord> log = RunningServer.logOf(ErrorLogger.class);
        try (RunningServer server = RunningServer.start(config)) {
            assertEquals(500, server.get("/_test/fail/bug").status());
            assertEquals(503, server.get("/_test/fail/pool").status());
            assertEquals(404, server.get("/_test/nothing").status());
        }
        assertEquals(List.of(Level.SEVERE, Level.WARNING), log.stream().map(LogRecord::getLevel).toList());
        assertTrue(log.get(0).getMessage().startsWith("GET localhost /ords/_test/fail/bug ecid: "));
        assertEquals("Broken on purpose", log.get(0).getThrown().getCause().getMessage());
    }
}
