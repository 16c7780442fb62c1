/*
 * Collects the inputs of one sign-in through chained setters, and build picks the provider. The
 * method name, the runtime class of the credential and the protocol must all agree, and the first
 * matching branch wins. Every setter is optional: a value never set stays null and is passed on as
 * null. The caller must therefore set what its protocol reads, which is the code and redirect URI
 * for code flows, and the SAML response and session map for SAML.
 */
package oracle.dbtools.onprem;

import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Builds the provider of a sign-in method with the protocol of the sign-in at hand. OIDC
 * providers ("oidc_" methods with {@link OIDCCredentials}) and the social providers google,
 * facebook and github ({@link OAuthCredentials}) sign in by authorization code, SAML providers
 * ("saml_" methods with {@link SAMLCredentials}) by an assertion.
 */
public class AuthProviderBuilder {
    private final String method;
    private final BAASAuthProvider.Protocol protocol;
    private final Log log;
    private final BAASHttpClients httpClients;
    /**
     * Setters overwrite these fields, so one builder holds the inputs of one sign-in at a time.
     */
    private String authCode;
    private String samlResponse;
    private String redirectUri;
    private BAASSecretHandler credential;
    private Map<String, String> sessionMap;

    public AuthProviderBuilder(String method, BAASAuthProvider.Protocol protocol, Log log, BAASHttpClients httpClients) {
        this.method = method;
        this.protocol = protocol;
        this.log = log;
        this.httpClients = httpClients;
    }

    public AuthProviderBuilder setAuthCode(String authCode) {
        this.authCode = authCode;
        return this;
    }

    public AuthProviderBuilder setSAMLResponse(String samlResponse) {
        this.samlResponse = samlResponse;
        return this;
    }

    public AuthProviderBuilder setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public AuthProviderBuilder setCredential(BAASSecretHandler credential) {
        this.credential = credential;
        return this;
    }

    public AuthProviderBuilder setSessionMap(Map<String, String> sessionMap) {
        this.sessionMap = sessionMap;
        return this;
    }

    /**
     * Any other method, credential or protocol (a token exchange) gets 501.
     */
    public BAASAuthProvider build() throws AuthProtocolException {
        // An "oidc_" method with OIDC credentials but another protocol falls through. The checks
        // below need other prefixes or credential classes, so it ends in 501.
        if (method.startsWith("oidc_") && credential instanceof OIDCCredentials oidc) {
            if (protocol == BAASAuthProvider.Protocol.AUTH_CODE_FLOW) {
                return new OIDCAuthProvider(oidc, new OIDCAuthProvider.AuthCodeFlow(authCode, redirectUri, sessionMap, log, httpClients));
            }
        }
        if (method.startsWith("saml_") && credential instanceof SAMLCredentials saml
                && protocol == BAASAuthProvider.Protocol.SAML_ASSERTION) {
            return new SAMLAuthProvider(saml, new SAMLAuthProvider.PostBinding(method, samlResponse, sessionMap, log));
        }
        // Matches the exact method name, for example "google". A name such as "google_x" is not
        // supported and gets 501.
        if (OAuthAuthProvider.supports(method) && credential instanceof OAuthCredentials oauth
                && protocol == BAASAuthProvider.Protocol.AUTH_CODE_FLOW) {
            return new OAuthAuthProvider(oauth, new OAuthAuthProvider.AuthCodeFlow(method, authCode, redirectUri, log, httpClients));
        }
        // Also reached when the credential is null or of the wrong class for the method, for
        // example method "saml_corp" with OIDCCredentials.
        throw new AuthProtocolException(501, "Sign-in method not supported", protocol,
                OnPremAuthMessages.Reason.UNSUPPORTED_METHOD);
    }
}
