package oracle.dbtools.http.servlet;

import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The base of a servlet that tells for itself, rather than by path templates, how well it fits a
 * request; the chooser offers it the requests that no annotated servlet takes.
 */
public abstract class DispatchableServletBase extends HttpServletBase implements DispatchableServlet {
    private static final long serialVersionUID = 1L;

    protected DispatchableServletBase(DispatchableServletDependencies deps) {
    }
}
