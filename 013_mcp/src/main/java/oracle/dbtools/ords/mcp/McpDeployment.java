/*
 * When the MCP feature is on in configuration, builds two Jetty servlet contexts for the caller to
 * mount, and builds none when it is off. In the first, each request dispatched as REQUEST passes
 * through the authentication filter before reaching the MCP servlet. The second answers GET with
 * protected resource metadata JSON. Both contexts share one McpAccessPolicy, and the metadata
 * servlet reads the global settings again on each request.
 */
package oracle.dbtools.ords.mcp;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.ords.mcp.access.McpAccessMode;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.ords.mcp.access.McpAuthenticationFilter;

/**
 * Deploys the MCP server beside the program's own context when {@code feature.mcp} is on: the
 * {@link McpServlet} in the context {@value McpSettings#MCP_CONTEXT_PATH}, behind the
 * {@link McpAuthenticationFilter}, and the protected resource metadata (RFC 9728) at
 * {@value McpSettings#MCP_PROTECTED_RESOURCE_METADATA_PATH}.
 */
public final class McpDeployment {
    private McpDeployment() {
    }

    /**
     * An empty list means the caller deploys no MCP context at all.
     */
    public static List<ServletContextHandler> contexts(Services services) throws IOException {
        ConfigurationContext configuration = services.acquire(ConfigurationContext.class);
        if (!McpSettings.featureEnabled(configuration)) {
            return List.of();
        }
        McpAccessPolicy policy = services.acquire(McpAccessPolicy.class);
        ServletContextHandler mcp = new ServletContextHandler();
        mcp.setContextPath(McpSettings.MCP_CONTEXT_PATH);
        mcp.setAllowNullPathInfo(true); // /mcp itself, not redirected to /mcp/
        // Stores an ApplicationContext built from these services as a context attribute under
        // APPLICATION_CONTEXT.
        mcp.setAttribute(ApplicationContext.APPLICATION_CONTEXT, new ApplicationContext(services));
        // The filter is registered for REQUEST dispatches only, so forwards and includes inside
        // the context do not pass through it.
        mcp.addFilter(new FilterHolder(new McpAuthenticationFilter(policy)), "/*", EnumSet.of(DispatcherType.REQUEST));
        mcp.addServlet(new ServletHolder(new McpServlet()), "/*");
        String path = McpSettings.MCP_PROTECTED_RESOURCE_METADATA_PATH;
        ServletContextHandler metadata = new ServletContextHandler();
        // Splits the metadata path at its last slash. For "/a/b/c", the context path is "/a/b" and
        // the servlet is mapped at "/c".
        metadata.setContextPath(path.substring(0, path.lastIndexOf('/')));
        metadata.addServlet(new ServletHolder(new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                SecureConfiguration global = configuration.globalSettings();
                String url = request.getRequestURL().toString();
                JsonArrayBuilder servers = Json.createArrayBuilder();
                String server = global.get(McpSettings.MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING);
                // With no authorization server configured, authorization_servers is an empty array
                // rather than absent.
                if (server != null) {
                    servers.add(server);
                }
                JsonArrayBuilder scopes = Json.createArrayBuilder();
                // Scopes are advertised only in scope mode: the configured scope, or the default
                // access scope when none is set. In role mode the array stays empty.
                if (policy.mode() == McpAccessMode.JWT_SCOPE) {
                    scopes.add(global.get(McpSettings.MCP_SCOPE_SETTING, McpSettings.MCP_SERVER_ACCESS_SCOPE));
                }
                response.setContentType("application/json");
                response.getWriter().write(Json.createObjectBuilder()
                        .add("resource", url.substring(0, url.length() - request.getRequestURI().length())
                                + McpSettings.MCP_CONTEXT_PATH)
                        .add("authorization_servers", servers).add("scopes_supported", scopes)
                        .add("bearer_methods_supported", Json.createArrayBuilder().add("header"))
                        .add("resource_name", McpSettings.MCP_RESOURCE_NAME).build().toString());
            }
        }), path.substring(path.lastIndexOf('/')));
        return List.of(mcp, metadata);
    }
}
