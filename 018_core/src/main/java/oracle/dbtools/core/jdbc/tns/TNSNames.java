/*
 * Parses tnsnames.ora text into a case-insensitive map from alias to TNSEntry. read strips #
 * comments first. It then repeatedly takes the text up to the next equals sign as a
 * comma-separated alias list, and the balanced parenthesised block after it as the descriptor,
 * with its whitespace normalised.
 */
package oracle.dbtools.core.jdbc.tns;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The entries of a tnsnames.ora file: {@code alias[, alias] = (DESCRIPTION=...)}, with {@code #}
 * comments. Aliases match without regard to case.
 */
public final class TNSNames {
    private final Map<String, TNSEntry> entries;

    private TNSNames(Map<String, TNSEntry> entries) {
        this.entries = entries;
    }

    public static TNSNames read(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)#.*$", "");
        Map<String, TNSEntry> entries = new LinkedHashMap<>();
        int at = 0;
        // Each pass starts just after the previous descriptor, so equals signs inside a descriptor
        // are never taken as alias separators; trailing text with no equals sign is ignored.
        for (int equals = text.indexOf('=', at); equals >= 0; equals = text.indexOf('=', at)) {
            int start = text.indexOf('(', equals);
            int end = start;
            for (int depth = 0; start >= 0 && end < text.length(); end++) {
                char c = text.charAt(end);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (depth == 0 && c == ')') {
                    break;
                }
            }
            String aliases = text.substring(at, equals).trim();
            if (start < 0 || end >= text.length() || !text.substring(equals + 1, start).isBlank()) {
                throw new IOException("The tnsnames.ora entry " + aliases + " is not a balanced connect descriptor");
            }
            // Collapses whitespace and removes spaces beside parentheses and equals signs, so
            // (ADDRESS = (HOST = h)) becomes (ADDRESS=(HOST=h)).
            String descriptor = text.substring(start, end + 1).replaceAll("\\s+", " ").replaceAll(" ?([()=]) ?", "$1");
            for (String alias : aliases.split(",")) {
                // Keys are upper-cased with the root locale, so a repeated alias replaces the
                // earlier entry.
                entries.put(alias.trim().toUpperCase(Locale.ROOT), new TNSEntry(alias.trim(), descriptor, null));
            }
            at = end + 1;
        }
        return new TNSNames(entries);
    }

    /** The entry of the alias, or null. */
    public TNSEntry getTNSEntry(String alias) {
        return alias == null ? null : entries.get(alias.toUpperCase(Locale.ROOT));
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
