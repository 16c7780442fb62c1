/*
 * Serves the MCP HTTP endpoint by handing each request to an McpRequestHandler that init builds
 * once from the shared ApplicationContext. That context is read from a servlet-context attribute,
 * and init fails with UnavailableException when it is absent. If the access policy is missing or
 * reports itself unavailable, no handler is built and the reason is stored instead. service then
 * answers 503 with that reason. The handler and the message live in AtomicReferences: init writes
 * them and each request thread reads them.
 */
package oracle.dbtools.ords.mcp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.MissingDependencyException;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.ords.mcp.access.McpBuiltinToolPolicy;
import oracle.dbtools.ords.mcp.protocol.McpRequestHandler;
import oracle.dbtools.ords.mcp.sql.CustomSqlTool;
import oracle.dbtools.ords.mcp.sql.CustomSqlToolCatalog;
import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolRegistry;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * HTTP endpoint for the MCP Streamable HTTP transport.
 */
public class McpServlet extends HttpServlet {

    /**
     * A plain JDK logger is used during init, because the framework Log service has not yet been
     * acquired from the context.
     */
    private static final Logger BOOTSTRAP_LOG = Logger.getLogger(McpServlet.class.getName());

    private static final long serialVersionUID = -1913930317050366454L;

    /**
     * Stays null until init succeeds, and also stays null when configureHandler declines because
     * access is unavailable.
     */
    private final AtomicReference<McpRequestHandler> handler = new AtomicReference<>();

    /**
     * Set only when configureHandler declines. It lets service tell a deliberately unavailable
     * endpoint (503) from one whose init never ran (exception).
     */
    private final AtomicReference<String> unavailableMessage = new AtomicReference<>();

    /**
     * Nothing is released on destroy; the handler is simply left in place.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void init() throws ServletException {
        BOOTSTRAP_LOG.fine(McpMessages.from("MCP_INIT_START").toString());
        final ApplicationContext applicationContext = sharedApplicationContext();
        if (applicationContext == null) {
            final String message = McpMessages.from("MCP_SHARED_CONTEXT_REQUIRED").toString();
            BOOTSTRAP_LOG.severe(message);
            throw new UnavailableException(message);
        }
        BOOTSTRAP_LOG.fine(McpMessages.from("MCP_INIT_SHARED_CONTEXT").toString());

        // configureHandler may return null, in which case unavailableMessage has already been set.
        handler.set(configureHandler(applicationContext));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        final McpRequestHandler resolvedHandler = handler.get();
        if (resolvedHandler == null) {
            final String message = unavailableMessage.get();
            // With a stored reason, the client gets a 503 carrying that text. Without one, init
            // never configured anything, so the container gets an UnavailableException instead.
            if (message != null) {
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
                return;
            }
            throw new UnavailableException(McpMessages.from("MCP_HANDLER_NOT_INITIALIZED").toString());
        }
        resolvedHandler.service(request, response);
    }

    private ApplicationContext sharedApplicationContext() {
        final Object existing = getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        // instanceof is false for null, so a missing attribute and an attribute of another type
        // both count as no shared context.
        return existing instanceof ApplicationContext ? (ApplicationContext) existing : null;
    }

    private McpRequestHandler configureHandler(ApplicationContext applicationContext) {
        // Log is acquired first because the unavailable branch below logs through it.
        final Log log = applicationContext.services().acquire(Log.class);
        final McpAccessPolicy accessPolicy = applicationContext.services().acquire(McpAccessPolicy.class);
        // A null policy and one whose available() is false are treated the same way: a warning, a
        // stored message, and no handler.
        if (accessPolicy == null || !accessPolicy.available()) {
            final String message = McpMessages.from("MCP_ACCESS_UNAVAILABLE").toString();
            log.warning(message);
            unavailableMessage.set(message);
            return null;
        }
        // Collects every service providing McpTool into the registry; the count logged next is
        // that registry's toolsList size.
        final McpToolRegistry toolRegistry = McpToolRegistry.of(
                applicationContext.services().acquireAll(TypeQualifier.provides(McpTool.class), true));
        log.fine(McpMessages.format("MCP_HANDLER_CONFIGURED", Integer.toString(toolRegistry.toolsList().size())));
        return new McpRequestHandler(
                log,
                toolRegistry,
                applicationContext.services().acquire(ECIDs.class),
                optionalService(applicationContext, CustomSqlToolCatalog.class),
                optionalService(applicationContext, CustomSqlTool.class),
                applicationContext.services().acquire(McpBuiltinToolPolicy.class));
    }

    /**
     * Turns a MissingDependencyException into null so an absent service is optional; any other
     * exception still propagates.
     */
    private static <T> T optionalService(ApplicationContext applicationContext, Class<T> type) {
        try {
            return applicationContext.services().acquire(type);
        } catch (MissingDependencyException e) {
            return null;
        }
    }
}
