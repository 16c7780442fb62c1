/*
 * Wraps the target list of the winning pattern. Lists built by `RoutePatternSet` always hold at
 * least one target, so `target()` has an element to return.
 */
package oracle.dbtools.http.routes;

import java.util.List;

/**
 * The targets of the pattern that matched a request.
 */
public final class MatchedTarget<T> {
    private final List<T> targets;

    MatchedTarget(List<T> targets) {
        this.targets = targets;
    }

    public List<T> targets() {
        return targets;
    }

    /**
     * The first target.
     */
    public T target() {
        return targets.get(0);
    }
}
