/*
 * Decodes UTF-8 bytes into strings, and escapes text for placing in HTML or XML markup.
 */
package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Text from bytes.
 */
public final class Text {
    private Text() {
    }

    /**
     * The UTF-8 text of the bytes.
     */
    public static String toString(byte[] bytes) {
        // Malformed bytes become replacement characters instead of causing an exception.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The value with the characters that markup gives a meaning to (&amp; &lt; &gt; " ') written as
     * character references; null stays null.
     */
    public static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The builder is sized for text with nothing to escape, and it grows as references are
        // added.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                // For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;, and every other
                // character passes through unchanged.
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
