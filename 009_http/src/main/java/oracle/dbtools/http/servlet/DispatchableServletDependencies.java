package oracle.dbtools.http.servlet;

import jakarta.inject.Inject;

import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * What dispatching a request to a servlet needs of the request's scope.
 */
@Provides
public class DispatchableServletDependencies {
    private final ExecutionTimers timers;

    @Inject
    DispatchableServletDependencies(ExecutionTimers timers) {
        this.timers = timers;
    }

    public ExecutionTimers timers() {
        return timers;
    }
}
