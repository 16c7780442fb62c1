package oracle.dbtools.http.servlet;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.Dispatchable;

/**
 * A servlet that tells how well it fits a request.
 */
public interface DispatchableServlet extends Dispatchable<ServletRequest>, Servlet {
}
