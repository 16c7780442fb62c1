/*
 * Only wraps the services given at construction, with no other state.
 */
package oracle.dbtools.common.app;

import oracle.dbtools.common.di.Services;

/**
 * The application scope, kept in a servlet context under {@link #APPLICATION_CONTEXT} for servlets
 * that are deployed in a context of their own rather than dispatched by the request pipeline.
 */
public final class ApplicationContext {
    /**
     * The key is derived from the class name, so renaming or moving the class changes it.
     */
    public static final String APPLICATION_CONTEXT = ApplicationContext.class.getName();

    private final Services services;

    public ApplicationContext(Services services) {
        this.services = services;
    }

    public Services services() {
        return services;
    }
}
