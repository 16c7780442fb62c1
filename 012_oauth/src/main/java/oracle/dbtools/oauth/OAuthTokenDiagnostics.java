/*
 * Splits a presented bearer token at its first #, giving the token to check and the handle that
 * may be logged.
 */
package oracle.dbtools.oauth;

/**
 * A client may append a diagnostic handle to a bearer token, after a {@code #}, to find the
 * token's requests in the log: {@code <token>#<handle>}. The handle is no part of the token.
 */
public final class OAuthTokenDiagnostics {
    private OAuthTokenDiagnostics() {
    }

    /**
     * The token without its handle; null when no token is left.
     */
    public static String withoutDiagnosticHandle(String token) {
        if (token == null) {
            return null;
        }
        int hash = token.indexOf('#');
        // Cuts at the first # and then trims: " abc#x" gives abc, and "#x" gives null.
        String result = (hash < 0 ? token : token.substring(0, hash)).trim();
        return result.isEmpty() ? null : result;
    }

    /**
     * The handle of the token as presented, the one part of it that may be logged; null when it
     * has none.
     */
    public static String presentedDiagnosticSuffix(String token) {
        int hash = token == null ? -1 : token.indexOf('#');
        // Everything after the first # counts, trimmed, so "abc#x#y" gives x#y; "abc#", or a token
        // with no #, gives null.
        String suffix = hash < 0 ? "" : token.substring(hash + 1).trim();
        return suffix.isEmpty() ? null : suffix;
    }
}
