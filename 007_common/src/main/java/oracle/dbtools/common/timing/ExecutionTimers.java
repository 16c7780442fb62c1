package oracle.dbtools.common.timing;

import java.util.ArrayList;
import java.util.List;

/**
 * The timings of one request's stages.
 */
public final class ExecutionTimers {
    private final List<ExecutionTiming> timings = new ArrayList<>();

    public synchronized ExecutionTiming timer(TimingPoints point) {
        ExecutionTiming timing = new ExecutionTiming(point);
        timings.add(timing);
        return timing;
    }

    @Override
    public synchronized String toString() {
        return timings.toString();
    }
}
