package oracle.dbtools.rest.resource.modules;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds the REST module handler that serves a request.
 */
public interface ResourceModuleLoader {
    /**
     * The handler's resource for the request, or null when no module serves it.
     */
    Resource load(HttpServletRequest request);

    /**
     * Writes a handler's answer to a request.
     */
    interface Resource {
        void generate(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
    }
}
