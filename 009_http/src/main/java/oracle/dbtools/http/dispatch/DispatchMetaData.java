/*
 * Holds the path templates a servlet declares, keyed by route pattern, and picks the one that fits
 * a request best. A non-HTTP request cannot be dispatched. For an HTTP request, the path info of a
 * UriRequest built from it is tried against every template together with the request method, and
 * the highest-scoring match decides the DispatchScore.
 */
package oracle.dbtools.http.dispatch;

import com.google.common.collect.ListMultimap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * The path templates of a servlet, by route pattern.
 */
public final class DispatchMetaData {
    private final ListMultimap<RoutePattern, PathTemplateMetaData> routes;

    DispatchMetaData(ListMultimap<RoutePattern, PathTemplateMetaData> routes) {
        this.routes = routes;
    }

    public ListMultimap<RoutePattern, PathTemplateMetaData> routes() {
        return routes;
    }

    public DispatchScore canDispatch(ServletRequest request) {
        return request instanceof HttpServletRequest ? canDispatchPathAndMethod((HttpServletRequest) request)
                : DispatchScore.CANNOT_DISPATCH;
    }

    public DispatchScore canDispatchPathAndMethod(HttpServletRequest request) {
        PathTemplateMetaData.Match match = match(request);
        return match == null ? DispatchScore.CANNOT_DISPATCH : match.score();
    }

    /**
     * The template that fits the request's path and method best, or null.
     */
    public PathTemplateMetaData.Match match(HttpServletRequest request) {
        String path = UriRequest.builder(request).build().getPathInfo();
        PathTemplateMetaData.Match best = null;
        for (PathTemplateMetaData template : routes.values()) {
            PathTemplateMetaData.Match match = template.match(path, request.getMethod());
            // A match replaces the current best only when its score is strictly higher, so on a
            // tie the first matching template in the multimap's iteration order wins. If nothing
            // matches, the result is null.
            if (match != null && (best == null || match.score().compareTo(best.score()) > 0)) {
                best = match;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return routes.values().toString();
    }
}
