/*
 * Starts the server with a default pool and the feature setting turned on. It tries the websocket
 * handshake to project p1 and a plain GET on the same path. Both must be refused with 404, and the
 * GET body must say the project was not found, so the handshake fails on the same check as the
 * ordinary routes.
 */
package oracle.dbtools.websocket.cqn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import oracle.dbtools.entrypoint.RunningServer;

import org.eclipse.jetty.websocket.core.exception.UpgradeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The live queries' websocket from serve: its handshake passes the checks of the BAAS database
 * service's routes, the first of them the project lookup through BAASSYS.DBMS_BAAS, which the
 * database stand-in lacks, so it is refused with their answer.
 */
class LiveQueryRouteTest {
    /**
     * A fresh configuration folder for each run, filled by defaultPool.
     */
    @TempDir
    Path config;

    @Test
    void theHandshakeIsRefusedAsTheDatabaseServiceRoutesRefuseTheirRequests() throws Exception {
        RunningServer.defaultPool(config);
        String path = "/_/baas-services/database/p1/v1/live";
        try (RunningServer server = RunningServer.start(config, "feature.fusabase", "true")) {
            URI uri = URI.create("ws://localhost:" + server.port() + "/ords" + path);
            // The client wraps the refused handshake in an IOException. The loop walks the cause
            // chain to Jetty's UpgradeException, which carries the HTTP status. If no such cause
            // were present, cause would become null and the loop would throw NullPointerException.
            IOException refused = assertThrows(IOException.class, () -> ContainerProvider.getWebSocketContainer()
                    .connectToServer(new Endpoint() {
                        @Override
                        public void onOpen(Session session, EndpointConfig endpointConfig) {
                        }
                    }, ClientEndpointConfig.Builder.create().build(), uri));
            Throwable cause = refused;
            while (!(cause instanceof UpgradeException)) {
                cause = cause.getCause();
            }
            assertEquals(404, ((UpgradeException) cause).getResponseStatusCode());
            // The same path over plain HTTP gives the status and body that the handshake was
            // refused with.
            RunningServer.Response response = server.get(path);
            assertEquals(404, response.status());
            assertEquals("{\"error\":\"Project not found\"}", response.body());
        }
    }
}
