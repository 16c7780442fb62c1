/*
 * Rebuilds the full URI of a servlet request.
 */
package oracle.dbtools.common.util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * The URIs of requests.
 */
public final class URIs {
    private URIs() {
    }

    /**
     * The URI that the request was sent to, with its query.
     */
    public static URI uri(HttpServletRequest request) {
        String query = request.getQueryString();
        // getRequestURL leaves out the query, so it is added after ? when there is one; URI.create
        // throws IllegalArgumentException when the result is not a valid URI.
        return URI.create(request.getRequestURL() + (query == null ? "" : "?" + query));
    }
}
