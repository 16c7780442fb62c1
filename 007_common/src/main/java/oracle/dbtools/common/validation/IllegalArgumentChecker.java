/*
 * Throws IllegalArgumentException for a null argument or an empty string, with a fixed message
 * that does not name the argument.
 */
package oracle.dbtools.common.validation;

public final class IllegalArgumentChecker {
    private IllegalArgumentChecker() {
    }

    /**
     * @throws IllegalArgumentException when the value is null
     */
    public static void ifNullThrowIAE(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }
    }

    /**
     * @throws IllegalArgumentException when the text is null or empty
     */
    public static void ifNullOrEmptyThrowIAE(String value) {
        // A string made only of spaces is not empty here, so it passes.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Argument must not be null or empty");
        }
    }
}
