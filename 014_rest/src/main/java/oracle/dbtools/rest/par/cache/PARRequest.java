/*
 * Cache key identified by the token alone. The connection and decoder travel with the key but play
 * no part in equals or hashCode, so lookups of one token on different connections reach the same
 * entry.
 */
package oracle.dbtools.rest.par.cache;

import java.sql.Connection;
import java.util.Objects;

import oracle.dbtools.rest.par.state.PARStateDecoder;

/**
 * A lookup of a pre-authenticated request's state, with the connection and decoder to load it;
 * lookups of one token are the same key of the cache.
 */
final class PARRequest {
    final Connection conn;
    final PARStateDecoder decoder;
    final String parToken;

    PARRequest(Connection conn, PARStateDecoder decoder, String parToken) {
        this.conn = conn;
        this.decoder = decoder;
        this.parToken = parToken;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PARRequest && Objects.equals(parToken, ((PARRequest) obj).parToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(parToken);
    }
}
