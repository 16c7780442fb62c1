/*
 * Factory for route patterns and pattern-set builders; a pattern's leading slash is normalised by
 * its constructor.
 */
package oracle.dbtools.http.routes;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes route patterns and sets of them.
 */
@Provides
public class RoutePatterns {
    public RoutePattern routePattern(String template) {
        return new RoutePattern(template);
    }

    /**
     * The class argument only fixes `T` for the caller and is otherwise unused. The builder starts
     * with multiple targets refused.
     */
    public <T> RoutePatternSet.Builder<T> patternSet(Class<T> type) {
        return new RoutePatternSet.Builder<>();
    }
}
