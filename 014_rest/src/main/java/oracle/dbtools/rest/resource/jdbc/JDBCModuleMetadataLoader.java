/*
 * Resolves a request to a REST module handler by looking up the published services for the request
 * path, matching them by path and HTTP method, and checking that a generator exists for the
 * handler's source type. A match yields a Resource closure that keeps the handler and its path
 * parameters, and nothing runs against the handler until that closure is invoked. A null result
 * tells the caller that no module handler serves the request.
 */
package oracle.dbtools.rest.resource.jdbc;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModuleLoader;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.url.mapping.metadata.MetadataLoader.Service;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * Finds a request's REST module handler in the database's REST metadata: the published handlers
 * under the request's path, matched by {@link ResourceModulePatterns}; a handler whose source type
 * has no generator serves nothing. The handler is kept in the request attribute {@link #HANDLER}.
 * Its resource runs the module's pre-hook, then the handler.
 */
class JDBCModuleMetadataLoader implements ResourceModuleLoader {
    static final String HANDLER = JDBCModuleMetadataLoader.class.getName() + ".handler";

    private final OrdsMetadataLoader metadata;
    private final ResourceModulePatterns routes;
    private final JDBCDispatchHooks hooks;
    private final ResourceGenerators generators;

    JDBCModuleMetadataLoader(OrdsMetadataLoader metadata, ResourceModulePatterns routes, ServletRequests requests,
            JDBCDispatchHooks hooks, ResourceGenerators generators) {
        this.metadata = metadata;
        this.routes = routes;
        this.hooks = hooks;
        this.generators = generators;
    }

    @Override
    public Resource load(HttpServletRequest request) {
        String path = UriRequest.builder(request).build().getPathInfo();
        ResourceModulePatterns.Match match = routes.match(metadata.get().getServices(path), path, request.getMethod());
        if (match == null || !generators.supports(match.service().sourceType())) {
            return null;
        }
        Service handler = match.service();
        // Set during lookup, before the resource runs, so the handler is visible in the request
        // from the moment dispatch is chosen.
        request.setAttribute(HANDLER, handler);
        return (req, resp) -> {
            // The pre-hook runs first; a ForbiddenException from it ends the request before
            // generate is reached.
            hooks.preHook(handler.preHook());
            generators.generate(req, resp, handler, match.parameters());
        };
    }
}
