/*
 * Maps a column type name to the Java class used to bind and read it. The name is upper-cased,
 * then tested against fixed groups in order, and the first group that matches decides the class.
 */
package oracle.dbtools.common.jdbc;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * The Java type that a database column type is bound and read as.
 */
public final class JDBCType {

    /**
     * Text for the character, JSON, vector and ROWID types; BigDecimal for numbers; Timestamp for
     * dates and timestamps; byte[] for RAW and BLOB; null for a type it does not know.
     */
    public static Class<?> javaType(String dataType) {
        // Upper-casing with the root locale keeps matching the same under any default locale; a
        // null type falls through every test and yields null.
        String type = dataType == null ? "" : dataType.toUpperCase(Locale.ROOT);
        // Order matters: NCHAR, VARCHAR2 and NCLOB are caught here by substring, and UROWID by
        // suffix, before the later groups are tried.
        if (type.contains("CHAR") || type.contains("CLOB") || type.equals("JSON") || type.startsWith("VECTOR")
                || type.endsWith("ROWID") || type.equals("LONG")) {
            return String.class;
        }
        if (type.equals("NUMBER") || type.equals("FLOAT") || type.equals("INTEGER") || type.equals("DECIMAL")
                || type.startsWith("BINARY_")) {
            return BigDecimal.class;
        }
        if (type.equals("DATE") || type.startsWith("TIMESTAMP")) {
            return Timestamp.class;
        }
        // This is a substring match, so LONG RAW maps to byte[] as well; a plain LONG was already
        // taken as text above.
        if (type.contains("RAW") || type.equals("BLOB")) {
            return byte[].class;
        }
        if (type.equals("BOOLEAN")) {
            return Boolean.class;
        }
        return null;
    }

    private JDBCType() {
    }
}
