/*
 * Declares two echo servlets, one allowed only on the node and one never allowed there. It starts
 * a server on an empty configuration folder and checks that the node-only route and an item route
 * answer. The tenant-only route, with nothing to map it, gets 404 with the looked-up identifier in
 * its message.
 */
package oracle.dbtools.url.mapping.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.EchoServlet;
import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.entrypoint.RunningServer.Response;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingPolicy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingSupport;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.url.mapping.node.NodeOnlyMapping;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TenantMappingFilterTest {
    @Provides
    @NodeMappingSupport(NodeMappingPolicy.NODE_ONLY)
    @Dispatches(@PathTemplate(name = "node", value = "/_test/node-only"))
    static class NodeOnly extends EchoServlet {
        private static final long serialVersionUID = 1L;

        /**
         * The optional node mapping is handed to the echo servlet, and the first assertion expects
         * its body to end with node-only.
         */
        NodeOnly(PathTemplates paths, @Optional NodeOnlyMapping nodeOnly) {
            super(paths, nodeOnly);
        }
    }

    @Provides
    @NodeMappingSupport(NodeMappingPolicy.NOT_ALLOWED)
    @Dispatches(@PathTemplate(name = "tenant", value = "/_test/tenant-only"))
    static class TenantOnly extends EchoServlet {
        private static final long serialVersionUID = 1L;

        /**
         * It passes null for the node mapping, since this servlet is not allowed on the node.
         */
        TenantOnly(PathTemplates paths) {
            super(paths, null);
        }
    }

    @Test
    void mapsToTheNodeOrAnswersNotFound(@TempDir Path config) throws Exception {
        try (RunningServer server = RunningServer.start(config)) {
            // Each echoed body includes the scheme and the port, so the expected text is built
            // from the running port.
            String http = " http " + server.port();
            assertEquals("node {}" + http + " node-only", server.get("/_test/node-only").body());
            // /_test/item/1 reaches a route defined outside this class, whose echo names the
            // method and the template parameter id=1.
            assertEquals("get {id=1}" + http, server.get("/_test/item/1").body());
            Response unmapped = server.get("/_test/tenant-only");
            assertEquals(404, unmapped.status());
            // The message joins the host and the path with nothing between them.
            assertEquals("404 No database or servlet is mapped to localhost/_test/tenant-only", unmapped.body().trim());
        }
    }
}
