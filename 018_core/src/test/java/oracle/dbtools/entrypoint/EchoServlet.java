/*
 * Reports how the dispatcher routed a request: PathTemplates names the declared template that
 * matched, and the servlet either throws for the fail template or prints a one-line summary that
 * tests compare against.
 */
package oracle.dbtools.entrypoint;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.url.mapping.node.NodeOnlyMapping;

/**
 * The tests' servlet, under {@code /_test/}: answers with its matched template, the template's
 * parameters, the request's scheme and port, and whether it was mapped node-only. The
 * {@code fail} template throws: a pool out of sessions for {@code pool}, else a bug.
 */
@Provides
@Dispatches({
    // get and post share one path and differ only by method; files and special both set overlaps,
    // because every path under /_test/files/special/ also matches files.
    @PathTemplate(name = "get", value = "/_test/item/:id", methods = "GET"),
    @PathTemplate(name = "post", value = "/_test/item/:id", methods = "POST"),
    @PathTemplate(name = "files", value = "/_test/files/:path*", overlaps = true),
    @PathTemplate(name = "special", value = "/_test/files/special/:path*", overlaps = true),
    @PathTemplate(name = "fail", value = "/_test/fail/:how") })
public class EchoServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final transient PathTemplates paths;
    // Null when no NodeOnlyMapping is bound, since it is injected as @Optional.
    private final transient NodeOnlyMapping nodeOnly;

    @Inject
    public EchoServlet(PathTemplates paths, @Optional NodeOnlyMapping nodeOnly) {
        this.paths = paths;
        this.nodeOnly = nodeOnly;
    }

    // Overrides service rather than doGet, so any method that a template admits reaches this code.
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PathTemplateMatch match = paths.matchedTemplate(request);
        if (match.name().equals("fail")) {
            // For /_test/fail/pool this throws a ConnectionPoolException for maximum sessions
            // exceeded; any other value, e.g. /_test/fail/x, throws IllegalStateException.
            throw "pool".equals(match.parameters().get("how"))
                    ? new ConnectionPoolException(ServiceUnavailableError.MAX_SESSIONS_EXCEEDED, "No more sessions", null)
                    : new IllegalStateException("Broken on purpose");
        }
        // For example, a GET of /_test/item/7 over http on port 8080 prints get, the parameters
        // map holding id 7, http and 8080, separated by spaces.
        response.getWriter().print(match.name() + " " + match.parameters() + " " + request.getScheme() + " "
                + request.getServerPort() + (nodeOnly == null ? "" : " node-only"));
    }
}
