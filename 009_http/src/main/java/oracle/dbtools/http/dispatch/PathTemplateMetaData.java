/*
 * Pairs one PathTemplate annotation with its RoutePattern and the methods it accepts. match checks
 * the method first and only then the path. The resulting Match exposes the template's name,
 * pattern, frame policy and privilege, and a score built from the pattern's specificity and the
 * template's overlaps flag.
 */
package oracle.dbtools.http.dispatch;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;

/**
 * One {@link PathTemplate} of a servlet.
 */
public final class PathTemplateMetaData {
    private final PathTemplate template;
    private final RoutePattern pattern;
    private final List<String> methods;

    PathTemplateMetaData(PathTemplate template, RoutePattern pattern) {
        this.template = template;
        this.pattern = pattern;
        // An empty methods list in the annotation means the template accepts any method.
        this.methods = Arrays.asList(template.methods());
    }

    public boolean hasOverlaps() {
        return template.overlaps();
    }

    /**
     * The match of a request's path and method, or null.
     */
    Match match(String path, String method) {
        // With methods GET and POST, a PUT request gets null without the path being tried. With no
        // methods listed, only the path decides.
        RoutePatternMatch match = methods.isEmpty() || methods.contains(method) ? pattern.matches(path) : null;
        return match == null ? null : new Match(this, match.parameters());
    }

    /**
     * A request that a template matched.
     */
    public record Match(PathTemplateMetaData template, Map<String, String> parameters) implements PathTemplateMatch {
        @Override
        public String name() {
            return template.template.name();
        }

        @Override
        public String pattern() {
            return template.pattern.toString();
        }

        public FramePolicy frameOptions() {
            return template.template.frameOptions();
        }

        /**
         * The privilege that the template requires; empty for none.
         */
        public String requiresPrivilege() {
            return template.template.requiresPrivilege();
        }

        PatternDispatchScore score() {
            // A new score is created on each call; its weight is the pattern's specificity.
            return new PatternDispatchScore(template.pattern.specificity(), template.hasOverlaps());
        }
    }

    @Override
    public String toString() {
        return template.name() + " " + pattern + (methods.isEmpty() ? "" : " " + methods);
    }
}
