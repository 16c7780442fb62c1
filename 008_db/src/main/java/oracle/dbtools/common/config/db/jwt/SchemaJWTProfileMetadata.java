/*
 * Holds one row of a schema's JWT profile. absent tests jwkUrl alone, so a profile with a null JWK
 * URL counts as absent even when its other values are set.
 */
package oracle.dbtools.common.config.db.jwt;

import java.math.BigDecimal;

/**
 * The JWT profile that a schema defined, as its metadata holds it; every value null when it
 * defined none. Skew and age are in seconds.
 */
public record SchemaJWTProfileMetadata(String jwkUrl, String issuer, String audience, BigDecimal allowedSkew,
        BigDecimal allowedAge, String roleClaimName, String authorizationServerUrl) {

    /**
     * The shared instance that the loader returns when the schema has no profile row.
     */
    static final SchemaJWTProfileMetadata ABSENT = new SchemaJWTProfileMetadata(null, null, null, null, null, null, null);

    /**
     * Whether the schema has no JWT profile.
     */
    public boolean absent() {
        return jwkUrl == null;
    }
}
