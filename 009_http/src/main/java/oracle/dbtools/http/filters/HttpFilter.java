/*
 * Adapts the generic `Filter` contract to HTTP. The servlet-typed `doFilter` casts both arguments
 * and forwards to the abstract HTTP-typed overload, which is the only method a subclass writes.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter of HTTP requests.
 */
public abstract class HttpFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Non-HTTP requests or responses make these casts throw `ClassCastException`, so this
        // filter may only be mapped where requests are HTTP.
        doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
    }

    protected abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;
}
