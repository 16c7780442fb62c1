/*
 * Immutable holder of a social provider's client id and secret. AuthProviderBuilder chooses the
 * social flow only for a credential of this class. The flow repackages both values into
 * OIDCCredentials for the token exchange.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * The stored client of a social OAuth provider (google, facebook, github): its client id and
 * secret.
 */
public final class OAuthCredentials implements BAASSecretHandler {
    private final String clientId;
    private final String clientSecret;

    public OAuthCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
