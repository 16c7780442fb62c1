/*
 * Signs users in at three fixed social providers by reusing the OIDC code exchange with explicit
 * endpoints instead of discovery. AuthCodeFlow.getUserDetails redeems the code once, fetches the
 * profile and caches both. It then maps the provider's name fields onto given_name and
 * family_name. It hands these, with the required email, to the shared OIDC user builder. getToken
 * answers only after that first successful getUserDetails.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * OAuth 2.0 sign-in through the social providers google, facebook and github, which publish no
 * discovery document: their token and user endpoints are fixed.
 */
public class OAuthAuthProvider extends BAASAuthProvider {

    /**
     * A provider's token and user endpoints and the names in its profile; GitHub gives one full
     * name, which is split at its first space.
     */
    private record Endpoints(String token, String user, String firstName, String lastName) {
    }

    /**
     * Keyed by the exact sign-in method name, and both supports and getUserDetails look up here.
     * Adding a provider means one entry with its endpoints and name fields. A null lastName marks
     * a provider whose first-name field holds the full name.
     */
    private static final Map<String, Endpoints> PROVIDERS = Map.of(
            "google", new Endpoints("https://oauth2.googleapis.com/token",
                    "https://openidconnect.googleapis.com/v1/userinfo", "given_name", "family_name"),
            "facebook", new Endpoints("https://graph.facebook.com/oauth/access_token",
                    "https://graph.facebook.com/me?fields=id,email,first_name,last_name", "first_name", "last_name"),
            "github", new Endpoints("https://github.com/login/oauth/access_token",
                    "https://api.github.com/user", "name", null));

    /**
     * Redeems the authorization code at the provider's token endpoint with the client id and
     * secret, then reads the user's profile from its user endpoint with the access token.
     */
    static class AuthCodeFlow implements AuthProtocol {
        private final String method;
        /**
         * Built with a null session map and used only for its token exchange and user-info calls,
         * at the endpoints passed in here.
         */
        private final OIDCAuthProvider.AuthCodeFlow exchange;
        /**
         * Kept after the first exchange, because the code is single-use.
         */
        private String accessToken;
        /**
         * Set together with accessToken, and only after both calls succeed. A failure leaves both
         * null, and a later call would exchange the code again.
         */
        private JsonObject profile;

        AuthCodeFlow(String method, String authCode, String redirectUri, Log log, BAASHttpClients httpClients) {
            this.method = method;
            this.exchange = new OIDCAuthProvider.AuthCodeFlow(authCode, redirectUri, null, log, httpClients);
        }

        @Override
        public String getToken() {
            // Before a successful getUserDetails there is no token. Asking for one is a call-order
            // error, reported as 503.
            if (accessToken == null) {
                throw new AuthProtocolException(503, "Invalid control flow", Protocol.AUTH_CODE_FLOW,
                        OnPremAuthMessages.Reason.INVALID_CONTROL_FLOW);
            }
            return accessToken;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            // AuthProviderBuilder pairs this flow only with OAuthCredentials. Other credentials
            // would throw ClassCastException here.
            OAuthCredentials credentials = (OAuthCredentials) secrets;
            // Never null when the flow came from AuthProviderBuilder, which checked
            // supports(method) first.
            Endpoints endpoints = PROVIDERS.get(method);
            if (profile == null) {
                // GitHub refuses a code with 200 and an error instead of a token.
                String token = OIDCAuthProvider.getNonBlankStringClaim(exchange.exchangeAuthCode(
                        new OIDCCredentials(method, credentials.getClientId(), credentials.getClientSecret(), null),
                        endpoints.token()), "access_token");
                // A missing or blank access_token is refused with 400 before the user endpoint is
                // called.
                if (token == null) {
                    throw new AuthProtocolException(400, "Invalid exchange request", Protocol.AUTH_CODE_FLOW,
                            OnPremAuthMessages.Reason.INVALID_PROVIDER_RESPONSE);
                }
                // accessToken is set only after the profile read, so a failed read leaves getToken
                // refusing.
                profile = exchange.getUserInfo(endpoints.user(), token);
                accessToken = token;
            }
            JsonObjectBuilder names = Json.createObjectBuilder();
            String first = OIDCAuthProvider.getNonBlankStringClaim(profile, endpoints.firstName());
            String last = endpoints.lastName() == null ? null
                    : OIDCAuthProvider.getNonBlankStringClaim(profile, endpoints.lastName());
            // Runs only for providers without a lastName field. The full name is split at its
            // first run of whitespace: "Ada  King Lovelace" gives "Ada" and "King Lovelace", and
            // "Ada" alone gives no last name.
            if (first != null && endpoints.lastName() == null) {
                String[] fullName = first.trim().split("\\s+", 2);
                first = fullName[0];
                last = fullName.length > 1 ? fullName[1] : null;
            }
            // Absent or blank names are left out of the object instead of being set empty.
            if (first != null) {
                names.add("given_name", first);
            }
            if (last != null) {
                names.add("family_name", last);
            }
            // The email comes from the raw provider profile, not from the names object, and the
            // protocol is passed along with it.
            return OIDCAuthProvider.generateUserObject(method, names.build(),
                    OIDCAuthProvider.requireEmail(profile, Protocol.AUTH_CODE_FLOW));
        }
    }

    OAuthAuthProvider(OAuthCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * Exact, case-sensitive match on the provider keys.
     */
    static boolean supports(String method) {
        return PROVIDERS.containsKey(method);
    }
}
