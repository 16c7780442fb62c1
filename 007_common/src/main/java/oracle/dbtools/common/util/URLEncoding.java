/*
 * Encodes text for a form body or a query parameter.
 */
package oracle.dbtools.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Form (application/x-www-form-urlencoded) encoding of text as UTF-8.
 */
public final class URLEncoding {
    private URLEncoding() {
    }

    public static String encode(String text) {
        // Spaces become +, so a b/c gives a+b%2Fc.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
