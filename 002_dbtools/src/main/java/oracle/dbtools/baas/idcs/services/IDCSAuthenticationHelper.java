/*
 * Talks to an IDCS domain for one BAAS project: it gets a client-credentials service token and
 * drives the SSO authenticate SDK through the password and MFA steps. It then exchanges the
 * resulting authn token, or a refresh token, for OAuth tokens, checks the access token's claims
 * and RSA signature against the domain's published keys, and asks the project to mint its own
 * on-prem token. MFA factor enrollment, listing and deletion and user self-registration use the
 * same HTTP helpers, which turn transport errors and unexpected statuses into FlowException with a
 * client status, message, operation name and upstream status. The constructor reads domainURL,
 * clientID and clientSecret from the project's IDCS config once, and keeps only the Base64 Basic
 * credential. Each service token is requested fresh when needed and never stored, and an MFA login
 * keeps no state here: the caller must carry the requestState from authenticateWithMfaSupport into
 * verifyMfaChallenge or the SMS methods.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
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
import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.secrets.SecureCredential;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Shared authentication and token helper methods for IDCS.
 */
public final class IDCSAuthenticationHelper {

    /**
     * Uses the default client set both to send requests and to build them; like every constructor
     * it ends in the private one, which throws 500 when the IDCS config or any of its three
     * required fields is missing.
     */
    public IDCSAuthenticationHelper(BAAS.Project project, Log log) throws FlowException {
        this(project, log, BAASHttpClients.defaults());
    }

    /**
     * Sends through the HttpClient that the given set supplies, so request building and sending
     * come from the same set.
     */
    public IDCSAuthenticationHelper(BAAS.Project project,
                                     Log log,
                                     BAASHttpClients httpClients) throws FlowException {
        this(project, log, httpClients.httpClient(), httpClients);
    }

    /**
     * Lets a caller supply the HttpClient that sends requests, while request builders still come
     * from the default set, so URIs and headers are built the same way as in production use.
     */
    IDCSAuthenticationHelper(BAAS.Project project, Log log, HttpClient httpClient) throws FlowException {
        this(project, log, httpClient, BAASHttpClients.defaults());
    }

    private IDCSAuthenticationHelper(BAAS.Project project,
                                     Log log,
                                     HttpClient httpClient,
                                     BAASHttpClients httpClients) throws FlowException {
        this.project = project;
        this.log = log;
        this.httpClient = httpClient;
        this.httpClients = httpClients;

        // The config is read once here; only getSelfRegistrationProfile reads it again later, at
        // call time.
        JsonObject idcsConfig = project.getIDCSApp();
        if (idcsConfig == null) {
            throw new FlowException(500, "IDCS configuration not found");
        }

        // The "" defaults mean that a missing key and a blank value both fail the check below with
        // the same 500.
        this.domainURL = idcsConfig.getString("domainURL", "");
        this.clientID = idcsConfig.getString("clientID", "");
        String clientSecret = idcsConfig.getString("clientSecret", "");
        if (domainURL.isBlank() || clientID.isBlank() || clientSecret.isBlank()) {
            throw new FlowException(500, "IDCS configuration not found");
        }

        // The Basic credential is clientID:clientSecret in UTF-8; keepCredential Base64-encodes it
        // and zero-fills these bytes, so only the encoded form is kept in a field and clientSecret
        // itself is never stored.
        byte[] credentialBytes = (clientID + ":" + clientSecret).getBytes(StandardCharsets.UTF_8);
        this.credential = keepCredential(credentialBytes);
    }

    /**
     * Password-only login: when the account needs a second factor, the continuation is reported as
     * a 401 with the same message as wrong credentials, so a caller that cannot run MFA sees no
     * difference between the two.
     */
    PLSQLResponse authenticate(String username, String password) throws FlowException {
        AuthenticationResult result = authenticateWithMfaSupport(username, password);
        if (result.requiresContinuation()) {
            throw new FlowException(401, "Invalid username or password", OPERATION_AUTHENTICATION_API);
        }

        return result.getTokenResponse();
    }

    /**
     * Runs the IDCS calls in order: a GET on the authenticate endpoint for an initial
     * requestState, a credSubmit carrying username and password under that state, then
     * authenticationResult, which either turns an authnToken into a BAAS token or returns the
     * factors to continue with. A blank requestState in the first reply is a 502, and any non-200
     * submit is a 401.
     */
    AuthenticationResult authenticateWithMfaSupport(String username, String password) throws FlowException {
        String bearerToken = getServiceBearerToken();
        JsonObject initialState = requestAuthenticationState(bearerToken);
        JsonObject credentials = Json.createObjectBuilder()
                .add("username", username)
                .add("password", password)
                .build();
        JsonObject authResponse = submitAuthenticationCredentials(credentials, requiredRequestState(initialState), bearerToken);
        return authenticationResult(authResponse, bearerToken);
    }

    /**
     * Passes an empty deviceId, so no deviceId key is sent with the OTP.
     */
    PLSQLResponse verifyMfaChallenge(String requestState, String factor, String otpCode) throws FlowException {
        return verifyMfaChallenge(requestState, factor, "", otpCode);
    }

    /**
     * Completes an MFA challenge under the requestState the caller got from
     * authenticateWithMfaSupport or an SMS step. The OTP goes out as credSubmit. An upstream 429
     * is rewritten by mfaLimitException, and other failures pass through unchanged. The authn
     * token is then traded for OAuth tokens and converted with mfaVerified true, so the access
     * token's amr claim must name a TOTP, SMS or PUSH method or the call ends in 403.
     */
    PLSQLResponse verifyMfaChallenge(String requestState, String factor, String deviceId, String otpCode) throws FlowException {
        String bearerToken = getServiceBearerToken();
        JsonObjectBuilder credentials = Json.createObjectBuilder()
                .add("factor", factor)
                .add("otpCode", otpCode);
        // deviceId is optional in the submitted credentials; when it is blank the key is left out
        // entirely.
        if (!deviceId.isBlank()) {
            credentials.add("deviceId", deviceId);
        }

        JsonObject authResponse;
        try {
            authResponse = submitAuthenticationCredentials(
                    credentials.build(),
                    requestState,
                    bearerToken);
        } catch (FlowException e) {
            // submitAuthenticationOperation reports every non-200 status as 401 but keeps the real
            // status as upstream, which is what mfaLimitException tests for 429.
            throw mfaLimitException(e, "MFA verification attempt limit exceeded");
        }

        // A 200 reply without authnToken still means the code was not accepted, so it is reported
        // like a failed login.
        String authnToken = authResponse.getString("authnToken", "");
        if (authnToken.isBlank()) {
            throw new FlowException(401, "Invalid username or password", OPERATION_AUTHENTICATION_API);
        }

        return generateBaasToken(requestAuthnTokenGrant(authnToken), true);
    }

    /**
     * Asks IDCS to resend the code for the current challenge; no credentials are passed, so the
     * body holds only op and requestState. An upstream 429 becomes a 429 with the SMS limit
     * message, and the whole reply is returned unchanged to the caller.
     */
    JsonObject resendMfaSmsCode(String requestState) throws FlowException {
        JsonObject response;
        try {
            response = submitAuthenticationOperation("resendCode", null, requestState, getServiceBearerToken());
        } catch (FlowException e) {
            throw mfaLimitException(e, "SMS request limit exceeded");
        }
        // Called only to reject a reply without a new requestState (502); the value itself is not
        // kept, because the caller reads it from the returned object.
        requiredRequestState(response);
        return response;
    }

    /**
     * Passes an empty deviceId, so the request selects the factor without naming a device.
     */
    JsonObject issueMfaSmsCode(String requestState, String factor) throws FlowException {
        return issueMfaSmsCode(requestState, factor, "");
    }

    /**
     * Selects a factor for the current challenge by sending credSubmit with authFactor set to
     * factor. When a deviceId is given, the credentials name that device with preferred false;
     * otherwise no credentials object is sent. As with resend, a 429 upstream becomes a 429 SMS
     * limit error, and the reply must carry a requestState.
     */
    JsonObject issueMfaSmsCode(String requestState, String factor, String deviceId) throws FlowException {
        JsonObject credentials = deviceId.isBlank()
                ? null
                : Json.createObjectBuilder()
                        .add("preferred", false)
                        .add("deviceId", deviceId)
                        .build();
        JsonObject response;
        try {
            response = submitAuthenticationOperation(
                    "credSubmit",
                    credentials,
                    factor,
                    requestState,
                    getServiceBearerToken());
        } catch (FlowException e) {
            throw mfaLimitException(e, "SMS request limit exceeded");
        }
        requiredRequestState(response);
        return response;
    }

    /**
     * Only an upstream 429 is rewritten; any other exception is returned as it came. The
     * replacement keeps the operation and upstream status, takes 429 as client status with the
     * given message, and keeps the logged flag so the error is not logged twice. Example:
     * sendRequest fails a credSubmit with status 401 and upstream 429; the result has status 429,
     * upstream 429 and the limit message.
     */
    private static FlowException mfaLimitException(FlowException exception, String limitMessage) {
        if (exception.getUpstreamStatusCode() != HTTP_STATUS_TOO_MANY_REQUESTS) {
            return exception;
        }
        return exception.wasLogged()
                ? FlowException.alreadyLogged(
                        HTTP_STATUS_TOO_MANY_REQUESTS,
                        limitMessage,
                        exception.getOperation(),
                        exception.getUpstreamStatusCode())
                : new FlowException(
                        HTTP_STATUS_TOO_MANY_REQUESTS,
                        limitMessage,
                        exception.getOperation(),
                        exception.getUpstreamStatusCode());
    }

    /**
     * Registers a new factor for a user with a POST to the MFA factors path. SMS needs a trimmed
     * countryCode and mobileNumber, and a blank one gives 400. TOTP sets offlineTOTP and adds a
     * displayName when one is given. Any other factor is sent with only the method field, with
     * factor exactly as the caller wrote it. Both 200 and 201 count as success, and a blank
     * success body yields an empty object.
     */
    JsonObject startMfaEnrollment(String userGuid, String factor, JsonObject requestBody) throws FlowException {
        JsonObjectBuilder body = Json.createObjectBuilder().add("method", factor);
        if ("SMS".equalsIgnoreCase(factor)) {
            String countryCode = requestBody.getString("countryCode", "").trim();
            String mobileNumber = requestBody.getString("mobileNumber", "").trim();
            if (countryCode.isBlank() || mobileNumber.isBlank()) {
                throw new FlowException(400, "Invalid Request Body", OPERATION_MFA_ENROLLMENT);
            }
            body.add("countryCode", countryCode).add("mobileNumber", mobileNumber);
        } else if ("TOTP".equalsIgnoreCase(factor)) {
            body.add("offlineTOTP", true);
            String displayName = requestBody.getString("displayName", "").trim();
            if (!displayName.isBlank()) {
                body.add("displayName", displayName);
            }
        }

        // pathEncode turns slashes and spaces in the id into percent escapes, so the id stays a
        // single path segment.
        HttpRequest request = newJsonMfaRequest(
                "POST",
                "/mfa/v1/users/" + pathEncode(userGuid) + "/factors",
                body.build(),
                "application/json");
        return sendRequestForJson(request, 200, 201);
    }

    /**
     * Finishes an enrollment with a PATCH that carries the OTP and the requestState from
     * startMfaEnrollment. A 200 or 201 reply whose status field is not "success", in any case, is
     * still raised as 502.
     */
    JsonObject verifyMfaEnrollment(String userGuid, String factorId, String requestState, String otpCode) throws FlowException {
        JsonObject body = Json.createObjectBuilder()
                .add("otpCode", otpCode)
                .add("requestState", requestState)
                .build();
        HttpRequest request = newJsonMfaRequest(
                "PATCH",
                "/mfa/v1/users/" + pathEncode(userGuid) + "/factors/" + pathEncode(factorId),
                body,
                "application/json");
        JsonObject response = sendRequestForJson(request, 200, 201);
        if (!"success".equalsIgnoreCase(response.getString("status", ""))) {
            throw new FlowException(
                    502,
                    "Invalid JSON response from IDCS",
                    OPERATION_MFA_ENROLLMENT);
        }
        return response;
    }

    /**
     * Lists a user's factors with allowNoFactors true, so a 401 whose body reports noFactorFound
     * with cause AUTH-1131 becomes an empty list rather than an error. The raw reply is then
     * reshaped by normalizeMfaFactors.
     */
    JsonObject getMfaFactors(String userGuid) throws FlowException {
        requireUserGuid(userGuid);
        HttpRequest request = httpClients.newRequestBuilder(URI.create(domainURL + "/mfa/v1/users/" + pathEncode(userGuid) + "/factors"))
                .header("Authorization", "Bearer " + getServiceBearerToken())
                .header("Accept", "application/json")
                .GET()
                .build();
        JsonObject response = sendRequestForJson(request, true, 200);
        return normalizeMfaFactors(response);
    }

    /**
     * Maps IDCS factor objects to the client shape of factor_id, display_name and provider.
     * Non-object entries, factors without a TOTP or SMS method and factors with a blank factorId
     * are dropped, and a missing factors array yields an empty list. Example:
     * {factorId:"f1",methods:["sms"]} becomes
     * {factor_id:"f1",display_name:"",provider:"idcs_sms"}.
     */
    private static JsonObject normalizeMfaFactors(JsonObject response) {
        JsonArray idcsFactors = response.getJsonArray("factors");
        if (idcsFactors == null) {
            return Json.createObjectBuilder().add("factors", Json.createArrayBuilder().build()).build();
        }

        JsonArrayBuilder factorsBuilder = Json.createArrayBuilder();
        for (JsonValue value : idcsFactors) {
            if (!(value instanceof JsonObject factor)) {
                continue;
            }
            String method = supportedMfaMethod(factor);
            String factorId = factor.getString("factorId", "");
            if (method == null || factorId.isBlank()) {
                continue;
            }
            factorsBuilder.add(Json.createObjectBuilder()
                    .add("factor_id", factorId)
                    .add("display_name", factor.getString("displayName", ""))
                    .add("provider", "TOTP".equals(method) ? "idcs_totp" : "idcs_sms")
                    .build());
        }
        return Json.createObjectBuilder().add("factors", factorsBuilder.build()).build();
    }

    /**
     * The methods array takes precedence: its first string that trims and upper-cases to TOTP or
     * SMS is returned. Only when none matches is the single method field tried, and anything else
     * gives null. Example: methods ["email"," totp "] gives "TOTP".
     */
    private static String supportedMfaMethod(JsonObject factor) {
        JsonArray methods = factor.getJsonArray("methods");
        if (methods != null) {
            for (JsonValue value : methods) {
                if (value instanceof JsonString method) {
                    String normalized = method.getString().trim().toUpperCase(Locale.ROOT);
                    if ("TOTP".equals(normalized) || "SMS".equals(normalized)) {
                        return normalized;
                    }
                }
            }
        }
        String legacyMethod = factor.getString("method", "").trim().toUpperCase(Locale.ROOT);
        return "TOTP".equals(legacyMethod) || "SMS".equals(legacyMethod) ? legacyMethod : null;
    }

    /**
     * Expects exactly 204. Any other status, or a send failure, becomes a 502 "IDCS request
     * failed" under the MFA enrollment operation, with the real status kept as upstream.
     */
    void deleteMfaFactor(String userGuid, String factorId) throws FlowException {
        requireUserGuid(userGuid);
        if (factorId == null || factorId.isBlank()) {
            throw new FlowException(400, "Invalid Request Body", OPERATION_MFA_ENROLLMENT);
        }
        HttpRequest request = httpClients.newRequestBuilder(URI.create(domainURL + "/mfa/v1/users/" + pathEncode(userGuid) + "/factors/" + pathEncode(factorId)))
                .header("Authorization", "Bearer " + getServiceBearerToken())
                .header("Accept", "application/json")
                .DELETE()
                .build();
        sendRequest(request, 204, 502, "IDCS request failed", OPERATION_MFA_ENROLLMENT);
    }

    /**
     * Trades a refresh token for new IDCS tokens, where any non-200 status is a 401 "Invalid
     * refresh token". The reply is then converted like a fresh password login, so an MFA amr claim
     * is not required.
     */
    PLSQLResponse refreshToken(String refreshToken) throws FlowException {
        JsonObject tokenResponse = requestRefreshGrant(refreshToken);
        return generateBaasToken(tokenResponse);
    }

    /**
     * The refresh token is form-encoded into a POST that carries the Basic credential. Only a 200
     * counts, and the reply body is ignored. Success is reported as {success:1} with status 200.
     */
    PLSQLResponse revokeRefreshToken(String refreshToken) throws FlowException {
        String requestBody = "token=" + formEncode(refreshToken);
        HttpRequest request = newFormRequest("/oauth2/v1/revoke", requestBody);
        sendRequest(request, 200, 502, "Failed to revoke refresh token", OPERATION_REVOKE_REFRESH_TOKEN);
        return new PLSQLResponse(200, Json.createObjectBuilder().add("success", 1).build());
    }

    /**
     * Static, so it needs no IDCS config: it reads the project's own auth payload from the servlet
     * request and returns its auth object, or a 403 when that object is absent.
     */
    static JsonObject authInfoFromBaasToken(Connection conn,
                                            Log log,
                                            HttpServletRequest request) throws FlowException {
        JsonObject authPayload = verifyBaasAuthPayload(conn, log, request);

        JsonObject authInfo = authPayload.getJsonObject("auth");
        request.getRemoteUser();
        if (authInfo == null) {
            throw new FlowException(403, "Invalid token");
        }

        return authInfo;
    }

    /**
     * Leaves the token checks to BAAS.Request.getAuthIfValid with the baas-auth scope. A null
     * stream means no valid token (403), and an AuthenticationException keeps its own status. Any
     * other failure, such as an unreadable payload, is logged once as a warning and reported as a
     * 403 with the logged flag set. The FlowException catch comes first, so the null-stream 403 is
     * not swallowed by the generic catch.
     */
    static JsonObject verifyBaasAuthPayload(Connection conn,
                                            Log log,
                                            HttpServletRequest request) throws FlowException {
        try (InputStream authStream = BAAS.Request.getAuthIfValid(conn, log, request, BAAS_AUTH_SCOPE)) {
            if (authStream == null) {
                throw new FlowException(403, "Invalid token");
            }
            return BAAS.Request.readBody(authStream);
        } catch (BAAS.Request.AuthenticationException e) {
            throw new FlowException(e.statusCode, "Invalid token");
        } catch (FlowException e) {
            throw e;
        } catch (Exception e) {
            log.warning("Invalid IDCS BAAS auth payload");
            throw FlowException.alreadyLogged(
                    403,
                    "Invalid token",
                    "baasAuthPayload",
                    403);
        }
    }

    /**
     * Returns only the new id and a message. A reply without an id is a 502, even though IDCS
     * answered 200 or 201.
     */
    JsonObject createUser(String email,
                          String password,
                          String firstName,
                          String lastName) throws FlowException {
        JsonObject user = registerUser(email, password, firstName, lastName);
        String userGuid = user.getString("id", "");
        if (userGuid.isBlank()) {
            throw new FlowException(
                    502,
                    "Invalid JSON response from IDCS",
                    OPERATION_REGISTER_USER);
        }
        return Json.createObjectBuilder()
                .add("message", "User Registered")
                .add("userGuid", userGuid)
                .build();
    }

    /**
     * Converts an IDCS access token the caller already holds. MFA is not required, but a factor
     * found in amr is still recorded in the project token.
     */
    PLSQLResponse generateBaasToken(String idcsToken) throws FlowException {
        return generateBaasToken(idcsToken, false);
    }

    /**
     * Order matters: the token is verified for issuer, audience, lifetime, scope, client and
     * signature before extractUserInfo and extractMfaFactor read its payload, since those only
     * decode it. A found factor goes under fusabase.sign_in_second_factor; for example, amr
     * ["pwd","TOTP"] gives "totp". The project then signs its own token with ONPREM_SCOPE and
     * ONPREM_TOK_TTL, and a null result is a 500.
     */
    private PLSQLResponse generateBaasToken(String idcsToken,
                                            boolean mfaVerified) throws FlowException {
        validateIdcsToken(idcsToken);

        JsonObject userInfo = extractUserInfo(idcsToken);
        String mfaFactor = extractMfaFactor(idcsToken, mfaVerified);
        JsonObjectBuilder tokenAuthBuilder = Json.createObjectBuilder(userInfo);
        if (!mfaFactor.isBlank()) {
            tokenAuthBuilder.add("fusabase", Json.createObjectBuilder()
                    .add("sign_in_second_factor", mfaFactor));
        }
        JsonObject tokenAuth = tokenAuthBuilder.build();
        PLSQLResponse genTokenResult = project.generateOnPremToken(tokenAuth, ONPREM_SCOPE, ONPREM_TOK_TTL);
        if (genTokenResult == null) {
            throw new FlowException(500, "Failed to generate BAAS token");
        }

        return genTokenResult;
    }

    /**
     * Fetches the domain's OpenID configuration and then its JWKS on every call, with nothing
     * cached. The token's audience must be the project id and its client must be this helper's
     * clientID, and any failed check is a 403.
     */
    private void validateIdcsToken(String idcsToken) throws FlowException {
        JsonObject openIdConfig = getOpenIdConfiguration();
        JsonObject jwks = getJWK(openIdConfig.getString("jwks_uri"));
        String audience = project.getProjectId();
        if (!verifyToken(idcsToken, jwks, openIdConfig.getString("issuer"), audience, clientID)) {
            throw new FlowException(403, "Invalid Token");
        }
    }

    PLSQLResponse generateBaasToken(JsonObject tokenResponse) throws FlowException {
        return generateBaasToken(tokenResponse, false);
    }

    /**
     * Takes a token-endpoint reply. For projects whose auth type is e-idcs, the access token is
     * checked and the IDCS reply itself is returned with 200, so no project token is minted.
     * Otherwise the project token is generated, and the refresh_token and id_token from the IDCS
     * reply are merged into it; a missing refresh token is only logged at fine level.
     */
    private PLSQLResponse generateBaasToken(JsonObject tokenResponse,
                                            boolean mfaVerified) throws FlowException {
        if (tokenResponse == null) {
            throw new FlowException(502, "IDCS token response missing access_token");
        }

        String idcsToken = tokenResponse.getString("access_token", "");
        if (idcsToken.isBlank()) {
            throw new FlowException(502, "IDCS token response missing access_token");
        }

        if ("e-idcs".equals(project.getAuthType())) {
            validateIdcsToken(idcsToken);
            return new PLSQLResponse(200, tokenResponse);
        }

        String refreshToken = tokenResponse.getString("refresh_token", "");
        String idToken = tokenResponse.getString("id_token", "");
        // mfaVerified is passed on so that the MFA path fails with 403 when the access token's amr
        // names no second factor.
        PLSQLResponse baasTokenResponse = generateBaasToken(idcsToken, mfaVerified);
        if (refreshToken.isBlank()) {
            log.fine("IDCS auth response missing expected refresh field");
        }
        return withIDCSTokens(baasTokenResponse, refreshToken, idToken);
    }

    /**
     * Builds a SCIM user with the core and self-registration schemas. The email is both the
     * userName and the primary work address, and the profile named by selfRegistrationProfile in
     * the project config is attached with consent granted. The profile is read before the body is
     * built, so a missing value fails with 500 after the service-token call but before any user
     * POST.
     */
    private JsonObject registerUser(String email, String password, String firstName, String lastName) throws FlowException {
        String bearerToken = getServiceBearerToken();
        String selfRegistrationProfile = getSelfRegistrationProfile();
        JsonObject body = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder()
                        .add("urn:ietf:params:scim:schemas:core:2.0:User")
                        .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:selfRegistration:User")
                        .build())
                .add("userName", email)
                .add("name", Json.createObjectBuilder()
                        .add("givenName", firstName)
                        .add("familyName", lastName)
                        .build())
                .add("password", password)
                .add("emails", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", email)
                                .add("type", "work")
                                .add("primary", true)
                                .build())
                        .build())
                .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:selfRegistration:User",
                        Json.createObjectBuilder()
                                .add("selfRegistrationProfile", Json.createObjectBuilder()
                                        .add("value", selfRegistrationProfile)
                                        .build())
                                .add("consentGranted", true)
                                .build())
                .build();

        // Posted to /admin/v1/Me with the service token. 200 and 201 both count as success, and
        // other statuses keep IDCS's own status code.
        HttpRequest request = httpClients.newRequestBuilder(URI.create(domainURL + "/admin/v1/Me"))
                .header("Authorization", "Bearer " + bearerToken)
                .header("Content-Type", "application/scim+json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return sendRequestForJson(request, 200, 201);
    }

    /**
     * Client-credentials grant using the Basic credential and the myscopes scope. Each flow, and
     * each newJsonMfaRequest, asks for a new token. Any non-200 status is passed through as the
     * client status by sendRequestForJson, and a reply without access_token is a 502.
     */
    private String getServiceBearerToken() throws FlowException {
        String requestBody = "grant_type=client_credentials&scope=" + IDCS_MYSCOPES_SCOPE;
        HttpRequest request = newFormRequest("/oauth2/v1/token", requestBody);
        JsonObject response = sendRequestForJson(request, 200);
        String token = response.getString("access_token", "");
        if (token.isEmpty()) {
            throw new FlowException(502, "IDCS token response missing access_token");
        }
        return token;
    }

    /**
     * Reads the config from the project again instead of using a field, so the value current at
     * call time is used. A missing config, or a value that is blank after trimming, is a 500.
     */
    private String getSelfRegistrationProfile() throws FlowException {
        JsonObject idcsConfig = project.getIDCSApp();
        if (idcsConfig == null) {
            throw new FlowException(500, "IDCS configuration not found");
        }

        return getRequiredConfigValue(idcsConfig, "selfRegistrationProfile");
    }

    /**
     * Leaves the project response unchanged when it has no body, is not 200, or when both IDCS
     * tokens are blank. Otherwise it copies the body and adds whichever of refresh_token and
     * id_token is non-blank. Example: a 200 body with only a refresh token available gains
     * refresh_token but no id_token.
     */
    private static PLSQLResponse withIDCSTokens(PLSQLResponse baasTokenResponse, String refreshToken, String idToken) {
        if (!baasTokenResponse.responseExists() || baasTokenResponse.getStatusCode() != 200) {
            return baasTokenResponse;
        }
        if (refreshToken.isBlank() && idToken.isBlank()) {
            return baasTokenResponse;
        }

        JsonObjectBuilder responseBuilder = Json.createObjectBuilder(baasTokenResponse.getResponse());
        if (!refreshToken.isBlank()) {
            responseBuilder.add("refresh_token", refreshToken);
        }
        if (!idToken.isBlank()) {
            responseBuilder.add("id_token", idToken);
        }

        return new PLSQLResponse(baasTokenResponse.getStatusCode(), responseBuilder.build());
    }

    /**
     * The GET starts a new authentication flow. Only 200 is accepted, and any other status or a
     * send failure is reported as 401 "Invalid username or password", while the real status is
     * kept only as upstream.
     */
    private JsonObject requestAuthenticationState(String bearerToken) throws FlowException {
        HttpRequest request = httpClients.newRequestBuilder(URI.create(domainURL + "/sso/v1/sdk/authenticate"))
                .header("Authorization", "Bearer " + bearerToken)
                .GET()
                .build();
        return sendRequestForJson(
                request,
                200,
                401,
                "Invalid username or password",
                OPERATION_AUTHENTICATION_API);
    }

    /**
     * credSubmit is used both for the password step and for the OTP step of a challenge.
     */
    private JsonObject submitAuthenticationCredentials(JsonObject credentials,
                                                       String requestState,
                                                       String bearerToken) throws FlowException {
        return submitAuthenticationOperation("credSubmit", credentials, requestState, bearerToken);
    }

    private JsonObject submitAuthenticationOperation(String operation,
                                                     JsonObject credentials,
                                                     String requestState,
                                                     String bearerToken) throws FlowException {
        return submitAuthenticationOperation(operation, credentials, null, requestState, bearerToken);
    }

    /**
     * Every SDK step is a POST carrying op and requestState; authFactor and credentials are added
     * only when present. Example: issueMfaSmsCode with deviceId d1 sends
     * {op:"credSubmit",requestState:s,authFactor:"SMS",credentials:{preferred:false,deviceId:"d1"}}.
     * Non-200 replies become 401 with the real status as upstream, and because the operation is
     * the authentication API, a reduced error body is also logged at fine level.
     */
    private JsonObject submitAuthenticationOperation(String operation,
                                                     JsonObject credentials,
                                                     String authFactor,
                                                     String requestState,
                                                     String bearerToken) throws FlowException {
        JsonObjectBuilder body = Json.createObjectBuilder()
                .add("op", operation)
                .add("requestState", requestState);
        if (authFactor != null && !authFactor.isBlank()) {
            body.add("authFactor", authFactor);
        }
        if (credentials != null) {
            body.add("credentials", credentials);
        }
        HttpRequest request = httpClients.newRequestBuilder(URI.create(domainURL + "/sso/v1/sdk/authenticate"))
                .header("Authorization", "Bearer " + bearerToken)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.build().toString(), StandardCharsets.UTF_8))
                .build();
        return sendRequestForJson(
                request,
                200,
                401,
                "Invalid username or password",
                OPERATION_AUTHENTICATION_API);
    }

    /**
     * Picks one of three outcomes, in order. First, an authnToken in the reply yields tokens
     * directly. Second, when nextOp lists createToken, that step is run and its authnToken is used
     * if present; a createToken reply without one is discarded, and the original reply is examined
     * further. Third, backup factors are fetched when offered, and a non-empty nextAuthFactors
     * gives an MFA continuation. When none of these applies the result is a 401.
     */
    private AuthenticationResult authenticationResult(JsonObject authResponse,
                                                      String bearerToken) throws FlowException {
        String authnToken = authResponse.getString("authnToken", "");
        if (!authnToken.isBlank()) {
            // This path never requires an MFA amr claim, because no second factor was asked for.
            return AuthenticationResult.token(generateBaasToken(requestAuthnTokenGrant(authnToken)));
        }

        if (hasNextOperation(authResponse, "createToken")) {
            JsonObject tokenResponse = submitAuthenticationOperation(
                    "createToken",
                    null,
                    requiredRequestState(authResponse),
                    bearerToken);
            String optionalAuthnToken = tokenResponse.getString("authnToken", "");
            if (!optionalAuthnToken.isBlank()) {
                return AuthenticationResult.token(generateBaasToken(requestAuthnTokenGrant(optionalAuthnToken)));
            }
        }

        // When getBackupFactors was run, the continuation's requestState, factors and nextOp all
        // come from that newer reply, not from the password reply.
        JsonObject mfaResponse = backupFactorsResponse(authResponse, bearerToken);
        JsonArray nextAuthFactors = factors(mfaResponse, "nextAuthFactors");
        if (!nextAuthFactors.isEmpty()) {
            logMfaChallengeState(mfaResponse, nextAuthFactors);
            return AuthenticationResult.mfaRequired(
                    requiredRequestState(mfaResponse),
                    normalizeFactors(mfaResponse, nextAuthFactors),
                    factors(mfaResponse, "nextOp"));
        }

        throw new FlowException(
                401,
                "Invalid username or password",
                OPERATION_AUTHENTICATION_API);
    }

    /**
     * Writes only counts, the allowed next operations, factor names and credential field names at
     * fine level, never the requestState or any credential values.
     */
    private void logMfaChallengeState(JsonObject authResponse, JsonArray nextAuthFactors) {
        log.fine("IDCS MFA challenge received. factorCount="
                + nextAuthFactors.size()
                + ", allowsCredSubmit="
                + hasNextOperation(authResponse, "credSubmit")
                + ", allowsResendCode="
                + hasNextOperation(authResponse, "resendCode")
                + ", allowsGetBackupFactors="
                + hasNextOperation(authResponse, "getBackupFactors"));
        for (JsonValue factor : nextAuthFactors) {
            String factorName = diagnosticFactorName(factor);
            log.fine("IDCS MFA factor requirements. factor="
                    + factorName
                    + ", credentialNames="
                    + credentialNames(authResponse, factor, factorName));
        }
    }

    /**
     * Looks up a factor's details either in the factor entry itself, when it is an object, or
     * under the factor's name in the reply. It then lists the string entries of its credentials
     * array, and missing details give an empty list.
     */
    private static List<String> credentialNames(JsonObject authResponse,
                                                JsonValue factor,
                                                String factorName) {
        JsonObject factorDetails = factor instanceof JsonObject
                ? factor.asJsonObject()
                : authResponse.getJsonObject(factorName);
        if (factorDetails == null) {
            return List.of();
        }
        List<String> credentialNames = new ArrayList<>();
        for (JsonValue credential : factors(factorDetails, "credentials")) {
            if (credential instanceof JsonString) {
                credentialNames.add(((JsonString) credential).getString());
            }
        }
        return credentialNames;
    }

    /**
     * Same lookup as factorName, but it falls back to "unknown" instead of the entry's JSON text,
     * so an unrecognised entry is not written to the log.
     */
    private static String diagnosticFactorName(JsonValue factor) {
        if (factor instanceof JsonString) {
            return ((JsonString) factor).getString();
        }
        if (factor.getValueType() == JsonValue.ValueType.OBJECT) {
            JsonObject object = factor.asJsonObject();
            String method = object.getString("method", "");
            if (!method.isBlank()) {
                return method;
            }
            String type = object.getString("type", "");
            if (!type.isBlank()) {
                return type;
            }
        }
        return "unknown";
    }

    /**
     * Makes a further call only when nextOp offers getBackupFactors, using the current
     * requestState. Otherwise the original reply is returned, so the caller always reads factors
     * from the newest reply.
     */
    private JsonObject backupFactorsResponse(JsonObject authResponse,
                                             String bearerToken) throws FlowException {
        if (!hasNextOperation(authResponse, "getBackupFactors")) {
            return authResponse;
        }

        return submitAuthenticationOperation(
                "getBackupFactors",
                null,
                requiredRequestState(authResponse),
                bearerToken);
    }

    /**
     * Exact, case-sensitive match against the string entries of nextOp; a missing nextOp gives
     * false.
     */
    private static boolean hasNextOperation(JsonObject authResponse, String operation) {
        for (JsonValue value : factors(authResponse, "nextOp")) {
            if ((value instanceof JsonString) && operation.equals(((JsonString) value).getString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expands each next factor into one entry per enrolled device with a non-blank deviceId, with
     * factor_id set to "deviceId#factorType". A factor with no usable device yields a single entry
     * whose factor_id is the bare type. Example: SMS with devices d1 and d2 gives "d1#SMS" and
     * "d2#SMS", and TOTP with none gives "TOTP". Device details are looked up under the factor
     * name in the reply.
     */
    private static JsonArray normalizeFactors(JsonObject authResponse, JsonArray nextAuthFactors) {
        JsonArrayBuilder factors = Json.createArrayBuilder();
        for (JsonValue value : nextAuthFactors) {
            String factorType = factorName(value);
            JsonObject factorDetails = authResponse.getJsonObject(factorType);
            JsonArray enrolledDevices = factorDetails == null ? null : factorDetails.getJsonArray("enrolledDevices");
            boolean hasEnrolledDevice = false;
            if (enrolledDevices != null) {
                for (JsonValue enrolledDevice : enrolledDevices) {
                    if (!(enrolledDevice instanceof JsonObject)) {
                        continue;
                    }
                    JsonObject device = enrolledDevice.asJsonObject();
                    String deviceId = device.getString("deviceId", "");
                    if (deviceId.isBlank()) {
                        continue;
                    }
                    // display_name falls back to the factor type when the device has no
                    // displayName.
                    factors.add(Json.createObjectBuilder()
                            .add("factor_id", deviceId + "#" + factorType)
                            .add("display_name", device.getString("displayName", factorType))
                            .add("provider", factorProvider(factorType))
                            .build());
                    hasEnrolledDevice = true;
                }
            }
            if (!hasEnrolledDevice) {
                factors.add(Json.createObjectBuilder()
                        .add("factor_id", factorType)
                        .add("display_name", factorType)
                        .add("provider", factorProvider(factorType))
                        .build());
            }
        }
        return factors.build();
    }

    /**
     * Exact, case-sensitive comparison; any type other than TOTP or SMS is reported with the
     * generic "idcs" provider.
     */
    private static String factorProvider(String factorType) {
        if ("TOTP".equals(factorType)) {
            return "idcs_totp";
        }
        if ("SMS".equals(factorType)) {
            return "idcs_sms";
        }
        return "idcs";
    }

    /**
     * A missing key gives an empty array, so callers can iterate over the result without null
     * checks.
     */
    private static JsonArray factors(JsonObject authResponse, String key) {
        JsonArray values = authResponse.getJsonArray(key);
        if (values == null) {
            return Json.createArrayBuilder().build();
        }
        return values;
    }

    /**
     * String entries are used as they are, and objects give their method, then their type.
     * Anything else, including an object with neither field, gives its JSON text, which then
     * becomes both the lookup key and the factor_id.
     */
    private static String factorName(JsonValue value) {
        if (value instanceof JsonString stringValue) {
            return stringValue.getString();
        }
        if (value.getValueType() == JsonValue.ValueType.OBJECT) {
            JsonObject object = value.asJsonObject();
            String method = object.getString("method", "");
            if (!method.isBlank()) {
                return method;
            }
            String type = object.getString("type", "");
            if (!type.isBlank()) {
                return type;
            }
        }
        return value.toString();
    }

    /**
     * Every continuation needs IDCS's requestState, so a blank or missing one is treated as a
     * malformed reply (502) rather than as a failed login.
     */
    private static String requiredRequestState(JsonObject stateResponse) throws FlowException {
        String requestState = stateResponse.getString("requestState", "");
        if (requestState.isBlank()) {
            throw new FlowException(
                    502,
                    "Invalid JSON response from IDCS",
                    OPERATION_AUTHENTICATION_API);
        }
        return requestState;
    }

    /**
     * Exchanges the SDK's authn token using the JWT-bearer grant, asking for the project's three
     * custom scopes plus offline_access. Each custom scope is the project id followed by a suffix;
     * for project id P the scope is "Pbaas-database Pbaas-storage Pbaas-auth offline_access",
     * which form encoding sends with '+' for spaces. Any non-200 status becomes a 401.
     */
    private JsonObject requestAuthnTokenGrant(String authnToken) throws FlowException {
        String requestBody = "grant_type=" + formEncode(AUTHN_TOKEN_GRANT) +
                "&assertion=" + formEncode(authnToken) +
                "&scope=" + formEncode(customScope("baas-database") +
                        " " +
                        customScope("baas-storage") +
                        " " +
                        customScope("baas-auth") +
                        " " +
                        OFFLINE_ACCESS_SCOPE);
        HttpRequest request = newFormRequest("/oauth2/v1/token", requestBody);
        return sendRequestForJson(
                request,
                200,
                401,
                "Invalid username or password",
                OPERATION_AUTHN_TOKEN_GRANT);
    }

    /**
     * Requests the same scope set as the authn-token grant, so a refreshed token carries the
     * scopes of the original login; any non-200 status becomes a 401 "Invalid refresh token".
     */
    private JsonObject requestRefreshGrant(String refreshToken) throws FlowException {
        String requestBody = "grant_type=" + formEncode(REFRESH_TOKEN_GRANT) +
                "&refresh_token=" + formEncode(refreshToken) +
                "&scope=" + formEncode(customScope("baas-database") +
                        " " +
                        customScope("baas-storage") +
                        " " +
                        customScope("baas-auth") +
                        " " +
                        OFFLINE_ACCESS_SCOPE);
        HttpRequest request = newFormRequest("/oauth2/v1/token", requestBody);
        return sendRequestForJson(
                request,
                200,
                401,
                "Invalid refresh token",
                OPERATION_REFRESH_GRANT);
    }

    /**
     * Each call copies the encoded clientID:clientSecret out of the credential to build the Basic
     * header, and hands the char copy back to erase once the header string exists.
     */
    private HttpRequest newFormRequest(String path, String requestBody) {
        char[] encodedCredentials = credential.toCharArray();
        String authorizationHeader = "Basic " + new String(encodedCredentials);
        credential.erase(encodedCredentials);
        return httpClients.newRequestBuilder(URI.create(domainURL + path))
                .header("Authorization", authorizationHeader)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Fetches a new service token for each MFA REST call. acceptType is sent as both Content-Type
     * and Accept, and any verb with a JSON body is allowed; the callers here use POST and PATCH.
     */
    private HttpRequest newJsonMfaRequest(String method,
                                          String path,
                                          JsonObject requestBody,
                                          String acceptType) throws FlowException {
        return httpClients.newRequestBuilder(URI.create(domainURL + path))
                .header("Authorization", "Bearer " + getServiceBearerToken())
                .header("Content-Type", acceptType)
                .header("Accept", acceptType)
                .method(method, HttpRequest.BodyPublishers.ofString(requestBody.toString(), StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Null and blank ids are both a 400, checked before any network call is made.
     */
    private static void requireUserGuid(String userGuid) throws FlowException {
        if (userGuid == null || userGuid.isBlank()) {
            throw new FlowException(400, "Invalid Request Body", OPERATION_MFA_ENROLLMENT);
        }
    }

    /**
     * Base64-encodes the plaintext into the form a Basic header needs before wrapping it, then
     * zero-fills the caller's byte array.
     */
    private SecureCredential keepCredential(byte[] plaintext) {
        Base64.Encoder encoder = Base64.getEncoder();
        SecureCredential credential = new SecureCredential(encoder.encodeToString(plaintext).toCharArray());
        Arrays.fill(plaintext, (byte) 0);
        return credential;
    }

    /**
     * Unauthenticated GET on the well-known discovery document. Any failure is a 500 "Error
     * contacting IDCS servers".
     */
    private JsonObject getOpenIdConfiguration() throws FlowException {
        String requestURL = domainURL + "/.well-known/openid-configuration";
        HttpRequest request = httpClients.newRequestBuilder(URI.create(requestURL)).GET().build();

        return sendRequestForJson(
                request,
                200,
                500,
                "Error contacting IDCS servers",
                OPERATION_OPENID_CONFIGURATION);
    }

    /**
     * jwksUri comes from the OpenID configuration, and failures map the same way as that fetch, to
     * a 500.
     */
    private JsonObject getJWK(String jwksUri) throws FlowException {
        HttpRequest request = httpClients.newRequestBuilder(URI.create(jwksUri)).GET().build();
        return sendRequestForJson(
                request,
                200,
                500,
                "Error contacting IDCS servers",
                OPERATION_JWKS);
    }

    /**
     * Status and transport failures use the caller's status and message through sendRequest; only
     * a body that is not a JSON object becomes a 502.
     */
    private JsonObject sendRequestForJson(HttpRequest request,
                                          int expectedStatusCode,
                                          int failureStatusCode,
                                          String failureMessage,
                                          String operation) throws FlowException {
        HttpResponse<String> response = sendRequest(
                request,
                expectedStatusCode,
                failureStatusCode,
                failureMessage,
                operation);
        // A null body is read as "", and reading an object from empty input throws, so a blank
        // success body here is a 502, unlike the varargs form, which returns {}.
        try (JsonReader reader = Json.createReader(new StringReader(response.body() == null ? "" : response.body()))) {
            return reader.readObject();
        } catch (Exception e) {
            throw new FlowException(502, "Invalid JSON response from IDCS", operation);
        }
    }

    /**
     * Shorthand with allowNoFactors false.
     */
    private JsonObject sendRequestForJson(HttpRequest request,
                                          int... expectedStatusCodes) throws FlowException {
        return sendRequestForJson(request, false, expectedStatusCodes);
    }

    /**
     * Unlike the five-argument form, failures keep IDCS's own status. A transport error is a 503,
     * and an unexpected status is passed through as the client status, so a 404 stays 404. A blank
     * body on an expected status gives an empty object. With allowNoFactors, a 401 that
     * isNoFactorFound recognises becomes an empty factors list before anything is logged.
     */
    private JsonObject sendRequestForJson(HttpRequest request,
                                          boolean allowNoFactors,
                                          int... expectedStatusCodes) throws FlowException {
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            logOperationError(OPERATION_IDCS_REQUEST);
            throw FlowException.alreadyLogged(
                    503,
                    "IDCS service unavailable",
                    OPERATION_IDCS_REQUEST,
                    503);
        }

        if (!isExpectedStatus(response.statusCode(), expectedStatusCodes)) {
            if (allowNoFactors
                    && response.statusCode() == 401
                    && isNoFactorFound(response.body())) {
                return Json.createObjectBuilder()
                        .add("factors", Json.createArrayBuilder().build())
                        .build();
            }
            // Only the status is logged here, not the body, before the logged exception is thrown.
            logOperationFailure(OPERATION_IDCS_REQUEST, response.statusCode(), response.statusCode());
            throw FlowException.alreadyLogged(
                    response.statusCode(),
                    "IDCS request failed",
                    OPERATION_IDCS_REQUEST,
                    response.statusCode());
        }

        String responseBody = response.body() == null ? "" : response.body();
        if (responseBody.isBlank()) {
            return Json.createObjectBuilder().build();
        }
        try (JsonReader reader = Json.createReader(new StringReader(responseBody))) {
            return reader.readObject();
        } catch (Exception e) {
            throw new FlowException(
                    502,
                    "Invalid JSON response from IDCS",
                    OPERATION_IDCS_REQUEST);
        }
    }

    /**
     * Exactly one status is accepted. Transport errors and wrong statuses are logged here and
     * thrown with the logged flag, so callers further up do not log them again. The client sees
     * failureStatusCode and failureMessage, while the real status travels as upstreamStatusCode,
     * which is failureStatusCode again for transport errors.
     */
    private HttpResponse<String> sendRequest(HttpRequest request,
                                             int expectedStatusCode,
                                             int failureStatusCode,
                                             String failureMessage,
                                             String operation) throws FlowException {
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            logOperationError(operation);
            throw FlowException.alreadyLogged(
                    failureStatusCode,
                    failureMessage,
                    operation,
                    failureStatusCode);
        }

        if (response.statusCode() != expectedStatusCode) {
            logOperationFailure(operation, response.statusCode(), failureStatusCode, response.body());
            throw FlowException.alreadyLogged(
                    failureStatusCode,
                    failureMessage,
                    operation,
                    response.statusCode());
        }
        return response;
    }

    /**
     * Matches only a body whose status is noFactorFound and whose cause array holds an object with
     * code AUTH-1131. A body that cannot be parsed gives false, so the 401 stays an error.
     */
    private static boolean isNoFactorFound(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return false;
        }
        try (JsonReader reader = Json.createReader(new StringReader(responseBody))) {
            JsonObject response = reader.readObject();
            if (!"noFactorFound".equals(response.getString("status", ""))) {
                return false;
            }
            JsonArray causes = response.getJsonArray("cause");
            if (causes == null) {
                return false;
            }
            for (JsonValue cause : causes) {
                if (cause instanceof JsonObject causeObject
                        && "AUTH-1131".equals(causeObject.getString("code", ""))) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void logOperationFailure(String operation, int statusCode, int errorCode) {
        log.warning(IDCSSafeMessages.operationFailed(operation, statusCode, errorCode));
    }

    /**
     * For the authentication API only, a reduced copy of the error body is logged at fine level;
     * every other operation logs just the operation, status and error code.
     */
    private void logOperationFailure(String operation,
                                     int statusCode,
                                     int errorCode,
                                     String responseBody) {
        logOperationFailure(operation, statusCode, errorCode);
        if (OPERATION_AUTHENTICATION_API.equals(operation)) {
            log.fine("IDCS Authentication API error payload=" + safeAuthenticationApiError(responseBody));
        }
    }

    /**
     * Copies only non-blank status and ecId, plus the code and message of object causes, so other
     * fields such as requestState never reach the log. A body that cannot be parsed gives
     * {parseError:true}. Example:
     * {status:"x",cause:[{code:"c",message:"m",extra:1}],requestState:"s"} is logged as
     * {status:"x",cause:[{code:"c",message:"m"}]}.
     */
    private static JsonObject safeAuthenticationApiError(String responseBody) {
        JsonObjectBuilder safeResponse = Json.createObjectBuilder();
        if (responseBody == null || responseBody.isBlank()) {
            return safeResponse.build();
        }
        try (JsonReader reader = Json.createReader(new StringReader(responseBody))) {
            JsonObject response = reader.readObject();
            copyErrorField(response, safeResponse, "status");
            copyErrorField(response, safeResponse, "ecId");
            JsonArray causes = response.getJsonArray("cause");
            if (causes != null) {
                JsonArrayBuilder safeCauses = Json.createArrayBuilder();
                for (JsonValue cause : causes) {
                    if (cause instanceof JsonObject causeObject) {
                        JsonObjectBuilder safeCause = Json.createObjectBuilder();
                        copyErrorField(causeObject, safeCause, "code");
                        copyErrorField(causeObject, safeCause, "message");
                        safeCauses.add(safeCause.build());
                    }
                }
                safeResponse.add("cause", safeCauses.build());
            }
        } catch (RuntimeException e) {
            safeResponse.add("parseError", true);
        }
        return safeResponse.build();
    }

    /**
     * Blank or missing values are skipped, so the logged object holds only fields that carry text.
     */
    private static void copyErrorField(JsonObject source, JsonObjectBuilder target, String name) {
        String value = source.getString(name, "");
        if (!value.isBlank()) {
            target.add(name, value);
        }
    }

    private void logOperationError(String operation) {
        log.warning(IDCSSafeMessages.operationError(operation));
    }

    /**
     * Linear search; with no expected codes given, every status counts as unexpected.
     */
    private static boolean isExpectedStatus(int statusCode, int... expectedStatusCodes) {
        for (int expectedStatusCode : expectedStatusCodes) {
            if (statusCode == expectedStatusCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in order and returns false at the first miss: three dot-separated parts; header and
     * payload that decode to JSON; iss equal to the configured issuer; aud containing the project
     * id; the time window; scope or scp containing baas-auth as a space-separated word; the client
     * id; and last the RSA signature under the JWKS key whose kid matches the header's.
     */
    private boolean verifyToken(String idcsToken,
                                JsonObject jwks,
                                String expectedIssuer,
                                String expectedAudience,
                                String expectedClientId) throws FlowException {
        String[] jwtParts = idcsToken.split("\\.");
        if (jwtParts.length != 3) {
            return false;
        }

        JsonObject jwtHeader;
        JsonObject jwtPayload;
        try (InputStream header = base64UrlDecode(jwtParts[0]);
             InputStream payload = base64UrlDecode(jwtParts[1])) {
            jwtHeader = Json.createReader(header).readObject();
            jwtPayload = Json.createReader(payload).readObject();
        } catch (Exception e) {
            return false;
        }

        long nowSeconds = Instant.now().getEpochSecond();

        if (!jwtPayload.getString("iss", "").equals(expectedIssuer)) {
            return false;
        }

        if (!checkClaim(jwtPayload.get("aud"), expectedAudience, false)) {
            return false;
        }

        // exp is exclusive and iat inclusive; for example, with iat 900 and exp 1000, a check at
        // 999 passes while checks at 1000 or 899 fail.
        if (nowSeconds >= jwtPayload.getJsonNumber("exp").longValue() ||
                nowSeconds < jwtPayload.getJsonNumber("iat").longValue()) {
            return false;
        }

        if (!checkClaim(jwtPayload.get("scope"), BAAS_AUTH_SCOPE, true) &&
                !checkClaim(jwtPayload.get("scp"), BAAS_AUTH_SCOPE, true)) {
            return false;
        }

        if (!matchesExpectedClient(jwtPayload, expectedClientId)) {
            return false;
        }

        // Only the first key with a matching kid is tried; if its signature check fails, the token
        // is rejected without looking at later keys.
        String keyId = jwtHeader.getString("kid", "");
        JsonArray keysArray = jwks.getJsonArray("keys");
        if (keysArray == null) {
            return false;
        }
        for (JsonObject keyObject : keysArray.getValuesAs(JsonObject.class)) {
            String kid = keyObject.getString("kid", null);
            if (keyId.equals(kid)) {
                return verifySignature(jwtParts, keyObject);
            }
        }

        return false;
    }

    /**
     * A blank expected id rejects every token. client_id must be present and equal, and azp is
     * optional but must be equal when present; both comparisons are whole-value, with no splitting
     * on spaces.
     */
    private static boolean matchesExpectedClient(JsonObject jwtPayload, String expectedClientId) {
        if (expectedClientId == null || expectedClientId.isBlank()) {
            return false;
        }
        if (!checkClaim(jwtPayload.get("client_id"), expectedClientId, false)) {
            return false;
        }

        JsonValue authorizedParty = jwtPayload.get("azp");
        return authorizedParty == null || checkClaim(authorizedParty, expectedClientId, false);
    }

    /**
     * Only RSA keys with non-blank n and e are used. Both are unsigned big-endian base64url
     * values, hence the signum 1 given to BigInteger. The signed input is the original
     * header.payload text, not re-serialized JSON, and the algorithm is fixed to SHA256withRSA. A
     * failure while building the key or verifying is logged once and reported as an invalid token.
     */
    private boolean verifySignature(String[] jwtParts, JsonObject keyObject) {
        String nValue = keyObject.getString("n", "");
        String eValue = keyObject.getString("e", "");
        String ktyValue = keyObject.getString("kty", "");

        if (!"RSA".equals(ktyValue) ||
                nValue.isBlank() ||
                eValue.isBlank()) {
            return false;
        }

        byte[] sign = Base64.getUrlDecoder().decode(jwtParts[2]);

        try {
            byte[] modulusBytes = Base64.getUrlDecoder().decode(nValue);
            byte[] exponentBytes = Base64.getUrlDecoder().decode(eValue);
            BigInteger modulus = new BigInteger(1, modulusBytes);
            BigInteger exponent = new BigInteger(1, exponentBytes);
            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(spec);

            Signature signature = Signature.getInstance("SHA256withRSA");
            String headerAndPayload = jwtParts[0] + "." + jwtParts[1];
            signature.initVerify(publicKey);
            signature.update(headerAndPayload.getBytes(StandardCharsets.UTF_8));

            return signature.verify(sign);
        } catch (Exception e) {
            log.warning(IDCSSafeMessages.operationError(OPERATION_VERIFY_SIGNATURE));
            return false;
        }
    }

    /**
     * Arrays are compared element by element, strings are matched whole or, with splitSpaces, word
     * by word, and other JSON types never match. Quotes are stripped from each value's JSON text.
     * Example: scope "openid baas-auth" split on spaces contains "baas-auth", while unsplit it
     * would not.
     */
    private static boolean checkClaim(JsonValue claimValue, String target, boolean splitSpaces) {
        if (claimValue == null || claimValue.getValueType() == JsonValue.ValueType.NULL) {
            return false;
        }
        List<String> values = new ArrayList<>();
        if (claimValue.getValueType() == JsonValue.ValueType.ARRAY) {
            JsonArray array = claimValue.asJsonArray();
            for (JsonValue v : array) {
                values.add(v.toString().replace("\"", ""));
            }
        } else if (claimValue.getValueType() == JsonValue.ValueType.STRING) {
            String text = claimValue.toString().replace("\"", "");
            if (splitSpaces) {
                for (String s : text.split(" ")) {
                    values.add(s);
                }
            } else {
                values.add(text);
            }
        }
        return values.contains(target);
    }

    /**
     * Decodes with the URL-safe alphabet; the JDK decoder does not require the '=' padding that
     * JWT segments leave out.
     */
    private static InputStream base64UrlDecode(String encodedString) {
        byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
        return new ByteArrayInputStream(decodedBytes);
    }

    /**
     * Reads the payload that validateIdcsToken has already checked. Only user access tokens
     * (sub_type "user", tok_type "AT") are accepted, otherwise it is a 403. sub, user_id and
     * user_displayname are read without defaults, email_verified becomes the string "true" or
     * "false", and group is copied as whatever JSON value it holds.
     */
    private static JsonObject extractUserInfo(String idcsToken) throws FlowException {
        String[] jwtParts = idcsToken.split("\\.");
        JsonObject jwtPayload = Json.createReader(base64UrlDecode(jwtParts[1])).readObject();

        if (!IDCS_USER_SUBJECT_TYPE.equals(jwtPayload.getString("sub_type", ""))) {
            throw new FlowException(403, "Invalid Token");
        }
        if (!IDCS_TOKEN_TYPE.equals(jwtPayload.getString("tok_type", ""))) {
            throw new FlowException(403, "Invalid Token");
        }

        // A token without idp_name is treated as a username-password login before the name is
        // mapped.
        String idpName = returnAuthMethod(jwtPayload.getString("idp_name", "Username-Password"));
        JsonObjectBuilder userInfo = Json.createObjectBuilder()
                .add("sub", jwtPayload.getString("sub"))
                .add("idp_name", idpName)
                .add("idp_type", "IDCS")
                .add("user_id", jwtPayload.getString("user_id"))
                .add("user_displayname", jwtPayload.getString("user_displayname"))
                .add("email_verified", String.valueOf(jwtPayload.getBoolean("email_verified", false)));
        if (jwtPayload.containsKey("group")) {
            userInfo.add("group", jwtPayload.get("group"));
        }
        if (jwtPayload.containsKey("fusabaseClaims")) {
            addFusabaseClaims(userInfo, jwtPayload.getString("fusabaseClaims"));
        }
        return userInfo.build();
    }

    /**
     * The claim is a string holding a JSON object written with single quotes, so every single
     * quote is turned into a double quote before parsing. Anything that is then not a JSON object
     * is a 403. Example: "{'tier':'gold'}" is added as claim {"tier":"gold"}.
     */
    private static void addFusabaseClaims(JsonObjectBuilder userInfo,
                                          String serializedClaims) throws FlowException {
        if (serializedClaims.isBlank()) {
            return;
        }

        try (JsonReader reader = Json.createReader(new StringReader(serializedClaims.replace('\'', '"')))) {
            JsonObject claims = reader.readObject();
            userInfo.add("claim", claims);
        } catch (RuntimeException e) {
            throw new FlowException(403, "Invalid Token");
        }
    }

    /**
     * Returns the first string entry of amr that equals TOTP, SMS or PUSH (ignoring case), in
     * lower case. With required true, a missing amr or no such entry is a 403; otherwise it
     * returns "", which leaves the second-factor claim out. Example: amr ["pwd","Sms"] gives
     * "sms".
     */
    private static String extractMfaFactor(String idcsToken, boolean required) throws FlowException {
        String[] jwtParts = idcsToken.split("\\.");
        JsonObject jwtPayload = Json.createReader(base64UrlDecode(jwtParts[1])).readObject();
        JsonArray authenticationMethods = jwtPayload.getJsonArray("amr");
        if (authenticationMethods == null) {
            return required ? invalidMfaFactor() : "";
        }

        for (JsonValue method : authenticationMethods) {
            if (method.getValueType() != JsonValue.ValueType.STRING) {
                continue;
            }
            String factor = ((JsonString) method).getString();
            if ("TOTP".equalsIgnoreCase(factor) || "SMS".equalsIgnoreCase(factor) || "PUSH".equalsIgnoreCase(factor)) {
                return factor.toLowerCase(Locale.ROOT);
            }
        }
        return required ? invalidMfaFactor() : "";
    }

    /**
     * Declared to return String so it can stand in the conditional expressions above, but it
     * always throws a 403.
     */
    private static String invalidMfaFactor() throws FlowException {
        throw new FlowException(403, "Invalid Token");
    }

    /**
     * Maps an identity-provider name from the token to a short login method. The display-name
     * prefixes are checked first, then the oidc_/saml_ suffix rule, then exact names in the local
     * map, and any other name, such as "Username-Password", comes back unchanged.
     */
    static String returnAuthMethod(String loginMethod) {
        Map<String, String> supportedLoginMethods = Map.ofEntries(
                Map.entry("google-idcs", "google"),
                Map.entry("facebook-idcs", "facebook"),
                Map.entry("github-idcs", "github"));
        for (var entry : PROJECT_SOCIAL_PROVIDER_PREFIXES.entrySet()) {
            if (loginMethod.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }

        // Strip the 37-character "-<id>" suffix from OIDC and SAML provider names
        if (loginMethod.startsWith("oidc_") || loginMethod.startsWith("saml_")) {
            // Example: "oidc_acme" followed by '-' and 36 more characters is 46 long, so separator
            // is 9, charAt(9) is '-', and "oidc_acme" is returned. A shorter name gives separator
            // of 0 or less, or a character other than '-', and falls through to the map lookup.
            int separator = loginMethod.length() - 37;
            if (separator > 0 && loginMethod.charAt(separator) == '-') {
                return loginMethod.substring(0, separator);
            }
        }

        // Exact, case-sensitive lookup of the "-idcs" provider names.
        return supportedLoginMethods.getOrDefault(loginMethod, loginMethod);
    }

    /**
     * The project id is prefixed with no separator, which gives the custom scopes requested in
     * both token grants.
     */
    private String customScope(String scope) {
        return project.getProjectId() + scope;
    }

    /**
     * URLEncoder encodes for forms and turns spaces into '+', so swapping '+' for %20 makes the
     * result fit a path segment. A literal '+' in the input is already %2B at that point and is
     * left alone.
     */
    private static String pathEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Form encoding for request bodies, where '+' for a space is the expected form.
     */
    private static String formEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * The value is trimmed before the check and returned trimmed, so surrounding whitespace in the
     * config is not sent to IDCS.
     */
    private static String getRequiredConfigValue(JsonObject idcsConfig, String key) throws FlowException {
        String value = idcsConfig.getString(key, "").trim();
        if (value.isEmpty()) {
            throw new FlowException(500, "IDCS configuration not found");
        }
        return value;
    }

    /**
     * Map.ofEntries gives no iteration order, but no name can start with two of these distinct
     * prefixes, so the order does not change the result.
     */
    private static final Map<String, String> PROJECT_SOCIAL_PROVIDER_PREFIXES = Map.ofEntries(
            Map.entry("Google - ", "google"),
            Map.entry("Facebook - ", "facebook"),
            Map.entry("GitHub - ", "github"));
    /**
     * Package-visible; used both as the scope for reading the project's own token and as the word
     * that the IDCS access token's scope or scp claim must contain.
     */
    static final String BAAS_AUTH_SCOPE = "baas-auth";
    private final BAAS.Project project;
    private final Log log;
    private final HttpClient httpClient;
    private final BAASHttpClients httpClients;
    private final String domainURL;
    private final String clientID;
    /**
     * Holds the Base64 of clientID:clientSecret; newFormRequest reads it for each Basic header.
     */
    private final SecureCredential credential;
    private static final String IDCS_USER_SUBJECT_TYPE = "user";
    private static final String IDCS_TOKEN_TYPE = "AT";
    private static final String AUTHN_TOKEN_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final String IDCS_MYSCOPES_SCOPE = "urn:opc:idm:__myscopes__";
    private static final String OFFLINE_ACCESS_SCOPE = "offline_access";
    private static final String REFRESH_TOKEN_GRANT = "refresh_token";
    /**
     * Upstream status that mfaLimitException turns into a client-visible rate-limit error.
     */
    private static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;

    /**
     * Carries everything the HTTP layer needs: the status to send, a message meant for the client,
     * an operation name for logs, the upstream IDCS status and whether the error was already
     * logged. The public constructors default the operation to "" and the upstream status to the
     * client status.
     */
    public static final class FlowException extends Exception {
        public final int statusCode;
        private final String clientMessage;
        private final String operation;
        private final int upstreamStatusCode;
        private final boolean logged;

        public FlowException(int statusCode, String message) {
            this(statusCode, message, "", statusCode);
        }

        public FlowException(int statusCode, String message, String operation) {
            this(statusCode, message, operation, statusCode);
        }

        public FlowException(int statusCode, String message, String operation, int upstreamStatusCode) {
            this(statusCode, message, operation, upstreamStatusCode, false);
        }

        /**
         * Used wherever the failure has just been written to the log, so that handlers checking
         * wasLogged can skip logging it again.
         */
        static FlowException alreadyLogged(int statusCode,
                                           String message,
                                           String operation,
                                           int upstreamStatusCode) {
            return new FlowException(statusCode, message, operation, upstreamStatusCode, true);
        }

        private FlowException(int statusCode,
                              String message,
                              String operation,
                              int upstreamStatusCode,
                              boolean logged) {
            super(message);
            this.statusCode = statusCode;
            this.clientMessage = message;
            this.operation = operation;
            this.upstreamStatusCode = upstreamStatusCode;
            this.logged = logged;
        }

        public String getClientMessage() {
            return clientMessage;
        }

        public String getOperation() {
            return operation;
        }

        public int getUpstreamStatusCode() {
            return upstreamStatusCode;
        }

        boolean wasLogged() {
            return logged;
        }
    }

    /**
     * Either a finished login, with tokenResponse set and empty state, factors and error, or a
     * continuation with tokenResponse null plus a requestState, factors and an error code naming
     * what is required. requiresContinuation tests only the null token, so it holds for both MFA
     * kinds.
     */
    static final class AuthenticationResult {
        private final PLSQLResponse tokenResponse;
        private final String requestState;
        private final JsonArray factors;
        private final JsonArray nextOperations;
        private final String error;
        private final String userGuid;

        static AuthenticationResult token(PLSQLResponse tokenResponse) {
            return new AuthenticationResult(
                    tokenResponse,
                    "",
                    Json.createArrayBuilder().build(),
                    Json.createArrayBuilder().build(),
                    "",
                    "");
        }

        /**
         * Defaults nextOperations to an empty array for callers that have no nextOp list.
         */
        static AuthenticationResult mfaRequired(String requestState, JsonArray factors) {
            return mfaRequired(requestState, factors, Json.createArrayBuilder().build());
        }

        static AuthenticationResult mfaRequired(String requestState,
                                                JsonArray factors,
                                                JsonArray nextOperations) {
            return new AuthenticationResult(
                    null,
                    requestState,
                    factors,
                    nextOperations,
                    MFA_REQUIRED,
                    "");
        }

        /**
         * The only factory that sets userGuid; its nextOperations is always empty.
         */
        static AuthenticationResult mfaEnrollmentRequired(String requestState,
                                                          String userGuid,
                                                          JsonArray factors) {
            return new AuthenticationResult(
                null,
                requestState,
                factors,
                Json.createArrayBuilder().build(),
                MFA_ENROLLMENT_REQUIRED,
                userGuid);
        }

        /**
         * Separates a challenge from an enrollment continuation, since both have a null token.
         */
        boolean isMfaRequired() {
            return MFA_REQUIRED.equals(error);
        }

        boolean requiresContinuation() {
            return tokenResponse == null;
        }

        PLSQLResponse getTokenResponse() {
            return tokenResponse;
        }

        String getRequestState() {
            return requestState;
        }

        JsonArray getFactors() {
            return factors;
        }

        JsonArray getNextOperations() {
            return nextOperations;
        }

        String getError() {
            return error;
        }

        String getUserGuid() {
            return userGuid;
        }

        private AuthenticationResult(PLSQLResponse tokenResponse,
                                     String requestState,
                                     JsonArray factors,
                                     JsonArray nextOperations,
                                     String error,
                                     String userGuid) {
            this.tokenResponse = tokenResponse;
            this.requestState = requestState;
            this.factors = factors;
            this.nextOperations = nextOperations;
            this.error = error;
            this.userGuid = userGuid;
        }
    }

    /**
     * Error codes stored in AuthenticationResult to tell the two kinds of continuation apart.
     */
    private static final String MFA_REQUIRED = "MFA_REQUIRED";
    private static final String MFA_ENROLLMENT_REQUIRED = "MFA_ENROLLMENT_REQUIRED";
    /**
     * Operation names attached to FlowException and log messages.
     */
    private static final String OPERATION_IDCS_REQUEST = "idcsRequest";
    private static final String OPERATION_AUTHENTICATION_API = "authenticationApi";
    private static final String OPERATION_AUTHN_TOKEN_GRANT = "authnTokenGrant";
    private static final String OPERATION_GENERATE_BAAS_TOKEN = "generateBaasToken";
    private static final String OPERATION_MFA_ENROLLMENT = "mfaEnrollment";
    private static final String OPERATION_REGISTER_USER = "registerUser";
    private static final String OPERATION_JWKS = "jwks";
    private static final String OPERATION_OPENID_CONFIGURATION = "openidConfiguration";
    private static final String OPERATION_REFRESH_GRANT = "refreshGrant";
    private static final String OPERATION_REVOKE_REFRESH_TOKEN = "revokeRefreshToken";
    private static final String OPERATION_SERVICE_TOKEN = "serviceToken";
    private static final String OPERATION_VERIFY_SIGNATURE = "verifySignature";
    /**
     * Space-separated scopes granted to the project token; unlike customScope, they carry no
     * project-id prefix.
     */
    private static final String ONPREM_SCOPE = "baas-database baas-auth baas-storage";

    /**
     * Token lifetime passed unchanged to generateOnPremToken for every project token minted here.
     */
    private static final Integer ONPREM_TOK_TTL = 3600;
}
