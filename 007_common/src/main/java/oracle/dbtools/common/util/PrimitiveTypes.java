/*
 * Turns setting values, usually text, into the types callers ask for: strings, booleans, numbers,
 * durations, secrets and enum constants. valueOf casts the result of convert, which returns a
 * value that already has the type unchanged and otherwise parses its trimmed text.
 */
package oracle.dbtools.common.util;

import java.util.Locale;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Converts setting values between text and the simple types that code asks for.
 */
public final class PrimitiveTypes {
    private PrimitiveTypes() {
    }

    /**
     * The value as the given type; null when the value is null.
     * @throws IllegalArgumentException when the text is not a value of that type
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T valueOf(Object value, Class<T> type) {
        return (T) convert(value, type);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object value, Class<?> type) {
        // A value that already has the requested type skips parsing, so a Boolean asked for as
        // Boolean comes back unchanged.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == String.class || type == CharSequence.class) {
            // The text types keep the untrimmed value.
            return value.toString();
        } else if (type == Boolean.class || type == boolean.class) {
            // The explicit check is needed because Boolean.valueOf returns false for any text
            // other than true, so yes would otherwise quietly become false.
            if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                throw new IllegalArgumentException("Not a boolean: " + text);
            }
            return Boolean.valueOf(text);
        } else if (type == Integer.class || type == int.class) {
            // A parse failure throws NumberFormatException, which is an IllegalArgumentException.
            return Integer.valueOf(text);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        } else if (type == Double.class || type == double.class) {
            return Double.valueOf(text);
        } else if (type == TimeDuration.class) {
            return TimeDuration.parse(text);
        } else if (type == TextSecret.class) {
            return TextSecret.of(value.toString());
        } else if (type.isEnum()) {
            // Enum names are matched in upper case, so low or Low finds the constant LOW.
            return Enum.valueOf((Class<Enum>) type, text.toUpperCase(Locale.ROOT));
        }
        throw new IllegalArgumentException("Cannot convert to " + type.getName());
    }

    public static boolean isNumeric(String text) {
        // Surrounding spaces and a sign are allowed, so " -42 " matches and 4.2 does not; digits
        // of any length match, so a match does not promise that the value fits in an int.
        return text != null && text.matches("\\s*[+-]?\\d+\\s*");
    }

    public static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
