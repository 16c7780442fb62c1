/*
 * Decides whether a request belongs to a route by a plain string prefix test on its path within
 * the context.
 */
package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

/**
 * Tells whether a request falls under a route: a path prefix within the context.
 */
public class RequestMapperImpl {
    /**
     * With "/" as the route, any path within the context that begins with a slash matches.
     */
    public static final String ANY_ROUTE = "/";

    private final String route;

    public RequestMapperImpl(String route) {
        this.route = route;
    }

    public boolean matches(ServletRequest request) {
        // The test is textual, so a route of /second would also match /secondary. The pool mapping
        // avoids this by giving a route that ends in a slash.
        return UriRequest.builder((HttpServletRequest) request).build().getPathInfo().startsWith(route);
    }
}
