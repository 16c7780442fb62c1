/*
 * Routes paths to targets by pattern. The builder collects targets per pattern in insertion order,
 * and `build` freezes nothing but hands over that map. `choose` scans every pattern and keeps the
 * most specific one whose regex matches, then wraps its targets in a `MatchedTarget`.
 */
package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

/**
 * Targets by route pattern; a request goes to the targets of the most specific pattern that
 * matches its path.
 */
public final class RoutePatternSet<T> {
    private final Map<RoutePattern, List<T>> targets;

    private RoutePatternSet(Map<RoutePattern, List<T>> targets) {
        this.targets = targets;
    }

    /**
     * The targets of the best pattern for the request, or null when none matches.
     */
    public MatchedTarget<T> choose(HttpServletRequest request) {
        return choose(UriRequest.builder(request).build().getPathInfo());
    }

    /**
     * The targets of the best pattern for a path within the context, or null when none matches.
     */
    public MatchedTarget<T> choose(String path) {
        RoutePattern best = null;
        for (RoutePattern pattern : targets.keySet()) {
            // Specificity is compared before matching, which skips the regex for patterns that
            // could not win. Only a strictly higher score replaces the best, so among equally
            // specific matches the first one added wins.
            if ((best == null || pattern.specificity() > best.specificity()) && pattern.matches(path) != null) {
                best = pattern;
            }
        }
        return best == null ? null : new MatchedTarget<>(targets.get(best));
    }

    public static final class Builder<T> {
        /**
         * The insertion order of this map decides ties in `choose`.
         */
        private final Map<RoutePattern, List<T>> targets = new LinkedHashMap<>();
        private boolean multiple;

        Builder() {
        }

        /**
         * Whether a pattern may have several targets; if not, a second one is refused.
         */
        public Builder<T> allowMultipleTargets(boolean multiple) {
            this.multiple = multiple;
            return this;
        }

        public Builder<T> add(RoutePattern pattern, T target) {
            // When a second target is refused, the list already holds one, so no empty list is
            // ever left in the map.
            List<T> list = targets.computeIfAbsent(pattern, p -> new ArrayList<>());
            if (!multiple && !list.isEmpty()) {
                throw new IllegalArgumentException("Pattern already has a target: " + pattern);
            }
            list.add(target);
            return this;
        }

        public RoutePatternSet<T> build() {
            // The set keeps this builder's map itself, so targets added to the builder after
            // `build` also appear in the built set.
            return new RoutePatternSet<>(targets);
        }
    }
}
