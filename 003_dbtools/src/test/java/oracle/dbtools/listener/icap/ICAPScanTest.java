package oracle.dbtools.listener.icap;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;

import standin.icap.ICAPServer;

class ICAPScanTest {
    private static ICAPScan scan(int port) {
        return new ICAPScan(Log.get(ICAPScanTest.class), ConfigurationMap.builder()
                .add("icap.server", "127.0.0.1").add("icap.port", String.valueOf(port)).build());
    }

    @Test
    void uploadsPassOnlyWhenTheScannerFindsThemClean() throws Exception {
        byte[] clean = "a,b,c\n1,2,3\n".repeat(200).getBytes(US_ASCII);
        byte[] eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(US_ASCII);
        try (ICAPServer icap = new ICAPServer(0)) {
            try (InputStream scanned = scan(icap.port()).scanStream(new ByteArrayInputStream(clean))) {
                assertArrayEquals(clean, scanned.readAllBytes());
            }
            assertThrows(InfectedFileException.class, () -> scan(icap.port()).scanStream(new ByteArrayInputStream(eicar)));
        }
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        assertThrows(UnavailableException.class, () -> scan(closed).scanStream(new ByteArrayInputStream(clean)));
    }
}
