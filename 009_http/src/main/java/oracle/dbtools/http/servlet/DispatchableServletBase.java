/*
 * Base for servlets that score requests themselves. `service` checks the request's principal
 * against the servlet's own constraint through the shared `DispatchableServletAdaptor.authorize`.
 * Only when that passes does it hand over to `HttpServletBase.service`, which runs the handler.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The base of a servlet that tells for itself, rather than by path templates, how well it fits a
 * request; the chooser offers it the requests that no annotated servlet takes. A request is served
 * once its principal meets the servlet's own constraint, as {@link DispatchableServletAdaptor}
 * authorizes an annotated servlet's requests.
 */
public abstract class DispatchableServletBase extends HttpServletBase implements DispatchableServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialised with the servlet. It supplies the privilege constraints
     * used for the 401 challenge fallback.
     */
    private final transient DispatchableServletDependencies deps;

    protected DispatchableServletBase(DispatchableServletDependencies deps) {
        this.deps = deps;
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        AuthorizationConstraint constraint = getConstraint((HttpServletRequest) request);
        // A null constraint becomes an empty list, which always passes. Otherwise a failure throws
        // 401 or 403 before any handler runs.
        DispatchableServletAdaptor.authorize((HttpServletRequest) request,
                constraint == null ? List.of() : List.of(constraint), deps.privileges());
        super.service(request, response);
    }
}
