package oracle.dbtools.common.util;

/**
 * Two values returned together.
 */
public record Pair<A, B>(A first, B second) {
}
