/*
 * Compiles a route template into a regular expression and records its parameter names, its tokens
 * and a specificity score. The constructor scans parameter markers left to right. Literal text
 * between markers is quoted into the regex and split into slash and literal tokens. Each marker
 * becomes a capturing group (or a non-capturing `.*` for bare `*`) and a token. `matches` runs the
 * regex against a whole path and pairs the captured groups with the names in order.
 */
package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A path template: literal text, {@code :name} for one path segment and {@code :name*} (or a bare
 * {@code *}, which names nothing) for the rest of the path. A template without a leading slash gets
 * one.
 */
public final class RoutePattern {
    /**
     * Group 1 is the name and group 2 is an optional star. A bare `*` matches the second
     * alternative, so group 1 is null.
     */
    private static final Pattern PARAMETER = Pattern.compile(":(\\w+)(\\*?)|\\*");

    private final String pattern;
    private final Pattern regex;
    private final List<String> names = new ArrayList<>();
    private final List<PathToken> tokens = new ArrayList<>();
    private final int specificity;

    RoutePattern(String template) {
        // The slash is added before anything else, so both equality and specificity see "a/:id"
        // and "/a/:id" as the same text.
        this.pattern = template.startsWith("/") ? template : "/" + template;
        StringBuilder regex = new StringBuilder();
        Matcher m = PARAMETER.matcher(pattern);
        // Counts the characters of literal text before the last marker; the text after it is added
        // when specificity is computed.
        int literal = 0;
        int end = 0;
        boolean rest = false;
        while (m.find()) {
            // Quoting keeps regex characters in the literal text, such as "." in "a.json", from
            // acting as metacharacters.
            regex.append(Pattern.quote(pattern.substring(end, m.start())));
            literal += m.start() - end;
            literalTokens(pattern.substring(end, m.start()));
            if (m.group(1) == null) {
                rest = true;
                regex.append(".*");
            } else {
                // Re-set for every marker, so the one-point penalty depends only on whether the
                // last marker is a rest wildcard.
                rest = !m.group(2).isEmpty();
                // A named rest needs at least one character but may span slashes. A single
                // parameter stops at the next slash.
                regex.append(rest ? "(.+)" : "([^/]+)");
                names.add(m.group(1));
            }
            tokens.add(new PathToken(rest ? PathToken.Type.WILDCARD : PathToken.Type.PARAMETER, m.group()));
            end = m.end();
        }
        regex.append(Pattern.quote(pattern.substring(end)));
        literalTokens(pattern.substring(end));
        this.regex = Pattern.compile(regex.toString());
        // More literal text fits better; between equals, one segment fits better than the rest
        this.specificity = 2 * (literal + pattern.length() - end) - (rest ? 1 : 0);
    }

    private void literalTokens(String text) {
        // Splits before and after each slash, so "/a/b" gives "/", "a", "/", "b"; the empty pieces
        // that can appear are skipped.
        for (String piece : text.split("(?<=/)|(?=/)")) {
            if (!piece.isEmpty()) {
                tokens.add(new PathToken("/".equals(piece) ? PathToken.Type.SEPARATOR : PathToken.Type.LITERAL, piece));
            }
        }
    }

    /**
     * The pattern's pieces in order.
     */
    public List<PathToken> tokens() {
        // Returns a copy that cannot be modified, so callers cannot change the pattern's own
        // tokens.
        return List.copyOf(tokens);
    }

    /**
     * The match of a path within the context, or null.
     */
    public RoutePatternMatch matches(String path) {
        Matcher m = regex.matcher(path);
        // The whole path must match, not just a prefix, so "/a/1/x" does not match "/a/:id".
        if (!m.matches()) {
            return null;
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            // Groups are numbered from 1 in the same order the names were added, so name i takes
            // group i+1.
            parameters.put(names.get(i), m.group(i + 1));
        }
        return new RoutePatternMatch(this, parameters);
    }

    /**
     * How closely the pattern fits the paths it matches: higher is closer.
     */
    public int specificity() {
        return specificity;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses the normalised template text, so the same template added twice shares one
        // key in a `RoutePatternSet`.
        return obj instanceof RoutePattern && ((RoutePattern) obj).pattern.equals(pattern);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
    }

    @Override
    public String toString() {
        return pattern;
    }
}
