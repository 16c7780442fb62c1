/*
 * Immutable holder of an OIDC client's settings; its class is what lets AuthProviderBuilder choose
 * the OIDC flow for an "oidc_" method. The social flow also builds one, with the method as idpName
 * and a null discovery URL, because it passes its token endpoint directly.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * The stored client of an OIDC identity provider ("oidc_" sign-in methods): its client id and
 * secret and the provider's discovery URL.
 */
public final class OIDCCredentials implements BAASSecretHandler {
    private final String idpName;
    private final String clientId;
    private final String clientSecret;
    private final String discoveryUrl;

    public OIDCCredentials(String idpName, String clientId, String clientSecret, String discoveryUrl) {
        this.idpName = idpName;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.discoveryUrl = discoveryUrl;
    }

    public String getIdpName() {
        return idpName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * May be null, as in the instance the social flow builds.
     */
    public String getDiscoveryUrl() {
        return discoveryUrl;
    }
}
