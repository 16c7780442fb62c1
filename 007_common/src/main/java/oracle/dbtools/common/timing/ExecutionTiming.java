/*
 * Measures one stage with System.nanoTime, between start and stop.
 */
package oracle.dbtools.common.timing;

/**
 * The time that one stage of a request took.
 */
public final class ExecutionTiming {
    private final Object point;
    private long started;
    /**
     * -1 marks a timing that has not been stopped yet, which prints as running.
     */
    private long elapsed = -1;

    ExecutionTiming(Object point) {
        this.point = point;
    }

    public ExecutionTiming start() {
        started = System.nanoTime();
        return this;
    }

    public void stop() {
        elapsed = System.nanoTime() - started;
    }

    @Override
    public String toString() {
        // Nanoseconds are divided down to whole microseconds: 2,500,000 ns prints as 2500us.
        return point + "=" + (elapsed < 0 ? "running" : elapsed / 1000 + "us");
    }
}
