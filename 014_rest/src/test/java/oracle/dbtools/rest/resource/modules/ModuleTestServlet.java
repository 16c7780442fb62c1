/*
 * The delegate is built once, in the constructor, from modules/test_module.xml and shared by every
 * request. service relies on the boolean it returns to choose between leaving the response to it
 * and sending a 404.
 */
package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The tests' module route: serves the test module, 404 where it has no handler.
 */
@Provides
@Dispatches(@PathTemplate("/_test/modules/:id"))
public class ModuleTestServlet extends HttpServletBase {
    private static final long serialVersionUID = 1L;
    private final ResourceModuleDelegate delegate;

    @Inject
    public ModuleTestServlet(ResourceModuleDelegates modules) throws IOException {
        // Reading the module can throw IOException, which the constructor passes on, so the
        // servlet is not created when the file cannot be loaded.
        this.delegate = modules.using("modules/test_module.xml");
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A false result, as for a method the module has no handler for, leads to the 404. On true
        // the servlet adds nothing to the response.
        if (!delegate.service(req, resp)) {
            resp.sendError(404);
        }
    }
}
