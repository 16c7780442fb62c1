/*
 * An immutable pair of values, whose equality and hash come from both of them.
 */
package oracle.dbtools.common.util;

/**
 * Two values returned together.
 */
public record Pair<A, B>(A first, B second) {
    /**
     * A static factory that can be imported for short calls.
     */
    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }
}
