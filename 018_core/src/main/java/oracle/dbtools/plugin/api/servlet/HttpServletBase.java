/*
 * Abstract servlet base that lets each servlet report, per request, the authorization constraint
 * guarding it.
 */
package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The base of the program's servlets.
 */
public abstract class HttpServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * The constraint that a request must meet to be served; null when there is none.
     */
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        // There is no constraint unless a subclass overrides this; an override may inspect the
        // request to vary its answer.
        return null;
    }
}
