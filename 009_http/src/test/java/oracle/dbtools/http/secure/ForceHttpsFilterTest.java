package oracle.dbtools.http.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForceHttpsFilterTest {
    @Test
    void treatsRequestsAsHttps(@TempDir Path headerCheck, @TempDir Path both) throws Exception {
        try (RunningServer server = RunningServer.start(headerCheck, "security.httpsHeaderCheck", "X-Forwarded-Proto: https")) {
            assertEquals("get {id=1} https 8443",
                    server.get("/_test/item/1", "Host: example.com:8443", "X-Forwarded-Proto: https").body());
            assertEquals("get {id=1} http " + server.port(), server.get("/_test/item/1").body());
        }
        List<LogRecord> log = RunningServer.logOf(ForceHttpsFilter.class);
        try (RunningServer server = RunningServer.start(both, "security.forceHTTPS", "true",
                "security.httpsHeaderCheck", "X-Forwarded-Proto: https")) {
            assertEquals("get {id=1} https 443", server.get("/_test/item/1").body());
        }
        assertTrue(log.stream().anyMatch(r -> r.getLevel() == Level.WARNING
                && r.getMessage().contains("security.httpsHeaderCheck value will")));
    }
}
