/*
 * Builds an application/x-www-form-urlencoded body or query from name and value pairs.
 */
package oracle.dbtools.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Writes form-encoded text.
 */
public final class Forms {
    private Forms() {
    }

    /**
     * The pairs as {@code name=value&...}, each encoded in UTF-8.
     */
    public static String encode(Iterator<Pair<String, String>> pairs) {
        StringBuilder text = new StringBuilder();
        while (pairs.hasNext()) {
            Pair<String, String> pair = pairs.next();
            // The ampersand goes before every pair but the first, and an empty iterator gives an
            // empty string; for example, (a b, x&y) gives a+b=x%26y.
            text.append(text.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.first(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(pair.second(), StandardCharsets.UTF_8));
        }
        return text.toString();
    }
}
