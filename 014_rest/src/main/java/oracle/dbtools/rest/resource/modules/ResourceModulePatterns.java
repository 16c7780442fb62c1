package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.metadata.MetadataLoader.Service;

/**
 * Matches a request's path and method against the REST modules' handlers: a handler's route is its
 * module's base path followed by its template's pattern, whose {@code :name} parameters take
 * values from the path.
 */
@Provides
@ApplicationScoped
public class ResourceModulePatterns {
    private final RoutePatterns routes;

    @Inject
    public ResourceModulePatterns(RoutePatterns routes) {
        this.routes = routes;
    }

    /**
     * The handler for the method whose route fits the path most closely, or null.
     */
    public Match match(List<Service> services, String path, String method) {
        Match best = null;
        int specificity = Integer.MIN_VALUE;
        for (Service service : services) {
            if (!service.method().name().equals(method)) {
                continue;
            }
            String base = service.basePath() == null ? "/" : "/" + service.basePath().replaceAll("^/+|/+$", "") + "/";
            String pattern = service.pattern() == null ? "" : service.pattern().replaceAll("^/+", "");
            RoutePatternMatch match = routes.routePattern(base.replace("//", "/") + pattern).matches(path);
            if (match != null && match.pattern().specificity() > specificity) {
                best = new Match(service, match.parameters());
                specificity = match.pattern().specificity();
            }
        }
        return best;
    }

    /**
     * A handler and the values of its route's parameters.
     */
    public record Match(Service service, Map<String, String> parameters) {
    }
}
