package oracle.dbtools.oauth.crypto.tokens;

import jakarta.inject.Inject;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.oauth.OAuthTokenDiagnostics;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates the access tokens that {@link OAuthTokenServlet} issues, the bearer tokens that
 * start with {@code ~}: valid while they last, for the principal they were issued to. Any other
 * token is left to another authenticator; a refresh token, or one that does not decode or has
 * expired, is invalid.
 */
@Provides
public class OAuthCryptoTokenAuthenticator extends AccessTokenAuthenticatorBase {
    private final CryptoMessages crypto;
    private final RoleBasedPrincipals principals;

    @Inject
    OAuthCryptoTokenAuthenticator(Challenges challenges, CryptoMessages crypto, RoleBasedPrincipals principals) {
        super(challenges);
        this.crypto = crypto;
        this.principals = principals;
    }

    @Override
    protected AuthenticationResult verify(String token) {
        String presented = OAuthTokenDiagnostics.withoutDiagnosticHandle(token);
        if (presented == null || !presented.startsWith("~")) {
            return AuthenticationResult.unknown();
        }
        CryptoMessage msg = crypto.decode(presented.substring(1));
        MultiAssociativeArray<String, String> map = msg == null ? null : msg.payload();
        if (map == null || !OAuthTokenServlet.BEARER_TOKEN.equals(map.get(OAuthTokenServlet.TYPE))
                || Long.parseLong(map.get(OAuthTokenServlet.CREATED)) + Long.parseLong(map.get(OAuthTokenServlet.DURATION))
                        < System.currentTimeMillis()) {
            return AuthenticationResult.invalid(invalidTokenChallenge());
        }
        return AuthenticationResult.valid(principals.fromString(map.get(OAuthTokenServlet.PRINCIPAL)));
    }
}
