/*
 * Turns a GET on the live route into a websocket. doGet first reads the caller's end-user
 * authentication and answers 401 if it can't be read. It then builds one LiveQueryEndpoint for
 * this request, bound to the project and to the pool that the servlet was injected with. Finally
 * it upgrades the request through Jetty's javax container, whose configurator hands out that same
 * endpoint instance. The route test shows a handshake for an unknown project refused with the 404
 * that the other database routes give.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.websocket.javax.server.internal.JavaxWebSocketServerContainer;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASSettings;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;
import oracle.dbtools.url.mapping.node.NodeURLMappingIdentifier;

/**
 * The live queries of the BAAS database service: the websocket handshake at
 * {@code /_/baas-services/database/:project_id/:apiversion/live}. It passes the checks of the
 * service's other routes (the project, its API key and App Check token), then the caller's
 * end-user authentication goes with the socket to its {@link LiveQueryEndpoint}, whose queries run
 * on the pool that the request is mapped to.
 */
@Provides
@Dispatches(@PathTemplate(name = "LiveQuery", value = "/_/baas-services/database/:project_id/:apiversion/live",
        methods = "GET"))
@EnabledBy(BAASSettings.BAAS_FEATURE)
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class LiveQueryServlet extends BAASOperationServlet {
    private final LiveQueries queries;
    private final UniversalConnectionPools pools;
    // Used both to borrow connections and as the prefix of the project key.
    private final String pool;

    @Inject
    LiveQueryServlet(Connection conn, Log log, PathTemplates pathTemplates, LiveQueries queries,
            UniversalConnectionPools pools, @Optional URLMappingTargetIdentifier target) {
        super(conn, log, pathTemplates);
        this.queries = queries;
        this.pools = pools;
        // A request with no mapping target, or with the node-level mapping, uses the pool
        // "default". Any other target uses its own pool identifier.
        this.pool = target == null || target == NodeURLMappingIdentifier.INSTANCE ? "default" : target.poolIdentifier();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        JsonObject auth;
        try {
            // A null stream means no end-user token was supplied. The socket then opens with auth
            // null.
            InputStream authStream = BAAS.Request.getAuthIfValid(conn, log, req);
            auth = authStream == null ? null : BAAS.Request.readBody(authStream);
        } catch (Exception e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
            return;
        }
        // The pool prefix keeps the same project id on two pools from sharing a listener: pool
        // "default" and project p1 give the key "default/p1". The supplier borrows a new pool
        // connection on every call.
        LiveQueryEndpoint endpoint = new LiveQueryEndpoint(queries, pool + '/' + project.getProjectId(),
                () -> pools.connection(pool), auth, log);
        ServerEndpointConfig config = ServerEndpointConfig.Builder
                .create(LiveQueryEndpoint.class, "/_/baas-services/database/{project_id}/{apiversion}/live")
                .configurator(new ServerEndpointConfig.Configurator() {
                    @Override
                    public <T> T getEndpointInstance(Class<T> type) {
                        return type.cast(endpoint);
                    }
                }).build();
        try {
            // Upgrades this very request; the empty map passes no path parameters to the endpoint.
            JavaxWebSocketServerContainer.getContainer(req.getServletContext())
                    .upgradeHttpToWebSocket(req, resp, config, Map.of());
        } catch (DeploymentException e) {
            // A deployment failure surfaces to the servlet container as a ServletException.
            throw new ServletException(e);
        }
    }
}
