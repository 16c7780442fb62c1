/*
 * Static, deterministic helpers for string, regex, boolean and numeric operations over Jackson
 * JSON values; the only shared state is one ObjectMapper, used just to build array nodes. String
 * helpers turn a null input into null, an empty array, zero or false rather than throwing, while
 * toBoolean and requireNumber throw IllegalArgumentException for nodes they cannot convert.
 * Numeric helpers take and return BigDecimal, but sqrt and power go through double, so their
 * results carry only double precision.
 */
package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements deterministic, side-effect free functions.
 */
public final class FunctionEval {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Upper limit on the elements split returns; any parts past it are dropped without an error.
     */
    private static final int MAX_SPLIT_PARTS = 1000;
    /**
     * regexLike rejects longer patterns as non-matching before compiling them.
     */
    private static final int MAX_REGEX_LENGTH = 2048;

    private FunctionEval() {
    }

    public static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static String upper(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String replace(String s, String a, String b) {
        if (s == null || a == null || b == null) {
            return null;
        }
        return s.replace(a, b);
    }

    /**
     * A null string or delimiter gives an empty array rather than null.
     */
    public static ArrayNode split(String s, String delim) {
        if (s == null || delim == null) {
            return MAPPER.createArrayNode();
        }
        // Java's regex split uses regex unless we quote
        String[] parts = delim.isEmpty() ? new String[] { s } : s.split(Pattern.quote(delim), -1);
        ArrayNode arr = MAPPER.createArrayNode();
        int cap = Math.min(parts.length, MAX_SPLIT_PARTS);
        for (int i = 0; i < cap; i++) {
            arr.add(parts[i]);
        }
        return arr;
    }

    /**
     * Counts UTF-16 chars, as String.length does, and treats null as length zero.
     */
    public static int size(String s) {
        return s == null ? 0 : s.length();
    }

    public static boolean regexLike(String input, String pattern) {
        if (input == null || pattern == null) {
            return false;
        }
        if (pattern.length() > MAX_REGEX_LENGTH) {
            return false;
        }
        // The pattern must match the entire input. Anchor an unanchored pattern
        // as the whole input; patterns already anchored with ^ and $ keep their
        // own semantics.
        String anchored = anchorPattern(pattern);
        try {
            // The pattern is compiled on every call; a syntax error is caught and reported as no
            // match instead of propagating.
            return Pattern.compile(anchored).matcher(input).matches();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Strips one pair of surrounding single quotes, then wraps the pattern unless it both starts
     * with ^ and ends with $; for example "a|b" becomes "^(?:a|b)$", so the alternation applies to
     * the whole input rather than only to its first branch.
     */
    private static String anchorPattern(String p) {
        String t = p;
        if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
            t = t.substring(1, t.length() - 1);
        }
        boolean starts = t.startsWith("^");
        boolean ends = t.endsWith("$");
        if (starts && ends) {
            return t;
        }
        return "^(?:" + t + ")$";
    }

    /**
     * Accepts booleans as they are, the strings "true" and "false" in any case, and numbers, where
     * any nonzero value is true (0.0 is false, -2 is true); null, JSON null, other strings and
     * other node types throw.
     */
    public static boolean toBoolean(JsonNode n) {
        if (n == null || n.isNull()) {
            throw new IllegalArgumentException("null");
        }
        if (n.isBoolean()) {
            return n.asBoolean();
        }
        if (n.isTextual()) {
            String s = n.asText();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
            throw new IllegalArgumentException("not a boolean string");
        }
        if (n.isNumber()) {
            // compareTo ignores scale, so 0.00 also counts as zero, which equals would not.
            return n.decimalValue().compareTo(java.math.BigDecimal.ZERO) != 0;
        }
        throw new IllegalArgumentException("unsupported type for boolean conversion");
    }

    public static java.math.BigDecimal requireNumber(JsonNode n) {
        if (n == null || !n.isNumber()) {
            throw new IllegalArgumentException("not a number");
        }
        return n.decimalValue();
    }

    public static java.math.BigDecimal abs(java.math.BigDecimal x) {
        return x.abs();
    }

    public static java.math.BigDecimal ceil(java.math.BigDecimal x) {
        // Scale 0 with CEILING rounds toward positive infinity: 2.1 gives 3 and -2.1 gives -2.
        return x.setScale(0, java.math.RoundingMode.CEILING);
    }

    public static java.math.BigDecimal floor(java.math.BigDecimal x) {
        return x.setScale(0, java.math.RoundingMode.FLOOR);
    }

    public static java.math.BigDecimal round(java.math.BigDecimal x) {
        // HALF_UP rounds ties away from zero: 2.5 gives 3 and -2.5 gives -3.
        return x.setScale(0, java.math.RoundingMode.HALF_UP);
    }

    public static java.math.BigDecimal sqrt(java.math.BigDecimal x) {
        if (x.compareTo(java.math.BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("sqrt negative");
        }
        // Going through double loses digits for very large or very precise inputs.
        double d = Math.sqrt(x.doubleValue());
        return java.math.BigDecimal.valueOf(d);
    }

    public static java.math.BigDecimal power(java.math.BigDecimal x, java.math.BigDecimal y) {
        // A NaN or infinite double result, such as power(-8, 0.5), makes BigDecimal.valueOf throw
        // NumberFormatException.
        double d = Math.pow(x.doubleValue(), y.doubleValue());
        return java.math.BigDecimal.valueOf(d);
    }

    public static JsonNode textNode(String s) {
        return s == null ? NullNode.getInstance() : TextNode.valueOf(s);
    }

    public static JsonNode boolNode(boolean v) {
        return BooleanNode.valueOf(v);
    }
}
