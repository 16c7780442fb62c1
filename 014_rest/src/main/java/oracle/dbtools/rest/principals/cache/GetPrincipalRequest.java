/*
 * Cache key identified by the token alone. conn and principals travel with the key but take no
 * part in equality, so equal tokens match whatever connection they came with, and a null token is
 * a valid key too.
 */
package oracle.dbtools.rest.principals.cache;

import java.sql.Connection;
import java.util.Objects;

import oracle.dbtools.auth.RoleBasedPrincipals;

/**
 * A lookup of a bearer token's principal, with the connection to look it up on; lookups of one
 * token are the same key of the cache.
 */
final class GetPrincipalRequest {
    final Connection conn;
    final RoleBasedPrincipals principals;
    final String bearerToken;

    GetPrincipalRequest(Connection conn, RoleBasedPrincipals principals, String bearerToken) {
        this.conn = conn;
        this.principals = principals;
        this.bearerToken = bearerToken;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GetPrincipalRequest && Objects.equals(bearerToken, ((GetPrincipalRequest) obj).bearerToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(bearerToken);
    }
}
