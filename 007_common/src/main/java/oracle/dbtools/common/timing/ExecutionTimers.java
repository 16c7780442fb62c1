/*
 * Collects timings in the order they are added, under a lock, so several threads can add to one
 * request's list.
 */
package oracle.dbtools.common.timing;

import java.util.ArrayList;
import java.util.List;

/**
 * The timings of one request's stages.
 */
public final class ExecutionTimers {
    private final List<ExecutionTiming> timings = new ArrayList<>();

    /**
     * The timing is registered but not started; the caller must call start, then stop.
     */
    public ExecutionTiming timer(TimingPoints point) {
        return add(new ExecutionTiming(point));
    }

    /** The timer of a servlet's own stage. */
    public ExecutionTimer timer(TimingPoint point) {
        return new ExecutionTimer(this, point);
    }

    synchronized ExecutionTiming add(ExecutionTiming timing) {
        timings.add(timing);
        return timing;
    }

    @Override
    public synchronized String toString() {
        // Prints each timing as point=elapsed, in list form.
        return timings.toString();
    }
}
