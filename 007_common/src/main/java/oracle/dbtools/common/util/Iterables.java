/*
 * Splits an iterable into its first element and the rest.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Iterables {
    private Iterables() {
    }

    /**
     * The first element, or null when there is none.
     */
    public static <T> T first(Iterable<T> values) {
        Iterator<T> i = values.iterator();
        // A null element also gives null, so a null result does not prove that the iterable is
        // empty.
        return i.hasNext() ? i.next() : null;
    }

    /**
     * Every element after the first.
     */
    public static <T> List<T> subsequent(Iterable<T> values) {
        List<T> rest = new ArrayList<>();
        values.forEach(rest::add);
        // The elements are copied first, so the returned view is backed by that copy and not by
        // values; empty input gives an empty list.
        return rest.isEmpty() ? rest : rest.subList(1, rest.size());
    }
}
