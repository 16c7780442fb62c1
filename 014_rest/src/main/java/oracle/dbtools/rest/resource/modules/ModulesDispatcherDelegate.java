/*
 * Runs, at service time, the resource that ModulesChooser stored in the request during dispatch,
 * so canDispatch must have run first on the same request.
 */
package oracle.dbtools.rest.resource.modules;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

/**
 * Serves a request with the REST module resource that {@link ModulesChooser} chose for it.
 */
public class ModulesDispatcherDelegate {
    private final DispatchableServletDependencies deps;

    public ModulesDispatcherDelegate(DispatchableServletDependencies deps, ResourceGenerators generators) {
        this.deps = deps;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Object resource = request.getAttribute(ModulesChooser.RESOURCE);
        // A missing attribute, or one of another type, means no module was chosen, and the request
        // is answered as 404 through NotFoundException.
        if (!(resource instanceof ResourceModuleLoader.Resource)) {
            throw new NotFoundException();
        }
        deps.log().fine("REST module for " + request.getMethod() + " " + request.getRequestURI());
        ((ResourceModuleLoader.Resource) resource).generate(request, response);
    }
}
