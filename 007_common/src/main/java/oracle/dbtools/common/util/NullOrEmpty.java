package oracle.dbtools.common.util;

/**
 * Tests for absent or empty values.
 */
public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
