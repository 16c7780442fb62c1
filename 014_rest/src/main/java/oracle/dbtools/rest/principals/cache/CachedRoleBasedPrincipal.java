/*
 * Wraps a principal with an absolute expiry time fixed at construction. isValid compares that time
 * with the clock on every call. The builder only gathers the two inputs.
 */
package oracle.dbtools.rest.principals.cache;

import java.math.BigDecimal;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * A bearer token's principal as the cache holds it, with the number of seconds, counted from when
 * it was loaded, that the token lasts; without them it never expires.
 */
final class CachedRoleBasedPrincipal {
    private final RoleBasedPrincipal principal;
    private final Long expiresAt;

    private CachedRoleBasedPrincipal(Builder builder) {
        this.principal = builder.principal;
        // Seconds become milliseconds by moving the decimal point three places. 3600 becomes
        // 3600000 added to now, 1.5 becomes 1500, and longValue drops any smaller fraction.
        this.expiresAt = builder.expiration == null ? null
                : System.currentTimeMillis() + builder.expiration.movePointRight(3).longValue();
    }

    static Builder builder() {
        return new Builder();
    }

    RoleBasedPrincipal getPrincipal() {
        return principal;
    }

    boolean hasExpiration() {
        return expiresAt != null;
    }

    /**
     * Whether the token has not expired yet.
     */
    boolean isValid() {
        // Valid strictly before the expiry millisecond, and invalid from that millisecond on.
        return expiresAt == null || System.currentTimeMillis() < expiresAt;
    }

    static final class Builder {
        private RoleBasedPrincipal principal;
        private BigDecimal expiration;

        Builder principal(RoleBasedPrincipal principal) {
            this.principal = principal;
            return this;
        }

        Builder expiration(BigDecimal seconds) {
            this.expiration = seconds;
            return this;
        }

        CachedRoleBasedPrincipal build() {
            return new CachedRoleBasedPrincipal(this);
        }
    }
}
