/*
 * Bundles the injected timers, privilege constraints and log that dispatch code reads through its
 * accessors. It is built only by injection, through its package-private constructor.
 */
package oracle.dbtools.http.servlet;

import jakarta.inject.Inject;

import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

/**
 * What dispatching a request to a servlet needs of the request's scope.
 */
@Provides
public class DispatchableServletDependencies {
    private final ExecutionTimers timers;
    private final PrivilegeConstraints privileges;
    private final Log log;

    @Inject
    DispatchableServletDependencies(ExecutionTimers timers, PrivilegeConstraints privileges, Log log) {
        // Stored as given, so every caller of the accessors sees the same injected instances.
        this.timers = timers;
        this.privileges = privileges;
        this.log = log;
    }

    public Log log() {
        return log;
    }

    public PrivilegeConstraints privileges() {
        return privileges;
    }

    public ExecutionTimers timers() {
        return timers;
    }
}
