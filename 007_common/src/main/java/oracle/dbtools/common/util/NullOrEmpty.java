/*
 * Checks whether text or a collection is null or has no elements.
 */
package oracle.dbtools.common.util;

import java.util.Collection;

/**
 * Tests for absent or empty values.
 */
public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(CharSequence text) {
        // Only zero length counts, so text made of spaces is not empty.
        return text == null || text.length() == 0;
    }

    public static boolean nullOrEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }
}
