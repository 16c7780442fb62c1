package oracle.dbtools.cel;

/**
 * CEL string literals as written in rules.
 */
final class CelStringLiterals {

    private CelStringLiterals() {
    }

    /**
     * The value of a quoted literal: '...', "...", or the triple-quoted forms, with the backslash
     * escapes \n, \t, \r, \\ and \' or \" undone. Text without quotes is returned as it is.
     */
    static String decodeCelStringLiteral(String literal) {
        int q = literal.startsWith("'''") || literal.startsWith("\"\"\"") ? 3 : 1;
        if (literal.length() < 2 * q || !(literal.startsWith("'") || literal.startsWith("\""))
                || literal.charAt(literal.length() - 1) != literal.charAt(0)) {
            return literal;
        }
        String inner = literal.substring(q, literal.length() - q);
        StringBuilder out = new StringBuilder(inner.length());
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '\\' && i + 1 < inner.length()) {
                char n = inner.charAt(++i);
                out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
