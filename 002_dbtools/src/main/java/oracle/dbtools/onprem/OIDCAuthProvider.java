/*
 * Authenticates a user against an OpenID Connect identity provider, either by validating a JWT
 * handed in directly (TokenExchange) or by redeeming an authorization code for an ID token
 * (AuthCodeFlow). Both paths first fetch the provider's discovery document for the issuer, the
 * jwks_uri and other endpoints. They then download the JSON Web Key Set, check the token's claims
 * and verify its RSA signature with the key whose kid matches the token header. A verified payload
 * becomes a user object holding names, email, a generated password and the configured IdP name.
 * Provider failures surface as AuthProtocolException: a non-success HTTP reply keeps the
 * provider's status, a transport or parse error becomes 502, and a rejected token becomes 403.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * OIDC Authentication Protocol 
 * Supports Authorization Code Flow and Token Exchange
 */
public class OIDCAuthProvider extends BAASAuthProvider {

    /**
     * Validates a caller-supplied JWT. AuthCodeFlow also builds one of these as its verifier,
     * through the private constructor, so that its errors carry the AUTH_CODE_FLOW tag.
     */
    static class TokenExchange implements AuthProtocol {
        private final String token;
        private final Protocol protocol;
        private final Log log;
        private final BAASHttpClients httpClients;

        /**
         * The package-visible constructors fix the protocol tag to TOKEN_EXCHANGE; this one uses
         * the default HTTP clients.
         */
        TokenExchange(String token, Log log) {
            this(token, Protocol.TOKEN_EXCHANGE, log, BAASHttpClients.defaults());
        }

        TokenExchange(String token, Log log, BAASHttpClients httpClients) {
            this(token, Protocol.TOKEN_EXCHANGE, log, httpClients);
        }

        private TokenExchange(String token, Protocol protocol, Log log) {
            this(token, protocol, log, BAASHttpClients.defaults());
        }

        private TokenExchange(String token, Protocol protocol, Log log, BAASHttpClients httpClients) {
            this.token = token;
            this.protocol = protocol;
            this.log = log;
            this.httpClients = httpClients;
        }

        /**
         * Returns the token exactly as supplied, whether or not getUserDetails has validated it
         * yet.
         */
        @Override
        public String getToken() {
            return token;
        }

        /**
         * Steps run in order: discovery, then the required issuer and jwks_uri (a blank value
         * throws 502 before any key fetch), then the key set, then verification with a null nonce,
         * so nonce is never checked on this path. AuthProtocolExceptions pass through unchanged.
         * Any other exception inside the try, such as a token that fails base64 or JSON parsing or
         * lacks an exp claim, becomes 403 Invalid token.
         */
        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            OIDCCredentials credentials = (OIDCCredentials) secrets;
            JsonObject oidDiscover = getOpenIdConfiguration(credentials.getDiscoveryUrl(), protocol, httpClients);
            String issuer = getRequiredMetadata(oidDiscover, "issuer", protocol);
            String jwksURI = getRequiredMetadata(oidDiscover, "jwks_uri", protocol);
            try {
                JsonObject jwks = getJWK(jwksURI);
                if(verifyToken(token, jwks, credentials, issuer, null)){
                    JsonObject idTokenPayload = getTokenPayload(token);
                    // The email must be a non-blank string claim of the verified token, otherwise
                    // requireEmail throws 404.
                    return generateUserObject(credentials.getIdpName(), idTokenPayload, requireEmail(idTokenPayload, protocol)); //Email JWT validated.
                }
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                throw new AuthProtocolException(403, "Invalid token", protocol,
                        OnPremAuthMessages.Reason.INVALID_TOKEN);
            }
            // Reached when verifyToken returns false: a claim mismatch, no key with a matching
            // kid, or a signature that does not verify.
            throw new AuthProtocolException(403, "Invalid token", protocol,
                    OnPremAuthMessages.Reason.INVALID_TOKEN);
        }

        /**
         * Only status 200 is accepted. Any other status has its body discarded, is logged and is
         * thrown with the provider's own status. Connection or JSON parse errors are logged and
         * become 502.
         */
        private JsonObject getJWK(String jwksURI) throws AuthProtocolException {
            try {
                HttpClient client = httpClients.httpClient();

                HttpRequest request = httpClients.newRequestBuilder(URI.create(jwksURI)).GET().build();

                HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                
                int statusCode = response.statusCode();
                if (statusCode != 200) {
                    OnPremAuthMessages.discardResponseBody(response.body());
                    log.warning(OnPremAuthMessages.authFailure(
                            "oidc", protocol, statusCode, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR));
                    throw new AuthProtocolException(statusCode, "Signing keys unavailable", protocol,
                            OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
                }

                try (InputStream responseStream = response.body()) {
                    return Json.createReader(responseStream).readObject();
                }
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                log.warning(OnPremAuthMessages.authFailure(
                        "oidc", protocol, 502, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(502, "Signing keys unavailable", protocol,
                        OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
            }
        }

        /**
         * Rebuilds an RSA public key from the JWK's base64url modulus n and exponent e. Signum 1
         * reads them as unsigned big-endian numbers, so a leading high bit cannot make them
         * negative. A key lacking n, e or kty, or a signature segment that is not valid base64url,
         * throws before the try. Errors inside the try are logged and return false.
         */
        private boolean verifySignature(String[] jwtParts, JsonObject keyObject) throws AuthProtocolException {
            String kid = keyObject.getString("kid", null);
            String n = keyObject.getString("n");
            String e = keyObject.getString("e");
            String kty =  keyObject.getString("kty");
            
            byte[] sign = Base64.getUrlDecoder().decode(jwtParts[2]);

            try{
                byte[] modulusBytes = Base64.getUrlDecoder().decode(n);
                byte[] exponentBytes = Base64.getUrlDecoder().decode(e);
                
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(
                    new BigInteger(1, modulusBytes),
                    new BigInteger(1, exponentBytes)
                );
                
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(publicKey);
                
                // The signed input is the first two segments exactly as they appear in the token,
                // joined by a dot, not the decoded JSON.
                String headerAndPayload = jwtParts[0] + "." + jwtParts[1];
                signature.update(headerAndPayload.getBytes());
                
                return signature.verify(sign);
            } catch(Exception ex) {
                log.warning(OnPremAuthMessages.authFailure(
                        "oidc", protocol, 403,
                        OnPremAuthMessages.Reason.SIGNATURE_VALIDATION_FAILED));
                return false;
            }
        }

        /**
         * Segments 0 and 1 are decoded as base64url JSON. The conditions short-circuit in order:
         * alg must be RS256, iss must equal the discovery issuer, the audience must pass
         * authorizedPartyMatches, the current time must be before exp, and it must be at or after
         * iat. For example, with iat 1000 and exp 1600, now 1599 passes and now 1600 fails. A
         * missing iss, exp or iat throws instead of returning false.
         */
        private boolean verifyToken(String idToken, JsonObject jwks, OIDCCredentials credentials, String issuer,
                String expectedNonce) throws AuthProtocolException {
            // Verify the token signature and claims
            String[] jwtParts = idToken.split("\\.");
            JsonObject jwtHeader = Json.createReader(base64Decode(jwtParts[0])).readObject();
            JsonObject jwtPayload = Json.createReader(base64Decode(jwtParts[1])).readObject();
            long nowSeconds = Instant.now().getEpochSecond();

            // The nonce rule: null skips the check, a blank expected nonce always fails, and any
            // other value must equal the token's nonce claim.
            if ("RS256".equals(jwtHeader.getString("alg", ""))
                    && jwtPayload.getString("iss").equals(issuer)
                    && authorizedPartyMatches(jwtPayload, credentials.getClientId())
                    && nowSeconds < jwtPayload.getJsonNumber("exp").longValue()
                    && nowSeconds >= jwtPayload.getJsonNumber("iat").longValue()
                    && (expectedNonce == null || (!expectedNonce.isBlank() && expectedNonce.equals(jwtPayload.getString("nonce", null))))
                   ) {
                // A header without kid becomes "", and a JWK without kid yields null, which never
                // equals anything. The first key with an equal kid alone decides the result, and
                // later keys with the same kid are ignored.
                String keyId = jwtHeader.getString("kid", "");
                JsonArray keysArray = jwks.getJsonArray("keys");
                for (JsonObject keyObject : keysArray.getValuesAs(JsonObject.class)) {
                    String kid = keyObject.getString("kid", null);
                    if (keyId.equals(kid) ) {
                        return verifySignature(jwtParts, keyObject);
                    }
                }
            }
            return false;
        }

        /**
         * The aud claim must contain the client id. Without azp, the token is accepted only if aud
         * is a string or an array of at most one entry, so aud ["client","other"] with no azp
         * fails. When azp is present, it must be a string equal to the client id, whatever the
         * audience size.
         */
        private boolean authorizedPartyMatches(JsonObject jwtPayload, String clientId) {
            JsonValue audience = jwtPayload.get("aud");
            if (!audienceMatches(audience, clientId)) {
                return false;
            }

            if (!jwtPayload.containsKey("azp")) {
                return !(audience instanceof JsonArray audienceArray) || audienceArray.size() <= 1;
            }

            JsonValue authorizedParty = jwtPayload.get("azp");
            return authorizedParty instanceof JsonString authorizedPartyString
                    && clientId.equals(authorizedPartyString.getString());
        }

        /**
         * A string aud must equal the client id. For an array, at least one string element must
         * equal it, and non-string elements are skipped. A missing aud (null) or any other JSON
         * type gives false.
         */
        private boolean audienceMatches(JsonValue audience, String clientId) {
            if (audience instanceof JsonString audienceString) {
                return clientId.equals(audienceString.getString());
            }
            if (audience instanceof JsonArray audienceArray) {
                return audienceArray.stream()
                        .filter(JsonString.class::isInstance)
                        .map(JsonString.class::cast)
                        .anyMatch(value -> clientId.equals(value.getString()));
            }
            return false;
        }

    }

    /**
     * Redeems an authorization code at the provider's token endpoint. The session map supplies the
     * expected nonce. idToken and email start null and are filled by the first successful
     * getUserDetails, after which later calls reuse them without contacting the provider.
     */
    static class AuthCodeFlow implements AuthProtocol {

        private final String authCode;
        private final String redirectUri;
        private final Map<String, String> sessionMap;
        private String idToken = null;
        private String email = null;
        private final Protocol protocol;
        private final Log log;
        private final BAASHttpClients httpClients;

        AuthCodeFlow(String authCode, String redirectUri, Map<String, String> sessionMap, Log log) {
            this(authCode, redirectUri, sessionMap, log, BAASHttpClients.defaults());
        }

        AuthCodeFlow(String authCode, String redirectUri, Map<String, String> sessionMap, Log log,
                BAASHttpClients httpClients) {
            this.authCode = authCode;
            this.redirectUri = redirectUri;
            this.sessionMap = sessionMap;
            this.protocol = Protocol.AUTH_CODE_FLOW;
            this.log = log;
            this.httpClients = httpClients;
        }

        /**
         * Throws 503 until getUserDetails has cached a verified ID token.
         */
        @Override
        public String getToken() {
            if (idToken == null) {
                throw new AuthProtocolException(503, "Invalid control flow", protocol,
                        OnPremAuthMessages.Reason.INVALID_CONTROL_FLOW);
            }
            return idToken;
        }

        /**
         * The first call runs discovery (issuer, token_endpoint and jwks_uri are all required),
         * exchanges the code, verifies the id_token against the session nonce and caches the token
         * and email. Later calls skip all network work and rebuild the user object from the cached
         * token. Each call still gets a freshly generated password.
         */
        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            OIDCCredentials credentials = (OIDCCredentials) secrets;

            if (idToken == null) {
                JsonObject oidDiscover = getOpenIdConfiguration(credentials.getDiscoveryUrl(), protocol, httpClients);
                String issuer = getRequiredMetadata(oidDiscover, "issuer", protocol);
                String tokenEndpoint = getRequiredMetadata(oidDiscover, "token_endpoint", protocol);
                String jwksURI = getRequiredMetadata(oidDiscover, "jwks_uri", protocol);

                JsonObject tokenResponse = exchangeAuthCode(credentials, tokenEndpoint);
                // getString without a default throws a runtime exception when id_token is absent
                // or not a string. That exception is not an AuthProtocolException and is not
                // converted here.
                String token = tokenResponse.getString("id_token");
                TokenExchange verifier = new TokenExchange(token, protocol, log, httpClients);
                JsonObject jwks = verifier.getJWK(jwksURI);
                // A missing session map or a missing nonce entry yields "", which verifyToken
                // always rejects, so a nonce must already be in the session for any login to
                // succeed.
                if (!verifier.verifyToken(token, jwks, credentials, issuer,
                        sessionMap == null ? "" : sessionMap.getOrDefault("nonce", ""))) {
                    throw new AuthProtocolException(403, "Invalid token", protocol,
                            OnPremAuthMessages.Reason.INVALID_TOKEN);
                }
                // Set only after verification succeeds. If resolveEmail then throws, idToken stays
                // cached while email stays null.
                idToken = token;
                JsonObject idTokenPayload = getTokenPayload(idToken);
                email = resolveEmail(idTokenPayload, tokenResponse, oidDiscover);
            }
            JsonObject idTokenPayload = getTokenPayload(idToken);
            return generateUserObject(credentials.getIdpName(), idTokenPayload,
                    email == null ? requireEmail(idTokenPayload, protocol) : email);
        }

        /**
         * Prefers the ID token's email claim. Only when that is missing does it require
         * userinfo_endpoint and a non-blank access_token (502 if absent) and call userinfo. The
         * userinfo sub must equal the token's non-blank sub, otherwise 403, and then userinfo must
         * hold an email, otherwise 404.
         */
        private String resolveEmail(JsonObject idTokenPayload, JsonObject tokenResponse, JsonObject oidDiscover)
                throws AuthProtocolException {
            String idTokenEmail = getNonBlankStringClaim(idTokenPayload, "email");
            if (idTokenEmail != null) {
                return idTokenEmail;
            }

            String userInfoEndpoint = getRequiredMetadata(oidDiscover, "userinfo_endpoint", protocol);
            String accessToken = getNonBlankStringClaim(tokenResponse, "access_token");
            if (accessToken == null) {
                throw new AuthProtocolException(502, "Identity provider unavailable", protocol,
                        OnPremAuthMessages.Reason.INVALID_PROVIDER_RESPONSE);
            }

            JsonObject userInfo = getUserInfo(userInfoEndpoint, accessToken);
            String idTokenSubject = getNonBlankStringClaim(idTokenPayload, "sub");
            String userInfoSubject = getNonBlankStringClaim(userInfo, "sub");
            if (idTokenSubject == null || !idTokenSubject.equals(userInfoSubject)) {
                throw new AuthProtocolException(403, "Invalid token", protocol,
                        OnPremAuthMessages.Reason.INVALID_TOKEN);
            }

            return requireEmail(userInfo, protocol);
        }

        /**
         * Sends a GET with the access token as a Bearer credential. Errors are mapped as in
         * getJWK: a non-200 status keeps the provider's status, and other failures become 502.
         */
        JsonObject getUserInfo(String userInfoEndpoint, String accessToken) throws AuthProtocolException {
            try {
                HttpRequest request = httpClients.newRequestBuilder(URI.create(userInfoEndpoint))
                        .GET()
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + accessToken)
                        .build();

                HttpResponse<InputStream> response = httpClients.httpClient().send(
                        request,
                        HttpResponse.BodyHandlers.ofInputStream());

                if (response.statusCode() != 200) {
                    OnPremAuthMessages.discardResponseBody(response.body());
                    log.warning(OnPremAuthMessages.authFailure(
                            "oidc", protocol, response.statusCode(),
                            OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR));
                    throw new AuthProtocolException(response.statusCode(), "Identity provider unavailable", protocol,
                            OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
                }

                try (InputStream stream = response.body(); JsonReader reader = Json.createReader(stream)) {
                    return reader.readObject();
                }
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                log.warning(OnPremAuthMessages.authFailure(
                        "oidc", protocol, 502, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(502, "Identity provider unavailable", protocol,
                        OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
            }
        }

        /**
         * Client id and secret travel in the form body, not in an Authorization header. Request
         * building happens outside the try, so a malformed endpoint URI throws
         * IllegalArgumentException straight to the caller. A non-200 reply throws Invalid exchange
         * request with the provider's status.
         */
        JsonObject exchangeAuthCode(OIDCCredentials secrets, String tokenEndpoint) throws AuthProtocolException {
            HttpClient httpClient = httpClients.httpClient();
                   
            String requestBody = formEncode(
                "client_id", secrets.getClientId(),
                "client_secret", secrets.getClientSecret(),
                "redirect_uri", redirectUri,
                "code", authCode,
                "grant_type", "authorization_code"
            );
            
            HttpRequest request = httpClients.newRequestBuilder(URI.create(tokenEndpoint))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .build();

            try {
                HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

                int statusCode = response.statusCode();
                if (statusCode != 200) {
                    OnPremAuthMessages.discardResponseBody(response.body());
                    log.warning(OnPremAuthMessages.authFailure(
                            "oidc", protocol, statusCode, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR));
                    throw new AuthProtocolException(statusCode, "Invalid exchange request", protocol,
                            OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
                }
                try (InputStream responseStream = response.body()) {
                    return Json.createReader(responseStream).readObject();
                }
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                log.warning(OnPremAuthMessages.authFailure(
                        "oidc", protocol, 502, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(502, "Identity provider unavailable", protocol,
                        OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
            }
        }

        /**
         * Takes alternating name and value arguments. Each is URL-encoded as UTF-8, which turns
         * spaces into "+", and pairs are joined with "&". For example, ("a","x y","b","1") gives
         * "a=x+y&b=1". An odd argument count throws ArrayIndexOutOfBoundsException, and a null
         * value makes URLEncoder throw.
         */
        private static String formEncode(String... parameters) {
            StringBuilder encoded = new StringBuilder();
            for (int i = 0; i < parameters.length; i += 2) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(parameters[i], StandardCharsets.UTF_8));
                encoded.append('=');
                encoded.append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
            }
            return encoded.toString();
        }
    }

    /**
     * Hands the credentials and the chosen protocol to BAASAuthProvider.
     */
    OIDCAuthProvider(OIDCCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * Unlike the key, token and userinfo fetches, this one accepts any 2xx status and logs
     * nothing. A non-2xx status keeps the provider's status, and transport or parse errors become
     * 502.
     */
    private static JsonObject getOpenIdConfiguration(String discoveryUrl, Protocol protocol,
            BAASHttpClients httpClients) throws AuthProtocolException {
        HttpClient httpClient = httpClients.httpClient();

        HttpRequest request = httpClients.newRequestBuilder(URI.create(discoveryUrl)).GET().build();

        try {
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            if (statusCode < 200 || statusCode >= 300) {
                OnPremAuthMessages.discardResponseBody(response.body());
                throw new AuthProtocolException(statusCode, "OpenID configuration unavailable", protocol,
                        OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
            }

            try (InputStream responseStream = response.body();
                    JsonReader reader = Json.createReader(responseStream);) {
                return reader.readObject();
            }
        } catch (AuthProtocolException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthProtocolException(502, "OpenID configuration unavailable", protocol,
                    OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
        }
    }

    /**
     * Fetches the discovery document and returns its non-blank authorization_endpoint, tagging any
     * error as AUTH_CODE_FLOW.
     */
    public static String getAuthorizationEndpoint(String discoveryUrl, BAASHttpClients httpClients)
            throws AuthProtocolException {
        JsonObject openIdConfiguration = getOpenIdConfiguration(discoveryUrl, Protocol.AUTH_CODE_FLOW, httpClients);
        return getRequiredMetadata(openIdConfiguration, "authorization_endpoint", Protocol.AUTH_CODE_FLOW);
    }

    /**
     * getString with a default returns "" when the field is absent or not a string. Blank values,
     * including whitespace-only ones, throw 502 with reason PROVIDER_HTTP_ERROR.
     */
    private static String getRequiredMetadata(JsonObject discovery, String field, Protocol protocol)
            throws AuthProtocolException {
        String value = discovery.getString(field, "");
        if (value.isBlank()) {
            throw new AuthProtocolException(502, "OpenID configuration unavailable", protocol,
                    OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
        }
        return value;
    }

    /**
     * A missing or non-string given_name or family_name becomes "-". The "iss" field carries the
     * configured IdP name, not the token's issuer. Every call creates a new password through
     * generatePassword.
     */
    static JsonObject generateUserObject(String idpName, JsonObject profilePayload,
            String email) {
        // TODO : See impact of "-" or check solution to handle nulls
        String firstName = profilePayload.getString("given_name", "-");
        String lastName = profilePayload.getString("family_name", "-");

        return Json.createObjectBuilder()
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("email", email)
                .add("password", BAASAuthProvider.generatePassword())
                .add("iss", idpName)
                .build();
    }

    /**
     * Decodes the second segment without checking the signature. Every caller in this class uses
     * it only on a token that verifyToken has accepted.
     */
    private static JsonObject getTokenPayload(String token) {
        String[] parts = token.split("\\.");
        return Json.createReader(base64Decode(parts[1])).readObject();
    }

    /**
     * Returns null for a claim that is missing, not a string, or whitespace only. Otherwise the
     * value is returned untrimmed, so " a@b " comes back as is.
     */
    static String getNonBlankStringClaim(JsonObject claims, String claim) {
        JsonValue value = claims.get(claim);
        if (value instanceof JsonString stringValue && !stringValue.getString().isBlank()) {
            return stringValue.getString();
        }
        return null;
    }

    /**
     * Throws 404 with reason USER_EMAIL_NOT_FOUND when the payload has no non-blank string email
     * claim.
     */
    static String requireEmail(JsonObject profilePayload, Protocol protocol) {
        String email = getNonBlankStringClaim(profilePayload, "email");
        if (email == null) {
            throw new AuthProtocolException(404, "User email not found", protocol,
                    OnPremAuthMessages.Reason.USER_EMAIL_NOT_FOUND);
        }
        return email;
    }

    /**
     * Uses the URL-safe base64 alphabet, whose decoder accepts input with or without "=" padding,
     * so unpadded JWT segments decode. Characters outside the alphabet throw
     * IllegalArgumentException.
     */
    private static InputStream base64Decode(String encodedString) {
        byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
        return new ByteArrayInputStream(decodedBytes);
    }
}
