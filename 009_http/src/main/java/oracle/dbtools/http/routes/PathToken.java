/*
 * Holds a single token of a parsed route pattern, classified by type. Its `toString` returns just
 * the raw pattern text.
 */
package oracle.dbtools.http.routes;

/**
 * A piece of a route pattern: literal text, a slash, a {@code :name} parameter, or a rest-of-path
 * wildcard ({@code :name*} or {@code *}). Its string is its text in the pattern.
 */
public record PathToken(Type type, String text) {
    public enum Type { LITERAL, SEPARATOR, PARAMETER, WILDCARD }

    @Override
    public String toString() {
        return text;
    }
}
