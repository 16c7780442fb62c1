/*
 * Pairs the pattern that matched a path with the parameter values it captured.
 */
package oracle.dbtools.http.routes;

import java.util.Map;

/**
 * A path that a {@link RoutePattern} matched, with the values of the pattern's parameters.
 */
public final class RoutePatternMatch {
    private final RoutePattern pattern;
    private final Map<String, String> parameters;

    RoutePatternMatch(RoutePattern pattern, Map<String, String> parameters) {
        this.pattern = pattern;
        // The map is kept as given. From `RoutePattern.matches` it is a fresh `LinkedHashMap`
        // whose keys follow the order of the parameters in the template.
        this.parameters = parameters;
    }

    public RoutePattern pattern() {
        return pattern;
    }

    public Map<String, String> parameters() {
        return parameters;
    }
}
