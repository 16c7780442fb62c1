package oracle.dbtools.oauth.jwt.profile.common;

import java.net.URL;
import java.util.List;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * How a schema's bearer JWTs are verified: where their keys are published, the issuer and audience
 * they must name, the clock skew and age allowed, the claim that holds roles, and the scopes and
 * roles that they may grant.
 */
public record JWTProfile(URL jwkURL, String issuer, String audience, TimeDuration allowedSkew, TimeDuration allowedAge,
        int jwksMaxSize, TimeDuration jwksConnectionTimeout, TimeDuration jwksReadTimeout, String roleClaimName,
        String authorizationServerURL, List<String> allowedScopes, List<String> allowedRoles, JWKURLTrustMode trustMode) {

    /**
     * Who vouches for the JWK URL, which decides how strictly it is checked before it is fetched.
     */
    public enum JWKURLTrustMode {
        /** listed exactly in the administrator's settings */
        ADMIN_CONTROLLED,
        /** on a host below a suffix that the administrator trusts */
        PRIVATE_SCHEMA,
        /** named by the schema alone: public HTTPS endpoints only */
        STRICT_SCHEMA
    }
}
