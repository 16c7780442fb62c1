/*
 * Each start call creates and starts a new ExecutionTiming and registers it with the shared
 * ExecutionTimers; the caller stops the timing it gets back.
 */
package oracle.dbtools.common.timing;

/**
 * Times each run of one stage; every start records a timing in the request's timings.
 */
public final class ExecutionTimer {
    private final ExecutionTimers timers;
    private final Object point;

    ExecutionTimer(ExecutionTimers timers, Object point) {
        this.timers = timers;
        this.point = point;
    }

    public ExecutionTiming start() {
        return timers.add(new ExecutionTiming(point)).start();
    }
}
