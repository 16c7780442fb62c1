/*
 * Tells whether a request belongs to one of the program's own servlets, by asking each annotated
 * dispatchable servlet whether it matches.
 */
package oracle.dbtools.rest.resource;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resources that the program itself serves: a REST module must neither hide nor protect them.
 */
@Provides
public class BuiltInResources {
    private final DispatchableServletsChooser servlets;

    @Inject
    public BuiltInResources(DispatchableServletsChooser servlets) {
        this.servlets = servlets;
    }

    /**
     * Whether one of the program's own servlets dispatches the request's path and method.
     */
    public boolean isBuiltInResource(HttpServletRequest request) {
        // Checks the annotated servlets on every call and stops at the first one that matches both
        // path and method. No result is kept between calls.
        return servlets.annotated().stream().anyMatch(s -> s.canDispatchPathAndMethod(request).isMatch());
    }
}
