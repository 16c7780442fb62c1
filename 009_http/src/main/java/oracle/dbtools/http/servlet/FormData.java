/*
 * Parses form-urlencoded text into an immutable multimap, decoding names and values as UTF-8 only
 * when asked to.
 */
package oracle.dbtools.http.servlet;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * Reads {@code application/x-www-form-urlencoded} text: {@code name=value} pairs joined by
 * {@code &}; a pair without {@code =} has an empty value.
 */
public final class FormData {
    /**
     * @param decode whether to decode the names and values from UTF-8 form encoding
     * @throws IllegalArgumentException when a name or value is not well encoded
     */
    public ImmutableMultiMap<String, String> parse(boolean decode, String text) {
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        // Splitting on "&" and skipping empty pieces means "a=1&&b" yields two pairs, and ""
        // yields an empty map.
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                // Only the first "=" splits, so "a=b=c" gives name "a" and value "b=c", and "flag"
                // gives value "".
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // Decoding turns "+" into a space and "%xx" sequences into UTF-8 characters. A
                // malformed "%" sequence throws `IllegalArgumentException`.
                parameters.add(decode ? URLDecoder.decode(name, StandardCharsets.UTF_8) : name,
                        decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return parameters.build();
    }
}
