/*
 * Declares what a request mapping offers: passing the request down a filter chain in a scope of
 * its own, and a builder for a changed copy.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Where a request is mapped to: the node or a tenant. It passes the request on in a scope that
 * holds the mapping and what it adds.
 */
public interface URLMapping {
    void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    /**
     * The builder declares no methods of its own, and the pool mapping throws
     * UnsupportedOperationException here.
     */
    Builder modify();

    /**
     * Makes a changed copy of a mapping.
     */
    interface Builder {
    }
}
