/*
 * Result of routing a request against path templates: the template's identity and its parameter
 * values, raw or decoded.
 */
package oracle.dbtools.plugin.api.routes;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The path template that a request matched: its name, its pattern, and the values of its
 * parameters.
 */
public interface PathTemplateMatch {
    String name();

    String pattern();

    Map<String, String> parameters();

    /**
     * The values of the parameters, percent-decoded when decode is true ("+" stays "+").
     */
    default Map<String, String> parameters(boolean decode) {
        if (!decode) {
            return parameters();
        }
        Map<String, String> decoded = new LinkedHashMap<>();
        // The plus sign is escaped first because URLDecoder would turn it into a space; for
        // example, "a+b%20c" decodes to "a+b c". Null values stay null, and parameter order is
        // kept.
        parameters().forEach((name, value) -> decoded.put(name, value == null ? null
                : URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8)));
        return decoded;
    }
}
