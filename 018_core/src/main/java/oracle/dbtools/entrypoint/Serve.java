/*
 * Builds an embedded Jetty server each time the command runs. It has one context at the configured
 * path, which routes every path to a single RequestPipeline over the shared Services. Any contexts
 * McpDeployment yields sit beside it, and a ContextHandlerCollection picks among them by path. The
 * calling thread blocks in join until the server stops or the thread is interrupted, and the
 * server is stopped on every way out.
 */
package oracle.dbtools.entrypoint;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.ords.mcp.McpDeployment;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The {@code serve} command: runs the HTTP server on the port and context path of the global
 * settings, handing every request to the {@link RequestPipeline}, until it is interrupted; beside
 * it, the MCP server's contexts when that feature is on.
 */
@Provides
@Command(name = "serve", description = @TranslatableText(type = Serve.class, id = "description"))
public class Serve implements CommandProvider {
    @Named("standalone.http.port")
    private static final ConfigurationSetting PORT = setting(8080);
    @Named("standalone.context.path")
    private static final ConfigurationSetting CONTEXT_PATH = setting("/ords");
    // read by the HTTPS filter, which needs a value when the settings lack it
    @Named("security.forceHTTPS")
    private static final ConfigurationSetting FORCE_HTTPS = setting(false);

    private final Services services;
    private final Log log;
    private final int port;
    private final String contextPath;

    @Inject
    Serve(Services services, Log log, @Named("standalone.http.port") Integer port,
            @Named("standalone.context.path") String contextPath) {
        this.services = services;
        this.log = log;
        this.port = port;
        this.contextPath = contextPath;
    }

    @Override
    public int execute(Iterable<String> args) {
        // The arguments are never read; the port comes only from the injected setting, 8080 by
        // default.
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(contextPath);
        context.addServlet(new ServletHolder(new RequestPipeline(services)), "/*");
        // the websocket container, for the servlets that upgrade their requests
        JavaxWebSocketServletContainerInitializer.configure(context, null);
        // Ctrl+C stops the server before the program ends
        server.setStopAtShutdown(true);
        // Building the handlers and starting sit inside the try so the finally stops the server
        // even when start fails.
        try {
            ContextHandlerCollection contexts = new ContextHandlerCollection(context);
            McpDeployment.contexts(services).forEach(contexts::addHandler);
            server.setHandler(contexts);
            server.start();
            log.info("Serving http://localhost:" + port + context.getContextPath());
            server.join();
        } catch (InterruptedException e) {
            // An interrupt counts as a normal end: the command still returns 0.
            log.info("Interrupted: stopping the server");
        } catch (Exception e) {
            // Start failures leave as an unchecked exception carrying the same message.
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            try {
                // Stopping errors are only logged, so they never replace an exception already
                // leaving the method.
                server.stop();
            } catch (Exception e) {
                log.warning(e);
            }
        }
        return 0;
    }
}
