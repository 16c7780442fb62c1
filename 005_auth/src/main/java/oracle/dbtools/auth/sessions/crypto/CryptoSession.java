/*
 * Holds a session's anti-forgery token and principal exactly as given, with no checks. Only code
 * in this package can make one, because the class and its constructor are package-private.
 */
package oracle.dbtools.auth.sessions.crypto;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.sessions.Session;

final class CryptoSession implements Session {
    private final String csrfToken;
    private final RoleBasedPrincipal principal;

    CryptoSession(String csrfToken, RoleBasedPrincipal principal) {
        this.csrfToken = csrfToken;
        this.principal = principal;
    }

    @Override
    public String csrfToken() {
        return csrfToken;
    }

    @Override
    public RoleBasedPrincipal principal() {
        return principal;
    }
}
