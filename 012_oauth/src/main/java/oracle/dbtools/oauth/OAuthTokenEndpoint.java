/*
 * Groups the token endpoint's types and cannot be instantiated.
 */
package oracle.dbtools.oauth;

/**
 * The OAuth2 token endpoint, {@code /oauth2/token}.
 */
public final class OAuthTokenEndpoint {
    private OAuthTokenEndpoint() {
    }

    /**
     * The grant types of RFC 6749, by their {@code grant_type} values in upper case.
     */
    public enum GrantType {
        /**
         * Enum.valueOf of an upper-cased grant_type such as refresh_token finds REFRESH_TOKEN; any
         * other name throws IllegalArgumentException.
         */
        AUTHORIZATION_CODE,
        CLIENT_CREDENTIALS,
        PASSWORD,
        REFRESH_TOKEN
    }
}
