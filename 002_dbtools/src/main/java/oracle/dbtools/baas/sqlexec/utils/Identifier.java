/*
 * Identifier text helpers: normalize upper-cases with the root locale and keeps null as null,
 * quote wraps a name in double quotes and doubles embedded quotes, and qualify joins a quoted
 * schema and name after rejecting a blank schema.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.Locale;

final class Identifier {

    static String normalize(String identifier) {
        return identifier == null ? null : identifier.toUpperCase(Locale.ROOT);
    }

    static String quote(String identifier) {
        // Example: a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    static String qualify(String schema, String identifier) {
        if (schema == null || schema.isBlank()) {
            throw new IllegalArgumentException("Missing schema for dictionary identifier");
        }
        return quote(schema) + "." + quote(identifier);
    }

    private Identifier() {
        // prevent instantiation
    }
}
