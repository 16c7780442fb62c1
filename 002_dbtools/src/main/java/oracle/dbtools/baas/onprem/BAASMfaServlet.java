/*
 * Serves the multi-factor endpoints of one project: creating an MFA session, enrolling TOTP and
 * SMS factors, listing and deleting factors, sending SMS sign-in codes, and checking a second
 * factor to issue a sign-in token. Each HTTP method reads the matched route name and passes
 * control to a handler. Most handlers authenticate through the auth envelope, but sign-in verify
 * and SMS send use a challenge id plus an MFA session token instead. Short-lived state is kept as
 * JSON rows in baas_social_states, valid for ten minutes; factors, TOTP secrets, auth profiles,
 * rate limits and tokens come from PL/SQL calls that return a status and a JSON body. Enrollment
 * needs createSession, then enroll start, then enroll verify on the same challenge id; SMS sign-in
 * needs a send before the verify.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Seven routes, each with a name that the do* methods compare against to choose a handler. The
 * :project_id segment is part of every template, and :factor_id is read only by the delete route.
 * Enroll start and enroll verify each serve both TOTP and SMS, and the body or stored session
 * state chooses the factor.
 */
@Dispatches({
        @PathTemplate(
                name = BAASMfaServlet.CREATE_SESSION,
                methods = "GET",
                value = "/_/baas-services/idm/onprem/:project_id/mfa/createSession"
        ),
        @PathTemplate(
                name = BAASMfaServlet.MFA_ENROLL_START,
                methods = "POST",
                value = "/_/baas-services/idm/onprem/:project_id/authenticate/mfa/enroll/start"
        ),
        @PathTemplate(
                name = BAASMfaServlet.MFA_ENROLL_VERIFY,
                methods = "POST",
                value = "/_/baas-services/idm/onprem/:project_id/authenticate/mfa/enroll/verify"
        ),
        @PathTemplate(
                name = BAASMfaServlet.ENROLLMENT_OPTIONS,
                methods = "GET",
                value = "/_/baas-services/idm/onprem/:project_id/mfa/enrollment-options"
        ),
        @PathTemplate(
                name = BAASMfaServlet.DELETE_FACTOR,
                methods = "DELETE",
                value = "/_/baas-services/idm/onprem/:project_id/mfa/factors/:factor_id"
        ),
        @PathTemplate(
                name = BAASMfaServlet.CHALLENGE_VERIFY,
                methods = "POST",
                value = "/_/baas-services/idm/onprem/:project_id/authenticate/mfa/verify"
        ),
        @PathTemplate(
                name = BAASMfaServlet.SMS_CHALLENGE_SEND,
                methods = "POST",
                value = "/_/baas-services/idm/onprem/:project_id/mfa/challenge/sms/send"
        )
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({ BAASApiKeyVerifier.class, BAASAppCheckVerifier.class })
public class BAASMfaServlet extends BAASOperationServlet {
    // AUTH is the key of the object inside the verified auth envelope, and SUB inside that object
    // holds the caller's email, which this class uses as the user key everywhere.
    private static final String AUTH = "auth";
    private static final String SUB = "sub";

    // Provider value stored with each TOTP factor, passed as the fourth input of the TOTP add
    // call.
    private static final String TOTP_PROVIDER = "baas_totp";
    // Stored as the provider of an SMS factor and matched against the SMS auth profile;
    // activeFactorType maps both this value and VONAGE_PROVIDER to the "sms" factor type.
    private static final String TWILIO_PROVIDER = "twilio";
    private static final String VONAGE_PROVIDER = "vonage";
    // Used when the enrollment state has no displayName or a blank one; the SMS default is the
    // only name an SMS factor ever receives, because SMS verify passes an empty object to
    // smsDisplayName.
    private static final String DEFAULT_TOTP_DISPLAY_NAME = "Authenticator app";
    private static final String DEFAULT_SMS_DISPLAY_NAME = "Mobile phone";
    // Scope passed to the sign-in token call when the stored session has no "scope" field, which
    // is the case for sessions created by handleCreateSession.
    private static final String DEFAULT_SCOPE = "baas-database baas-storage";
    private static final String INVALID_REQUEST_BODY = "Invalid Request Body";
    private static final String INVALID_MFA_SESSION = "Invalid MFA session";
    private static final String INVALID_PHONE_NUMBER = "Invalid phone number";
    private static final String SMS_CHALLENGE_UNAVAILABLE = "SMS challenge delivery is not available";
    // The text states 30 seconds, so it has to be kept in step with SMS_RESEND_COOLDOWN_SECONDS.
    private static final String SMS_RESEND_COOLDOWN_MESSAGE = "Please wait 30 seconds before requesting another SMS code";
    private static final String SMS_SEND_LIMIT_MESSAGE = "SMS request limit exceeded";
    private static final String MFA_VERIFICATION_LIMIT_MESSAGE = "MFA verification attempt limit exceeded";

    // POST bodies larger than 8 KiB are refused with 413 before any route logic runs.
    private static final int MAX_BODY_BYTES = 8 * 1024;
    // Upper bound, in bytes, on the stored TOTP secret after Base64 decoding and before it is
    // unwrapped; anything outside 1..1024 is treated as no secret.
    private static final int MAX_SECRET_BYTES = 1024;
    // Length cap on the provider credential for both SMS providers, and on the Vonage api key.
    private static final int MAX_SMS_AUTH_TOKEN_LENGTH = 256;
    // Twenty random bytes are 160 bits, which is exactly 32 base32 characters, so the shared
    // secret shown to the user has no partial group.
    private static final int TOTP_SECRET_BYTES = 20;
    private static final int TOTP_DIGITS = 6;
    // Length of one TOTP time step; verifyTotpCode divides the epoch second by this to get the
    // HMAC counter.
    private static final int TOTP_PERIOD_SECONDS = 30;
    private static final int TOTP_ENROLLMENT_TTL_SECONDS = 600;
    // Only sent to the client as verificationTtlSeconds; the actual lifetime comes from the
    // ten-minute interval inside the SQL constants, which has to be changed separately.
    private static final int SMS_VERIFICATION_TTL_SECONDS = 600;
    // Status for the resend cooldown; the servlet constants have no name for 429.
    private static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;
    // Limit per challenge row; both SMS enroll start and SMS sign-in send raise the stored
    // smsSendCount by one on each successful store.
    private static final int MAX_SMS_SENDS_PER_CHALLENGE = 3;
    // Minimum gap in seconds between two SMS sends on the same challenge, measured from
    // lastSmsSentAtEpochSeconds.
    private static final int SMS_RESEND_COOLDOWN_SECONDS = 30;
    // Wrong six-digit codes allowed per challenge; the fifth one deletes the challenge row, so the
    // stored count stops at four.
    private static final int MAX_MFA_VERIFICATION_FAILURES = 5;
    // Lifetime in seconds passed to the sign-in token procedure.
    private static final int TOKEN_TTL_SECONDS = 3600;
    private static final int MAX_SMS_FACTORS_PER_USER = 2;
    // Display names longer than this, after trimming, make displayName return null, and the caller
    // answers 400.
    private static final int MAX_DISPLAY_NAME_LENGTH = 128;
    // Maximum number of characters of a rate-limit response that logDetail keeps.
    private static final int MAX_LOG_DETAIL_CHARS = 500;
    // Thirty-two random bytes give a 43-character unpadded base64url token.
    private static final int MFA_SESSION_TOKEN_BYTES = 32;

    // Injected constructor; it builds the provider-switching SMS sender from the shared HTTP
    // clients, so real sends go to whichever provider the SMS profile names.
    @Inject
    BAASMfaServlet(
            Connection conn,
            Log log,
            PathTemplates pathTemplates,
            CryptoAgent crypto,
            BAASHttpClients httpClients
    ) {
        this(conn, log, pathTemplates, crypto, new ProviderSmsSender(httpClients, log));
    }

    // Accepts any SmsSender, so SMS delivery can be replaced; a null sender fails at construction
    // rather than on the first send.
    BAASMfaServlet(
            Connection conn,
            Log log,
            PathTemplates pathTemplates,
            CryptoAgent crypto,
            SmsSender smsSender
    ) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.smsSender = Objects.requireNonNull(smsSender);
    }

    @Override
    protected boolean requiresOwnerForServiceUri() {
        return false;
    }

    // Handles the two GET routes, createSession and enrollment-options. Both need a valid auth
    // envelope, and any other name gets 404.
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        long started = System.nanoTime();
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        String routeName = matched.name();
        logMfaEvent(routeName, "request-start", started);
        // requireAuth has already written the 401 when it returns null, so the method only
        // returns.
        JsonObject auth = requireAuth(req, resp);
        if (auth == null) {
            logMfaReject(routeName, "auth-failed", HttpServletResponse.SC_UNAUTHORIZED, started);
            return;
        }
        if (CREATE_SESSION.equals(routeName)) {
            logMfaEvent(routeName, "dispatch", started);
            handleCreateSession(resp, auth);
            return;
        }
        // Passes the PL/SQL status and body straight through; a null result from a database
        // failure becomes a 500 in sendPLSQLResponse.
        if (ENROLLMENT_OPTIONS.equals(routeName)) {
            PLSQLResponse response = mfaFactors(auth);
            logMfaStatus(routeName, "mfa-factors-response", started, response);
            sendPLSQLResponse(resp, response);
            return;
        }
        logMfaReject(routeName, "unknown-endpoint", HttpServletResponse.SC_NOT_FOUND, started);
        BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Unknown MFA endpoint");
    }

    // Reads and size-checks the body for every POST before routing, so even an unknown route with
    // an oversized body gets 413 rather than 404.
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        long started = System.nanoTime();
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        String routeName = matched.name();
        logMfaEvent(routeName, "request-start", started);
        final JsonObject body;
        // safeReadBody throws BodyTooLargeException past MAX_BODY_BYTES; any other runtime
        // failure, such as bad JSON, becomes a 400 with a fixed message in the next catch.
        try {
            body = BAAS.Request.safeReadBody(req, MAX_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            logMfaReject(routeName, "body-too-large", HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, started);
            BAAS.Response.onError(
                    resp,
                    HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                    e.getMessage()
            );
            return;
        } catch (RuntimeException e) {
            logMfaReject(routeName, "invalid-request-body", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        logMfaEvent(routeName, "body-read", started);
        // Challenge verify and SMS send are handled before requireAuth: they are authenticated by
        // the challenge id and MFA session token in the body, not by the auth envelope.
        if (CHALLENGE_VERIFY.equals(routeName)) {
            handleChallengeVerify(req, resp, body);
            return;
        }
        if (SMS_CHALLENGE_SEND.equals(routeName)) {
            handleSmsChallengeSend(req, resp, body);
            return;
        }
        // The two enrollment routes need both a valid auth envelope and, inside the handlers, an
        // MFA session that belongs to the same email.
        JsonObject auth = requireAuth(req, resp);
        if (auth == null) {
            logMfaReject(routeName, "auth-failed", HttpServletResponse.SC_UNAUTHORIZED, started);
            return;
        }

        if (TOTP_ENROLL_START.equals(routeName)) {
            handleMfaEnrollmentStart(req, resp, auth, body);
            return;
        }
        if (TOTP_ENROLL_VERIFY.equals(routeName)) {
            handleMfaEnrollmentVerify(req, resp, auth, body);
            return;
        }
        logMfaReject(routeName, "unknown-endpoint", HttpServletResponse.SC_NOT_FOUND, started);
        BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Unknown MFA endpoint");
    }

    // Only the delete-factor route uses DELETE, so the route name is not checked and every log
    // entry uses DELETE_FACTOR.
    @Override
    public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        long started = System.nanoTime();
        logMfaEvent(DELETE_FACTOR, "request-start", started);
        JsonObject auth = requireAuth(req, resp);
        if (auth == null) {
            logMfaReject(DELETE_FACTOR, "auth-failed", HttpServletResponse.SC_UNAUTHORIZED, started);
            return;
        }
        // A blank factor_id gets the same 400 message as a bad body; the PL/SQL call decides
        // whether the factor belongs to the caller's email.
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        final String factorId = matched.parameters().get("factor_id");
        if (isBlank(factorId)) {
            logMfaReject(DELETE_FACTOR, "missing-factor-id", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        PLSQLResponse response = deleteFactor(auth, factorId);
        logMfaStatus(DELETE_FACTOR, "delete-factor-response", started, response);
        sendPLSQLResponse(resp, response);
    }

    // Returns the inner "auth" object of a verified envelope, or writes a 401 and returns null.
    // Every failure path gives the same "Invalid authorization header" message.
    private JsonObject requireAuth(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        long started = System.nanoTime();
        logMfaEvent("AUTH", "auth-verify-start", started);
        try (InputStream authIn = BAAS.Request.getAuthIfValid(conn, log, req)) {
            // A null stream from getAuthIfValid throws here and is caught below, so a missing or
            // invalid credential ends in the 401 branch.
            Objects.requireNonNull(authIn);
            JsonObject authEnvelope = BAAS.Request.readBody(authIn);
            JsonObject auth = authEnvelope.getJsonObject(AUTH);
            // The envelope must contain an "auth" object with a non-blank "sub", because
            // email(auth) later reads "sub" without a default and would throw otherwise.
            if (auth == null || isBlank(auth.getString(SUB, ""))) {
                logMfaReject("AUTH", "invalid-auth-envelope", HttpServletResponse.SC_UNAUTHORIZED, started);
                BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization header");
                return null;
            }
            logMfaEvent("AUTH", "auth-verify-complete", started);
            return auth;
        } catch (Exception e) {
            logMfaReject("AUTH", "auth-verify-failed", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization header");
            return null;
        }
    }

    // Starts an MFA session for the authenticated caller. The challenge id is a random UUID and
    // the session token is 32 random bytes, and only a SHA-256 hash of the token is stored. The
    // plain token leaves the server once, in this response.
    private void handleCreateSession(HttpServletResponse resp, JsonObject auth) throws IOException {
        long started = System.nanoTime();
        logMfaEvent(CREATE_SESSION, "handler-start", started);
        String challengeId = UUID.randomUUID().toString();
        String sessionToken = newMfaSessionToken();
        // The stored row has no authPayload or scope, so a later sign-in token built from this
        // session uses the synthetic payload and DEFAULT_SCOPE.
        if (!storeMfaSession(challengeId, sessionToken, email(auth), uuid(auth))) {
            logMfaReject(CREATE_SESSION, "session-store-failed", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
            return;
        }
        JsonObject response = Json.createObjectBuilder()
                .add("challengeId", challengeId)
                .add("mfaSessionToken", sessionToken)
                .build();
        logMfaEvent(CREATE_SESSION, "handler-complete", started);
        BAAS.Response.onSuccess(resp, response);
    }

    // Chooses enrollment by the body's "factor" field, case-insensitively: "totp" or " Sms " both
    // work after trim and upper-casing. Anything else, including a missing field, gets 400.
    private void handleMfaEnrollmentStart(
            HttpServletRequest req,
            HttpServletResponse resp,
            JsonObject auth,
            JsonObject body
    ) throws IOException {
        String factor = body.getString("factor", "").trim().toUpperCase(java.util.Locale.ROOT);
        if ("TOTP".equals(factor)) {
            handleTotpEnrollStart(resp, auth, body);
            return;
        }
        if ("SMS".equals(factor)) {
            handleSmsEnrollStart(req, resp, auth, body);
            return;
        }
        BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
    }

    // Creates a TOTP factor and returns its base32 secret. Checks run in order: required fields,
    // then session ownership, then the project's TOTP switch. The factor is added through PL/SQL
    // with the secret encrypted, and its id is recorded in the session under mfaEnrollment so
    // enroll verify can match it.
    private void handleTotpEnrollStart(
            HttpServletResponse resp,
            JsonObject auth,
            JsonObject body
    ) throws IOException {
        long started = System.nanoTime();
        logMfaEvent(TOTP_ENROLL_START, "handler-start", started);
        if (!hasString(body, "challengeId") || !hasString(body, "mfaSessionToken")) {
            logMfaReject(TOTP_ENROLL_START, "missing-session-fields", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        // The session must exist, still be within ten minutes, match the token hash and project,
        // and belong to the same email as the auth envelope.
        MfaSession session = readMfaSession(body.getString("challengeId"), body.getString("mfaSessionToken"));
        if (session == null || !email(auth).equals(session.email())) {
            logMfaReject(TOTP_ENROLL_START, "invalid-mfa-session", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, INVALID_MFA_SESSION);
            return;
        }
        // TOTP is allowed only when the project's stored TOTP configuration has active == 1; a
        // lookup failure counts as disabled.
        if (!isTotpEnabled()) {
            logMfaReject(TOTP_ENROLL_START, "totp-disabled", HttpServletResponse.SC_FORBIDDEN, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "TOTP is not enabled");
            return;
        }
        // The random bytes are encoded once; the same base32 string is stored encrypted and
        // returned to the user as sharedSecret.
        byte[] secretBytes = new byte[TOTP_SECRET_BYTES];
        secureRandom.nextBytes(secretBytes);
        String secret = base32Encode(secretBytes);
        logMfaEvent(TOTP_ENROLL_START, "secret-generated", started);

        PLSQLResponse response = addTotpFactor(auth, secret);
        if (response != null && response.getStatusCode() == HttpServletResponse.SC_OK) {
            JsonObject dbResponse = response.getResponse();
            // A 200 without a factor_id, or a failed session update, both give 500; the factor row
            // created by the call is left as is.
            String factorId = dbResponse == null ? "" : dbResponse.getString("factor_id", "");
            if (factorId.isBlank() || !storeEnrollmentState(
                    body.getString("challengeId"),
                    session,
                    factorId,
                    "TOTP",
                    body.getString("displayName", "")
            )) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
                return;
            }
            // The response carries the secret only here; enroll verify never returns it again.
            JsonObject payload = enrollmentResponse("PENDING", factorId, "PENDING", "TOTP", secret)
                    .build();
            logMfaEvent(TOTP_ENROLL_START, "handler-complete", started);
            BAAS.Response.onSuccess(resp, payload);
            return;
        }
        logMfaStatus(TOTP_ENROLL_START, "add-factor-response", started, response);
        sendPLSQLResponse(resp, response);
    }

    // Starts SMS enrollment. It builds the phone number from country code and mobile number,
    // applies the send cap, cooldown and database rate limit, then stores a separate verification
    // row holding a hash of a new six-digit code. The code is sent by SMS, and the session's
    // mfaEnrollment is pointed at the new verification id.
    private void handleSmsEnrollStart(
            HttpServletRequest req,
            HttpServletResponse resp,
            JsonObject auth,
            JsonObject body
    ) throws IOException {
        long started = System.nanoTime();
        logMfaEvent(SMS_ENROLL_START, "handler-start", started);
        if (!hasString(body, "countryCode")
                || !hasString(body, "mobileNumber")
                || !hasString(body, "challengeId")
                || !hasString(body, "mfaSessionToken")) {
            logMfaReject(SMS_ENROLL_START, "missing-required-fields", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        // The trimmed challenge id is used for both the session lookup and the later writes, so
        // surrounding spaces in the body do not split state across two ids.
        String challengeId = body.getString("challengeId").trim();
        MfaSession session = readMfaSession(challengeId, body.getString("mfaSessionToken"));
        if (session == null || !email(auth).equals(session.email())) {
            logMfaReject(SMS_ENROLL_START, "invalid-mfa-session", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, INVALID_MFA_SESSION);
            return;
        }
        String countryCode = body.getString("countryCode").trim();
        // Country code and number are joined without a separator, e.g. "+1" and "2345678" give
        // "+12345678", which then has to match the E.164-style pattern of up to 15 digits after
        // "+".
        String phoneNumber = countryCode + body.getString("mobileNumber").trim();
        // The country code is checked on its own as "+" followed by one to three digits with no
        // leading zero, so a mobile number that itself begins with "+" is rejected by the joined
        // check.
        if (!isValidCountryCode(countryCode) || !isValidPhoneNumber(phoneNumber)) {
            logMfaReject(SMS_ENROLL_START, "invalid-phone-number", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_PHONE_NUMBER);
            return;
        }
        // A null config covers every reason SMS cannot be used: profile missing or inactive,
        // secret missing or for a different provider, or invalid provider fields.
        SmsProviderConfig config = smsProviderConfig();
        if (config == null) {
            logMfaReject(SMS_ENROLL_START, "sms-provider-disabled", HttpServletResponse.SC_FORBIDDEN, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "SMS is not enabled");
            return;
        }
        logMfaEvent(SMS_ENROLL_START, "sms-provider-loaded", started);
        // The send cap is checked before the cooldown: after three sends the answer is 401 with
        // the limit message, even inside the 30-second window.
        if (smsSendLimitReached(session)) {
            rejectMfaSmsSendLimit(resp, SMS_ENROLL_START, "sms-resend-cap-rejected", started);
            return;
        }
        // Example: a last send at 1000 and a current time of 1020 gives a difference of 20, which
        // is under 30, so the request gets 429; at 1030 it is allowed.
        if (smsSendCooldownActive(session, Instant.now().getEpochSecond())) {
            rejectMfaSmsCooldown(resp, SMS_ENROLL_START, "sms-cooldown-rejected", started);
            return;
        }
        // The database rate limit runs only after the local cap and cooldown checks pass, under
        // the mfa_sms_enroll operation name and keyed by the caller's email and addresses.
        PLSQLResponse sendLimit = enforceRateLimit(req, email(auth), SMS_ENROLL_RATE_LIMIT_OPERATION);
        if (sendLimit == null || sendLimit.getStatusCode() != HttpServletResponse.SC_OK) {
            logMfaStatus(SMS_ENROLL_START, "send-rate-limit-response", started, sendLimit);
            sendPLSQLResponse(resp, sendLimit);
            return;
        }
        logMfaEvent(SMS_ENROLL_START, "send-rate-limit-ok", started);
        // The id of a verification row from an earlier send on this challenge is kept, so that row
        // can be deleted, but only after the new send and state update succeed.
        JsonObject enrollment = session.data().getJsonObject("mfaEnrollment");
        String previousVerificationId = enrollment != null && "SMS".equals(enrollment.getString("factor", ""))
                ? enrollment.getString("factorId", "")
                : "";

        // The verification id becomes the factorId the client gets back and later sends to enroll
        // verify; it is a separate row from the challenge row.
        String verificationId = UUID.randomUUID().toString();
        String code = newSmsCode();
        // The code is stored only as SHA-256 of verificationId + ":" + code, so a code matches
        // only under the verification id it was issued with.
        if (!storeSmsVerification(verificationId, session, challengeId, phoneNumber, code)) {
            logMfaReject(SMS_ENROLL_START, "verification-store-failed", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
            return;
        }
        logMfaEvent(SMS_ENROLL_START, "verification-stored", started);
        logMfaEvent(SMS_ENROLL_START, "sms-send-start", started);
        // If the provider refuses, the new verification row is deleted and the session is not
        // changed, so a failed send does not count against the send cap or start the cooldown.
        if (!smsSender.send(config, phoneNumber, code)) {
            removeMfaSession(verificationId);
            logMfaReject(
                    SMS_ENROLL_START,
                    "sms-send-failed",
                    HttpServletResponse.SC_BAD_GATEWAY,
                    started
            );
            BAAS.Response.onError(
                    resp,
                    HttpServletResponse.SC_BAD_GATEWAY,
                    SMS_CHALLENGE_UNAVAILABLE
            );
            return;
        }
        // Saving the send count and time here, after the send, is what makes the cap and cooldown
        // apply to later requests; if the save fails the verification row is deleted and the
        // client gets 500.
        if (!storeSmsEnrollmentState(challengeId, session, verificationId, Instant.now().getEpochSecond())) {
            removeMfaSession(verificationId);
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
            return;
        }
        // Deleting the earlier verification row means only the most recently sent code can finish
        // enrollment.
        if (!previousVerificationId.isBlank()) {
            removeMfaSession(previousVerificationId);
        }
        logMfaEvent(SMS_ENROLL_START, "handler-complete", started);
        BAAS.Response.onSuccess(
                resp,
                enrollmentResponse("PENDING", verificationId, "PENDING", "SMS", "").build()
        );
    }

    // Dispatches enroll verify by the factor recorded in the session, not by anything the client
    // names. The body's factorId must equal the stored mfaEnrollment factorId: a TOTP factor id
    // for TOTP, or the verification id for SMS.
    private void handleMfaEnrollmentVerify(
            HttpServletRequest req,
            HttpServletResponse resp,
            JsonObject auth,
            JsonObject body
    ) throws IOException {
        if (!hasString(body, "challengeId")
                || !hasString(body, "mfaSessionToken")
                || !hasString(body, "factorId")
                || !hasString(body, "otpCode")) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        MfaSession session = readMfaSession(body.getString("challengeId"), body.getString("mfaSessionToken"));
        if (session == null || !email(auth).equals(session.email())) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, INVALID_MFA_SESSION);
            return;
        }
        // A session with no pending enrollment, or with a different factor id, gets 400 rather
        // than 401.
        JsonObject enrollment = session.data().getJsonObject("mfaEnrollment");
        if (enrollment == null || !body.getString("factorId").equals(enrollment.getString("factorId", ""))) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        if ("TOTP".equals(enrollment.getString("factor", ""))) {
            handleTotpEnrollVerify(req, resp, auth, body, session, enrollment);
            return;
        }
        if ("SMS".equals(enrollment.getString("factor", ""))) {
            handleSmsEnrollVerify(req, resp, auth, body, session);
            return;
        }
        BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
    }

    // Completes SMS enrollment. It checks the failure cap and verify rate limit, then matches the
    // code against the verification row. On a match the SMS factor is created from the phone
    // number stored in that row, not from anything in this request, and both the verification row
    // and the challenge row are deleted.
    private void handleSmsEnrollVerify(
            HttpServletRequest req,
            HttpServletResponse resp,
            JsonObject auth,
            JsonObject body,
            MfaSession session
    ) throws IOException {
        long started = System.nanoTime();
        logMfaEvent(SMS_ENROLL_VERIFY, "handler-start", started);
        if (!hasString(body, "factorId") || !hasString(body, "otpCode")) {
            logMfaReject(SMS_ENROLL_VERIFY, "missing-required-fields", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        String challengeId = body.getString("challengeId").trim();
        // Once four failures are recorded, the fifth wrong code deletes the row; this check covers
        // a row that somehow still holds a count of five or more.
        if (verificationLimitReached(session)) {
            rejectMfaVerificationLimit(resp, SMS_ENROLL_VERIFY, "mfa-verification-cap-rejected", started);
            return;
        }
        PLSQLResponse rateLimit = enforceVerifyRateLimit(req, email(auth));
        if (rateLimit == null || rateLimit.getStatusCode() != HttpServletResponse.SC_OK) {
            logMfaStatus(SMS_ENROLL_VERIFY, "verify-rate-limit-response", started, rateLimit);
            sendPLSQLResponse(resp, rateLimit);
            return;
        }
        logMfaEvent(SMS_ENROLL_VERIFY, "verify-rate-limit-ok", started);
        SmsProviderConfig smsConfig = smsProviderConfig();
        if (smsConfig == null) {
            logMfaReject(SMS_ENROLL_VERIFY, "sms-provider-disabled", HttpServletResponse.SC_FORBIDDEN, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "SMS is not enabled");
            return;
        }
        // readSmsVerification rejects codes that are not exactly six digits before any query, so
        // they never reach the hash comparison.
        SmsVerification verification = readSmsVerification(
                body.getString("factorId"),
                challengeId,
                body.getString("otpCode")
        );
        // Only six-digit guesses are counted, so malformed input cannot use up the five attempts.
        // The factor id is passed so that hitting the cap also deletes the verification row.
        if (verification == null || !session.email().equals(verification.email())) {
            if (isSixDigitOtp(body.getString("otpCode"))
                    && recordVerificationFailure(challengeId, session, body.getString("factorId"))) {
                rejectMfaVerificationLimit(resp, SMS_ENROLL_VERIFY, "mfa-verification-cap-reached", started);
                return;
            }
            logMfaReject(SMS_ENROLL_VERIFY, "invalid-verification-code", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid SMS verification code");
            return;
        }
        logMfaEvent(SMS_ENROLL_VERIFY, "verification-read", started);
        // An empty object is passed, so the name is always DEFAULT_SMS_DISPLAY_NAME and the null
        // branch below is not reached from here.
        String displayName = smsDisplayName(Json.createObjectBuilder().build());
        if (displayName == null) {
            logMfaReject(SMS_ENROLL_VERIFY, "invalid-display-name", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        // The stored provider is whichever provider is configured at verify time, which can differ
        // from the one that sent the code if the profile changed in between.
        PLSQLResponse response = addSmsFactor(
                displayName,
                verification.email(),
                verification.uuid(),
                verification.phoneNumber(),
                smsConfig.provider()
        );
        // Rows are deleted only on success; on a database failure the client can retry with the
        // same code while the rows are still within ten minutes.
        if (response != null && response.getStatusCode() == HttpServletResponse.SC_OK) {
            removeMfaSession(body.getString("factorId"));
            removeMfaSession(challengeId);
        }
        logMfaStatus(SMS_ENROLL_VERIFY, "add-factor-response", started, response);
        sendEnrollmentResponse(resp, response, "SMS");
    }

    // Sends an SMS sign-in code for an existing active factor. The caller proves itself with
    // challenge id and session token only, and the factor must belong to the session's email. The
    // code hash, factor id and phone number are written into the challenge row under smsSignIn
    // before sending.
    private void handleSmsChallengeSend(
            HttpServletRequest req,
            HttpServletResponse resp,
            JsonObject body
    ) throws IOException {
        long started = System.nanoTime();
        logMfaEvent(SMS_CHALLENGE_SEND, "handler-start", started);
        // The factor id is accepted under three key spellings and the first non-blank one wins;
        // stringValue has already trimmed each of them.
        String factorId = firstNonBlank(
                stringValue(body, "factorId"),
                stringValue(body, "factor_id"),
                stringValue(body, "FactorID")
        );
        String challengeId = stringValue(body, "challengeId");
        String mfaSessionToken = stringValue(body, "mfaSessionToken");
        if (isBlank(factorId) || isBlank(challengeId) || isBlank(mfaSessionToken)) {
            logMfaReject(SMS_CHALLENGE_SEND, "missing-required-fields", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        // A session of any email is accepted here; ownership of the factor is checked later by
        // activeSmsFactorPhone using the session's email.
        MfaSession session = readMfaSession(challengeId, mfaSessionToken);
        if (session == null) {
            logMfaReject(SMS_CHALLENGE_SEND, "invalid-mfa-session", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, INVALID_MFA_SESSION);
            return;
        }
        SmsProviderConfig config = smsProviderConfig();
        if (config == null) {
            logMfaReject(SMS_CHALLENGE_SEND, "sms-provider-disabled", HttpServletResponse.SC_FORBIDDEN, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "SMS is not enabled");
            return;
        }
        logMfaEvent(SMS_CHALLENGE_SEND, "sms-provider-loaded", started);
        // The same cap and cooldown as SMS enrollment, read from the challenge row's mfaAttempts,
        // so enrollment and sign-in sends on one challenge share the count of three.
        if (smsSendLimitReached(session)) {
            rejectMfaSmsSendLimit(resp, SMS_CHALLENGE_SEND, "sms-resend-cap-rejected", started);
            return;
        }
        if (smsSendCooldownActive(session, Instant.now().getEpochSecond())) {
            rejectMfaSmsCooldown(resp, SMS_CHALLENGE_SEND, "sms-cooldown-rejected", started);
            return;
        }
        // Rate limited under mfa_sms_signin, keyed by the session's email because this route has
        // no auth envelope.
        PLSQLResponse sendLimit = enforceRateLimit(req, session.email(), SMS_SIGNIN_RATE_LIMIT_OPERATION);
        if (sendLimit == null || sendLimit.getStatusCode() != HttpServletResponse.SC_OK) {
            logMfaStatus(SMS_CHALLENGE_SEND, "send-rate-limit-response", started, sendLimit);
            sendPLSQLResponse(resp, sendLimit);
            return;
        }
        logMfaEvent(SMS_CHALLENGE_SEND, "send-rate-limit-ok", started);
        // Returns null when the factor is missing, inactive, belongs to another email, or has a
        // phone number that fails the format check; all of these get the same 401.
        String phoneNumber = activeSmsFactorPhone(session.email(), factorId.trim());
        if (phoneNumber == null) {
            logMfaReject(SMS_CHALLENGE_SEND, "invalid-factor-id", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid MFA factor id");
            return;
        }
        // For sign-in the code hash is salted with the challenge id, because there is no separate
        // verification row.
        String code = newSmsCode();
        // The send count and time are raised before the provider is called, so if the send fails
        // the stored data has to be put back, as done below.
        if (!storeSmsSigninChallenge(challengeId, session, factorId.trim(), phoneNumber, code, Instant.now().getEpochSecond())) {
            logMfaReject(SMS_CHALLENGE_SEND, "signin-challenge-store-failed", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
            return;
        }
        logMfaEvent(SMS_CHALLENGE_SEND, "signin-challenge-stored", started);
        logMfaEvent(SMS_CHALLENGE_SEND, "sms-send-start", started);
        if (!smsSender.send(config, phoneNumber, code)) {
            // Writing back the session data read at the start restores the old smsSignIn and
            // attempt counts, so a failed send does not count against the cap.
            updateMfaSessionData(challengeId, session.data());
            logMfaReject(
                    SMS_CHALLENGE_SEND,
                    "sms-send-failed",
                    HttpServletResponse.SC_BAD_GATEWAY,
                    started
            );
            BAAS.Response.onError(
                    resp,
                    HttpServletResponse.SC_BAD_GATEWAY,
                    SMS_CHALLENGE_UNAVAILABLE
            );
            return;
        }
        logMfaEvent(SMS_CHALLENGE_SEND, "handler-complete", started);
        // Only the TTL goes back to the client; the code and phone number stay on the server.
        BAAS.Response.onSuccess(
                resp,
                Json.createObjectBuilder()
                        .add("verificationTtlSeconds", SMS_VERIFICATION_TTL_SECONDS)
                        .build()
        );
    }

    // Completes TOTP enrollment. It checks the failure cap and verify rate limit, then looks up
    // the factor's pending secret for this email and tests the code over three time steps. On
    // success the factor is updated with its display name and the challenge row is deleted.
    private void handleTotpEnrollVerify(
            HttpServletRequest req,
            HttpServletResponse resp,
            JsonObject auth,
            JsonObject body,
            MfaSession session,
            JsonObject enrollment
    ) throws IOException {
        long started = System.nanoTime();
        logMfaEvent(TOTP_ENROLL_VERIFY, "handler-start", started);
        if (!hasString(body, "factorId") || !hasString(body, "otpCode")) {
            logMfaReject(TOTP_ENROLL_VERIFY, "missing-required-fields", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        // The check runs before the rate limit, so a locked-out challenge does not reach the
        // database limiter.
        if (verificationLimitReached(session)) {
            rejectMfaVerificationLimit(resp, TOTP_ENROLL_VERIFY, "mfa-verification-cap-rejected", started);
            return;
        }
        PLSQLResponse rateLimit = enforceVerifyRateLimit(req, email(auth));
        if (rateLimit == null || rateLimit.getStatusCode() != HttpServletResponse.SC_OK) {
            logMfaStatus(TOTP_ENROLL_VERIFY, "verify-rate-limit-response", started, rateLimit);
            sendPLSQLResponse(resp, rateLimit);
            return;
        }
        logMfaEvent(TOTP_ENROLL_VERIFY, "verify-rate-limit-ok", started);

        String code = body.getString("otpCode").trim();
        // Only a factor in "pending" status, owned by the caller's email, yields a secret; an
        // active or foreign factor id gives null and a 401.
        byte[] secretBytes = pendingTotpSecret(email(auth), body.getString("factorId").trim());
        logMfaEvent(TOTP_ENROLL_VERIFY, "pending-secret-lookup", started, "secretPresent=" + (secretBytes != null));
        // A null secret and a wrong code give the same 401 message, so a client cannot tell which
        // one failed.
        if (secretBytes == null || !verifyTotpCode(secretBytes, code, Instant.now().getEpochSecond())) {
            // Failures are counted only when a pending secret exists and the code has six digits.
            // No enrollment verification id is passed, because TOTP has no separate verification
            // row.
            if (secretBytes != null && isSixDigitOtp(code)
                    && recordVerificationFailure(body.getString("challengeId"), session, "")) {
                rejectMfaVerificationLimit(resp, TOTP_ENROLL_VERIFY, "mfa-verification-cap-reached", started);
                return;
            }
            logMfaReject(TOTP_ENROLL_VERIFY, "invalid-verification-code", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid MFA verification code");
            return;
        }
        // The name comes from the enrollment state saved at start, trimmed there; the
        // 128-character limit is applied here, not when it was saved.
        String displayName = totpDisplayName(enrollment);
        if (displayName == null) {
            logMfaReject(TOTP_ENROLL_VERIFY, "invalid-display-name", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        PLSQLResponse response = updateTotpFactor(
                email(auth),
                displayName,
                body.getString("factorId")
        );
        // The challenge row is kept when the update fails, so the client can retry within the
        // session lifetime.
        if (response != null && response.getStatusCode() == HttpServletResponse.SC_OK) {
            removeMfaSession(body.getString("challengeId"));
        }
        logMfaStatus(TOTP_ENROLL_VERIFY, "update-factor-response", started, response);
        sendEnrollmentResponse(resp, response, "TOTP");
    }

    // Verifies a second factor at sign-in using challenge id and session token, without an auth
    // envelope. It checks the failure cap and verify rate limit, finds the factor's type for the
    // session's email, and passes to the TOTP or SMS check, which issues the sign-in token on
    // success.
    private void handleChallengeVerify(HttpServletRequest req, HttpServletResponse resp, JsonObject body) throws IOException {
        long started = System.nanoTime();
        logMfaEvent(CHALLENGE_VERIFY, "handler-start", started);
        if (!hasString(body, "factor")
                || !hasString(body, "otpCode")
                || !hasString(body, "challengeId")
                || !hasString(body, "mfaSessionToken")) {
            logMfaReject(CHALLENGE_VERIFY, "missing-required-fields", HttpServletResponse.SC_BAD_REQUEST, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        // Unlike enrollment there is no email comparison, because the session row itself decides
        // whose factor is checked and whose token is issued.
        MfaSession session = readMfaSession(body.getString("challengeId"), body.getString("mfaSessionToken"));
        if (session == null) {
            logMfaReject(CHALLENGE_VERIFY, "invalid-mfa-session", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, INVALID_MFA_SESSION);
            return;
        }
        if (verificationLimitReached(session)) {
            rejectMfaVerificationLimit(resp, CHALLENGE_VERIFY, "mfa-verification-cap-rejected", started);
            return;
        }
        PLSQLResponse rateLimit = enforceVerifyRateLimit(req, session.email());
        if (rateLimit == null || rateLimit.getStatusCode() != HttpServletResponse.SC_OK) {
            logMfaStatus(CHALLENGE_VERIFY, "verify-rate-limit-response", started, rateLimit);
            sendPLSQLResponse(resp, rateLimit);
            return;
        }
        logMfaEvent(CHALLENGE_VERIFY, "verify-rate-limit-ok", started);
        // The body field "factor" holds the factor id here, unlike enroll start where "factor" is
        // the factor kind.
        String factorId = body.getString("factor").trim();
        String code = body.getString("otpCode").trim();
        // Returns "totp", "sms" for either SMS provider, another stored type, or null when the
        // lookup does not return exactly one factor.
        String factorType = activeFactorType(session.email(), factorId);
        logMfaEvent(CHALLENGE_VERIFY, "active-factor-type", started, "factorType=" + nullToEmpty(factorType));
        if (TOTP_KEY_TYPE.equals(factorType)) {
            handleTotpChallengeVerify(resp, body, session, factorId, code);
            return;
        }
        if ("sms".equals(factorType)) {
            handleSmsChallengeVerify(resp, body, session, factorId);
            return;
        }
        // An unknown or foreign factor id gets the same message as a wrong code and is not counted
        // as a failure.
        logMfaReject(CHALLENGE_VERIFY, "invalid-factor-id", HttpServletResponse.SC_UNAUTHORIZED, started);
        BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid MFA verification code");
    }

    // Checks a sign-in TOTP code against the active secret of the given factor. Time steps one
    // before and one after the current step are accepted, and a match issues a sign-in token
    // marked "totp".
    private void handleTotpChallengeVerify(
            HttpServletResponse resp,
            JsonObject body,
            MfaSession session,
            String factorId,
            String code
    ) throws IOException {
        long started = System.nanoTime();
        logMfaEvent("TOTP_SIGNIN_VERIFY", "handler-start", started);
        // The project switch is checked again at sign-in, so turning TOTP off blocks sign-in with
        // TOTP factors that are already enrolled.
        if (!isTotpEnabled()) {
            logMfaReject("TOTP_SIGNIN_VERIFY", "totp-disabled", HttpServletResponse.SC_FORBIDDEN, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "TOTP is not enabled");
            return;
        }
        // Only a factor in "active" status is accepted, so a factor whose enrollment was never
        // verified cannot be used to sign in.
        byte[] secretBytes = activeTotpSecret(session.email(), factorId);
        logMfaEvent("TOTP_SIGNIN_VERIFY", "active-secret-lookup", started, "secretPresent=" + (secretBytes != null));
        if (secretBytes == null || !verifyTotpCode(secretBytes, code, Instant.now().getEpochSecond())) {
            // Failures are counted only for an existing secret and a six-digit code, so an unknown
            // factor id cannot use up the challenge's attempts.
            if (secretBytes != null && isSixDigitOtp(code)
                    && recordVerificationFailure(body.getString("challengeId"), session, "")) {
                rejectMfaVerificationLimit(resp, CHALLENGE_VERIFY, "mfa-verification-cap-reached", started);
                return;
            }
            logMfaReject("TOTP_SIGNIN_VERIFY", "invalid-verification-code", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid MFA verification code");
            return;
        }
        logMfaEvent("TOTP_SIGNIN_VERIFY", "verification-ok", started);
        // Only the challenge row is deleted on success; replaying the same code later fails
        // because the session no longer exists.
        sendSigninToken(resp, session, body.getString("challengeId"), "totp");
    }

    // Checks a sign-in SMS code against the smsSignIn entry saved by the send route, and issues a
    // token marked "sms" on a match. No provider call or database factor lookup happens here
    // beyond the SMS profile check.
    private void handleSmsChallengeVerify(
            HttpServletResponse resp,
            JsonObject body,
            MfaSession session,
            String factorId
    ) throws IOException {
        long started = System.nanoTime();
        logMfaEvent("SMS_SIGNIN_VERIFY", "handler-start", started);
        // The provider configuration must still be valid even though no message is sent, so
        // turning SMS off also blocks finishing an SMS sign-in.
        if (smsProviderConfig() == null) {
            logMfaReject("SMS_SIGNIN_VERIFY", "sms-provider-disabled", HttpServletResponse.SC_FORBIDDEN, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "SMS is not enabled");
            return;
        }
        if (!validSmsSigninChallenge(session, body.getString("challengeId"), factorId, body.getString("otpCode").trim())) {
            // A failure is counted only when a code was actually sent for this factor on this
            // challenge and the input has six digits.
            if (hasSmsSigninChallenge(session, factorId)
                    && isSixDigitOtp(body.getString("otpCode"))
                    && recordVerificationFailure(body.getString("challengeId"), session, "")) {
                rejectMfaVerificationLimit(resp, "SMS_SIGNIN_VERIFY", "mfa-verification-cap-reached", started);
                return;
            }
            logMfaReject("SMS_SIGNIN_VERIFY", "invalid-verification-code", HttpServletResponse.SC_UNAUTHORIZED, started);
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid SMS verification code");
            return;
        }
        logMfaEvent("SMS_SIGNIN_VERIFY", "verification-ok", started);
        sendSigninToken(resp, session, body.getString("challengeId"), "sms");
    }

    // Issues the sign-in token and deletes the challenge row if the call succeeds. The auth
    // payload comes from the session if one was stored, otherwise from sub and user_id, and the
    // factor used is recorded under "fusabase".
    private void sendSigninToken(
            HttpServletResponse resp,
            MfaSession session,
            String challengeId,
            String factorType
    ) throws IOException {
        long started = System.nanoTime();
        logMfaEvent("SIGNIN_TOKEN", "handler-start", started);
        // Sessions from handleCreateSession never hold an authPayload, so the payload is built
        // here with sub as email and user_id as the stored uuid.
        JsonObject authPayload = session.authPayload() == null
                ? Json.createObjectBuilder()
                        .add(SUB, session.email())
                        .add("user_id", session.uuid())
                        .build()
                : session.authPayload();

        // Adding "fusabase" replaces any "fusabase" entry already in the stored payload; the
        // result contains only sign_in_second_factor.
        JsonObject auth = Json.createObjectBuilder(authPayload)
                .add("fusabase", Json.createObjectBuilder()
                        .add("sign_in_second_factor", factorType))
                .build();
        // The session's scope is passed through; it is DEFAULT_SCOPE unless the stored row carried
        // its own.
        PLSQLResponse tokenResponse = mfaSigninToken(auth, session.scope());
        // A failed token call leaves the row in place, so verification can be repeated while the
        // row is within ten minutes.
        if (tokenResponse != null && tokenResponse.getStatusCode() == HttpServletResponse.SC_OK) {
            removeMfaSession(challengeId);
        }
        logMfaStatus("SIGNIN_TOKEN", "token-response", started, tokenResponse);
        sendPLSQLResponse(resp, tokenResponse);
    }

    // Stores a new TOTP factor for the caller, with the secret encrypted into a Blob. Returns null
    // on any SQL or runtime failure, which callers turn into a 500.
    private PLSQLResponse addTotpFactor(JsonObject auth, String secret) {
        long started = System.nanoTime();
        logMfaEvent("TOTP_ADD", "db-start", started);
        try {
            // The Blob is made before the call so that encryption errors are caught by the same
            // handler.
            Blob secretBlob = encryptedTotpSecret(secret);
            // Five inputs then two outputs: binder positions 1 to 5, status at 6 and response JSON
            // at 7, matching the placeholders in MFA_TOTP_ADD_PLSQL.
            PLSQLResponse response = mfaPackage(
                    "OBAAS_MFA_TOTP_ADD",
                    MFA_TOTP_ADD_PLSQL,
                    6,
                    7,
                    stmt -> {
                        // The first input is bound to SQL NULL; email, uuid, provider and secret
                        // follow at positions 2 to 5.
                        stmt.setNull(1, Types.VARCHAR);
                        stmt.setString(2, email(auth));
                        stmt.setString(3, uuid(auth));
                        stmt.setString(4, TOTP_PROVIDER);
                        stmt.setBlob(5, secretBlob);
                    }
            );
            logMfaStatus("TOTP_ADD", "db-complete", started, response);
            return response;
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=TOTP_ADD elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Sets the display name of the caller's TOTP factor after a verified code; inputs are email,
    // display name and factor id, with outputs at 4 and 5.
    private PLSQLResponse updateTotpFactor(String email, String displayName, String factorId) {
        long started = System.nanoTime();
        logMfaEvent("TOTP_UPD", "db-start", started);
        try {
            // The factor id is passed as sent in the body, while pendingTotpSecret was given a
            // trimmed copy, so the two can differ when the body has surrounding spaces.
            PLSQLResponse response = mfaPackage(
                    "OBAAS_MFA_TOTP_UPD",
                    MFA_TOTP_UPD_PLSQL,
                    4,
                    5,
                    stmt -> {
                        stmt.setString(1, email);
                        stmt.setString(2, displayName);
                        stmt.setString(3, factorId);
                    }
            );
            logMfaStatus("TOTP_UPD", "db-complete", started, response);
            return response;
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=TOTP_UPD elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Creates the SMS factor once a code has been checked; the phone number and email come from
    // the verification row.
    private PLSQLResponse addSmsFactor(
            String displayName,
            String email,
            String uuid,
            String phoneNumber,
            String provider
    ) {
        long started = System.nanoTime();
        logMfaEvent("SMS_ADD", "db-start", started);
        try {
            // The parameter order is display name, email, phone, uuid, provider, which differs
            // from the argument order of this method.
            PLSQLResponse response = mfaPackage(
                    "OBAAS_MFA_SMS_ADD",
                    MFA_SMS_ADD_PLSQL,
                    6,
                    7,
                    stmt -> {
                        stmt.setString(1, displayName);
                        stmt.setString(2, email);
                        stmt.setString(3, phoneNumber);
                        stmt.setString(4, uuid);
                        stmt.setString(5, provider);
                    }
            );
            logMfaStatus("SMS_ADD", "db-complete", started, response);
            return response;
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=SMS_ADD elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Lists the caller's factors through the one-input form of the factors procedure; outputs sit
    // at 2 and 3.
    private PLSQLResponse mfaFactors(JsonObject auth) {
        long started = System.nanoTime();
        logMfaEvent("MFA_FACTORS", "query-start", started);
        try {
            PLSQLResponse response = mfaPackage(
                    "OBAAS_MFA_GET_FACTORS",
                    MFA_FACTORS_PLSQL,
                    2,
                    3,
                    stmt -> stmt.setString(1, email(auth))
            );
            logMfaStatus("MFA_FACTORS", "query-complete", started, response);
            return response;
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=MFA_FACTORS elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Deletes a factor by id for the caller's email; the procedure's status decides whether the
    // factor existed and belonged to that email.
    private PLSQLResponse deleteFactor(JsonObject auth, String factorId) {
        long started = System.nanoTime();
        logMfaEvent("MFA_DEL", "db-start", started);
        try {
            PLSQLResponse response = mfaPackage(
                    "OBAAS_MFA_DEL",
                    MFA_DEL_PLSQL,
                    3,
                    4,
                    stmt -> {
                        stmt.setString(1, email(auth));
                        stmt.setString(2, factorId);
                    }
            );
            logMfaStatus("MFA_DEL", "db-complete", started, response);
            return response;
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=MFA_DEL elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Writes a new session row of type "mfa" that holds the token hash, project id, email and
    // uuid. Expired rows of the whole table are purged first, so the table shrinks whenever
    // sessions are written.
    private boolean storeMfaSession(String challengeId, String sessionToken, String email, String uuid) {
        long started = System.nanoTime();
        logMfaEvent("SESSION_WRITE", "db-start", started);
        // Only the SHA-256 hash of the token is stored, so someone reading the table cannot
        // rebuild a valid mfaSessionToken.
        JsonObject sessionData = Json.createObjectBuilder()
                .add("type", "mfa")
                .add("mfaSessionTokenHash", mfaSessionTokenHash(sessionToken))
                .add("projectId", project.getProjectId())
                .add("email", email)
                .add("uuid", uuid)
                .build();
        // Both statements share one try so a failure in either returns false and closes both.
        try (
                PreparedStatement cleanup = conn.prepareStatement(DELETE_EXPIRED_MFA_SESSIONS_SQL);
                PreparedStatement stmt = conn.prepareStatement(PUT_MFA_SESSION_SQL)
        ) {
            // The purge uses ">" while reads use "<", so a row exactly at its ten-minute mark is
            // neither read nor purged in that instant.
            cleanup.executeUpdate();
            logMfaEvent("SESSION_WRITE", "cleanup-complete", started);
            // PUT_MFA_SESSION_SQL is a MERGE, so reusing an id overwrites the data and resets the
            // creation time.
            stmt.setString(1, challengeId);
            stmt.setString(2, sessionData.toString());
            stmt.executeUpdate();
            logMfaEvent("SESSION_WRITE", "db-complete", started);
            return true;
        } catch (SQLException e) {
            log.warning("BaaS MFA operation failed: operation=SESSION_WRITE elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return false;
        }
    }

    // Loads a session and accepts it only if the row is younger than ten minutes, its type is
    // "mfa", the token hash matches, the project matches the current project and the email is
    // non-blank. Every failure returns null, and parse or SQL errors are logged without details.
    private MfaSession readMfaSession(String challengeId, String sessionToken) {
        long started = System.nanoTime();
        // Blank input returns null without a query, which also keeps a blank token from reaching
        // the hash comparison.
        if (isBlank(challengeId) || isBlank(sessionToken)) {
            logMfaEvent("SESSION_READ", "input-rejected", started);
            return null;
        }
        logMfaEvent("SESSION_READ", "query-start", started);
        try (PreparedStatement stmt = conn.prepareStatement(GET_MFA_SESSION_SQL)) {
            stmt.setString(1, challengeId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    logMfaEvent("SESSION_READ", "query-complete", started, "found=false");
                    return null;
                }
                JsonObject data = Json.createReader(new java.io.StringReader(rs.getString(1))).readObject();
                // The type check keeps an SMS verification row, which sits in the same table, from
                // being used as a challenge id.
                if (!"mfa".equals(data.getString("type", ""))
                        || !validMfaSessionToken(data, sessionToken)
                        || !project.getProjectId().equals(data.getString("projectId", ""))) {
                    logMfaEvent("SESSION_READ", "query-complete", started, "valid=false");
                    return null;
                }
                String email = data.getString("email", "");
                if (isBlank(email)) {
                    logMfaEvent("SESSION_READ", "query-complete", started, "emailPresent=false");
                    return null;
                }
                // Older rows without a uuid fall back to the email, the same rule uuid(auth) uses.
                String uuid = data.getString("uuid", email);
                JsonObject authPayload = data.getJsonObject("authPayload");
                logMfaEvent("SESSION_READ", "query-complete", started, "valid=true authPayloadPresent=" + (authPayload != null));
                // The whole stored JSON is kept as data so that later writes can copy it and
                // change only the fields they own.
                return new MfaSession(email, uuid, authPayload, data.getString("scope", DEFAULT_SCOPE), data);
            }
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=SESSION_READ elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Replaces the whole data document of an unexpired row. Returns true only when exactly one row
    // changed, so an expired or deleted challenge gives false.
    private boolean updateMfaSessionData(String challengeId, JsonObject data) {
        long started = System.nanoTime();
        logMfaEvent("SESSION_UPDATE", "db-start", started);
        try (PreparedStatement stmt = conn.prepareStatement(UPDATE_MFA_SESSION_DATA_SQL)) {
            stmt.setString(1, data.toString());
            stmt.setString(2, challengeId);
            // The creation time is not changed, so updates never extend a session past ten minutes
            // from its creation.
            boolean updated = stmt.executeUpdate() == 1;
            logMfaEvent("SESSION_UPDATE", "db-complete", started, "updated=" + updated);
            return updated;
        } catch (SQLException e) {
            log.warning("BaaS MFA operation failed: operation=SESSION_UPDATE elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return false;
        }
    }

    // Records the pending enrollment in the session, replacing any earlier mfaEnrollment, so only
    // the latest started factor can be verified on this challenge.
    private boolean storeEnrollmentState(
            String challengeId,
            MfaSession session,
            String factorId,
            String factor,
            String displayName
    ) {
        JsonObjectBuilder enrollment = Json.createObjectBuilder()
                .add("factorId", factorId)
                .add("factor", factor);
        // A blank display name is left out, which makes totpDisplayName fall back to the default
        // at verify time.
        if (!isBlank(displayName)) {
            enrollment.add("displayName", displayName.trim());
        }
        return updateMfaSessionData(
                challengeId,
                Json.createObjectBuilder(session.data())
                        .add("mfaEnrollment", enrollment)
                        .build()
        );
    }

    // Builds the enrollment reply sent to clients. Start calls use PENDING and verify calls use
    // SUCCESS with ACTIVE.
    private static JsonObjectBuilder enrollmentResponse(
            String status,
            String factorId,
            String factorStatus,
            String method,
            String sharedSecret
    ) {
        JsonObjectBuilder response = Json.createObjectBuilder()
                .add("status", status)
                .add("factorId", factorId)
                .add("factorStatus", factorStatus)
                .add("method", method);
        // Only TOTP start passes a secret; SMS and verify replies pass "" and so leave the field
        // out.
        if (!isBlank(sharedSecret)) {
            response.add("sharedSecret", sharedSecret);
        }
        return response;
    }

    // On a 200 the PL/SQL body must carry factor_id, which is rewritten into the enrollment reply
    // shape; a missing id gives 500. Any other result goes through sendPLSQLResponse unchanged.
    private void sendEnrollmentResponse(HttpServletResponse resp, PLSQLResponse response, String method) throws IOException {
        if (response != null && response.getStatusCode() == HttpServletResponse.SC_OK) {
            JsonObject payload = response.getResponse();
            String factorId = payload == null ? "" : payload.getString("factor_id", "");
            if (factorId.isBlank()) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
                return;
            }
            BAAS.Response.onSuccess(
                    resp,
                    enrollmentResponse("SUCCESS", factorId, "ACTIVE", method, "").build()
            );
            return;
        }
        sendPLSQLResponse(resp, response);
    }

    // Calls the sign-in token procedure with the auth JSON, project id, scope and
    // TOKEN_TTL_SECONDS, and wraps status and parsed body. Unlike mfaPackage, the project id is
    // bound here rather than read from the session context.
    private PLSQLResponse mfaSigninToken(JsonObject auth, String scope) {
        long started = System.nanoTime();
        logMfaEvent("SIGNIN_TOKEN_PLSQL", "execute-start", started);
        try (CallableStatement stmt = conn.prepareCall(MFA_SIGNIN_TOKEN_PLSQL)) {
            stmt.setString(1, auth.toString());
            stmt.setString(2, project.getProjectId());
            stmt.setString(3, scope);
            // The TTL is fixed per server; the procedure receives it as seconds.
            stmt.setInt(4, TOKEN_TTL_SECONDS);
            stmt.registerOutParameter(5, Types.INTEGER);
            stmt.registerOutParameter(6, Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(5);
            String response = stmt.getString(6);
            logMfaEvent("SIGNIN_TOKEN_PLSQL", "execute-complete", started, "status=" + status);
            return new PLSQLResponse(status, Json.createReader(new java.io.StringReader(response)).readObject());
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=SIGNIN_TOKEN elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Runs one of the PL/SQL blocks that return a status and a JSON text. The binder fills the
    // inputs first, then both outputs are registered at the given positions, which must follow the
    // last input placeholder. A blank response becomes an empty object so callers can read fields
    // safely.
    private PLSQLResponse mfaPackage(
            String operation,
            String plsql,
            int statusIndex,
            int responseIndex,
            StatementBinder binder
    ) throws SQLException {
        long started = System.nanoTime();
        logMfaEvent("MFA_PACKAGE", "plsql-execute-start", started, "operationName=" + operation);
        try (CallableStatement stmt = conn.prepareCall(plsql)) {
            // The binder must not use the status or response positions, or registerOutParameter
            // would conflict with a bound input.
            binder.bind(stmt);
            stmt.registerOutParameter(statusIndex, Types.INTEGER);
            stmt.registerOutParameter(responseIndex, Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(statusIndex);
            String response = stmt.getString(responseIndex);
            logMfaEvent("MFA_PACKAGE", "plsql-execute-complete", started, "operationName=" + operation + " status=" + status);
            // The blocks return null text when the procedure leaves no response, and parsing that
            // would fail.
            if (isBlank(response)) {
                return new PLSQLResponse(status, Json.createObjectBuilder().build());
            }
            return new PLSQLResponse(status, Json.createReader(new java.io.StringReader(response)).readObject());
        }
    }

    // Deletes a session or verification row by id regardless of age. Failures are only logged,
    // because callers have already decided the outcome for the client.
    private void removeMfaSession(String challengeId) {
        long started = System.nanoTime();
        logMfaEvent("SESSION_DELETE", "db-start", started);
        try (PreparedStatement stmt = conn.prepareStatement(REMOVE_MFA_SESSION_SQL)) {
            stmt.setString(1, challengeId);
            int deleted = stmt.executeUpdate();
            logMfaEvent("SESSION_DELETE", "db-complete", started, "deleted=" + deleted);
        } catch (SQLException e) {
            log.warning("BaaS MFA operation failed: operation=SESSION_DELETE elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
        }
    }

    // Writes an SMS enrollment verification row keyed by the verification id, of type
    // "mfa_sms_enroll", tied to the challenge id and holding the phone number and code hash. It
    // shares the table and the ten-minute lifetime with sessions, and purges expired rows first.
    private boolean storeSmsVerification(
            String verificationId,
            MfaSession session,
            String challengeId,
            String phoneNumber,
            String code
    ) {
        long started = System.nanoTime();
        logMfaEvent("SMS_VERIFICATION_WRITE", "db-start", started);
        JsonObject verificationData = Json.createObjectBuilder()
                .add("type", "mfa_sms_enroll")
                .add("projectId", project.getProjectId())
                .add("email", session.email())
                .add("uuid", session.uuid())
                .add("challengeId", challengeId)
                .add("phoneNumber", phoneNumber)
                .add("codeHash", smsCodeHash(verificationId, code))
                .build();
        // The MERGE with a fresh UUID always inserts in practice, but overwriting an existing id
        // would also reset its age.
        try (
                PreparedStatement cleanup = conn.prepareStatement(DELETE_EXPIRED_MFA_SESSIONS_SQL);
                PreparedStatement stmt = conn.prepareStatement(PUT_MFA_SESSION_SQL)
        ) {
            cleanup.executeUpdate();
            logMfaEvent("SMS_VERIFICATION_WRITE", "cleanup-complete", started);
            stmt.setString(1, verificationId);
            stmt.setString(2, verificationData.toString());
            stmt.executeUpdate();
            logMfaEvent("SMS_VERIFICATION_WRITE", "db-complete", started);
            return true;
        } catch (SQLException e) {
            log.warning("BaaS MFA operation failed: operation=SMS_VERIFICATION_WRITE elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return false;
        }
    }

    // Returns the email, uuid and phone stored with a verification row when the id, challenge id,
    // project and code hash all match. The code must be exactly six digits after trim, and the row
    // must be younger than ten minutes.
    private SmsVerification readSmsVerification(String verificationId, String challengeId, String code) {
        long started = System.nanoTime();
        // Rejecting non-six-digit codes here matches the isSixDigitOtp gate used before counting a
        // failure.
        if (isBlank(verificationId) || isBlank(challengeId) || isBlank(code) || !code.trim().matches("^[0-9]{6}$")) {
            logMfaEvent("SMS_VERIFICATION_READ", "input-rejected", started);
            return null;
        }
        logMfaEvent("SMS_VERIFICATION_READ", "query-start", started);
        try (PreparedStatement stmt = conn.prepareStatement(GET_MFA_SESSION_SQL)) {
            stmt.setString(1, verificationId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    logMfaEvent("SMS_VERIFICATION_READ", "query-complete", started, "found=false");
                    return null;
                }
                JsonObject data = Json.createReader(new java.io.StringReader(rs.getString(1))).readObject();
                // The challenge id check ties the row to the session that started it, so a
                // verification id from one challenge cannot finish enrollment on another.
                if (!"mfa_sms_enroll".equals(data.getString("type", ""))
                        || !project.getProjectId().equals(data.getString("projectId", ""))
                        || !challengeId.equals(data.getString("challengeId", ""))
                        || !fixedTimeEquals(
                                data.getString("codeHash", ""),
                                smsCodeHash(verificationId, code.trim())
                        )) {
                    logMfaEvent("SMS_VERIFICATION_READ", "query-complete", started, "valid=false");
                    return null;
                }
                String email = data.getString("email", "");
                String phoneNumber = data.getString("phoneNumber", "");
                // The stored phone number is checked again so a factor is never created with a
                // malformed number even if the row was written elsewhere.
                if (isBlank(email) || !isValidPhoneNumber(phoneNumber)) {
                    logMfaEvent("SMS_VERIFICATION_READ", "query-complete", started, "valid=false profileFieldsValid=false");
                    return null;
                }
                logMfaEvent("SMS_VERIFICATION_READ", "query-complete", started, "valid=true");
                // uuid falls back to the email, as in readMfaSession.
                return new SmsVerification(email, data.getString("uuid", email), phoneNumber);
            }
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=SMS_VERIFICATION_READ elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Saves an SMS sign-in challenge into the session row: factor id, phone and a code hash salted
    // with the challenge id, replacing any earlier smsSignIn. The send count is raised by one, the
    // send time recorded and the failure count kept.
    private boolean storeSmsSigninChallenge(
            String challengeId,
            MfaSession session,
            String factorId,
            String phoneNumber,
            String code,
            long sentAtEpochSeconds
    ) {
        JsonObject smsChallenge = Json.createObjectBuilder()
                .add("factorId", factorId)
                .add("phoneNumber", phoneNumber)
                .add("codeHash", smsCodeHash(challengeId, code))
                .build();
        // The attempt counters are stored as one object; values from the session read at the start
        // of the request are used, so the increment is relative to that read.
        JsonObject sessionData = Json.createObjectBuilder(session.data())
                .add("smsSignIn", smsChallenge)
                .add("mfaAttempts", mfaAttemptState(
                        smsSendCount(session) + 1,
                        sentAtEpochSeconds,
                        verificationFailureCount(session)
                ))
                .build();
        // Returns false if the challenge expired between the read and this write, and the caller
        // then answers 500 without sending.
        return updateMfaSessionData(challengeId, sessionData);
    }

    // Points the session's pending enrollment at the SMS verification id and records one more send
    // at the given time, keeping the failure count.
    private boolean storeSmsEnrollmentState(
            String challengeId,
            MfaSession session,
            String verificationId,
            long sentAtEpochSeconds
    ) {
        // The verification id is stored as factorId, so enroll verify matches it against the
        // body's factorId in the same way as a TOTP factor id.
        JsonObject enrollment = Json.createObjectBuilder()
                .add("factorId", verificationId)
                .add("factor", "SMS")
                .build();
        JsonObject sessionData = Json.createObjectBuilder(session.data())
                .add("mfaEnrollment", enrollment)
                .add("mfaAttempts", mfaAttemptState(
                        smsSendCount(session) + 1,
                        sentAtEpochSeconds,
                        verificationFailureCount(session)
                ))
                .build();
        return updateMfaSessionData(challengeId, sessionData);
    }

    // Example: with smsSendCount 3 stored, 3 >= 3 so a fourth send is refused; counts come from
    // the session as read at request start.
    private static boolean smsSendLimitReached(MfaSession session) {
        return smsSendCount(session) >= MAX_SMS_SENDS_PER_CHALLENGE;
    }

    // A stored time of 0 means no SMS has been sent on this challenge, so the cooldown never
    // applies to the first send.
    private static boolean smsSendCooldownActive(MfaSession session, long currentEpochSeconds) {
        long lastSentAt = lastSmsSentAtEpochSeconds(session);
        return lastSentAt > 0
                && currentEpochSeconds - lastSentAt < SMS_RESEND_COOLDOWN_SECONDS;
    }

    // Counts below zero or not fitting an int read as 0 through nonNegativeInt.
    private static boolean verificationLimitReached(MfaSession session) {
        return verificationFailureCount(session) >= MAX_MFA_VERIFICATION_FAILURES;
    }

    // Adds one failure to the challenge. Returns true when that reaches the cap, after deleting
    // the challenge row and, if given, the SMS verification row. Otherwise it stores the new count
    // and returns false.
    private boolean recordVerificationFailure(
            String challengeId,
            MfaSession session,
            String enrollmentVerificationId
    ) {
        // Example: three stored failures give 4, which is under 5, so 4 is written; the next wrong
        // code gives 5 and the rows are deleted.
        int failures = verificationFailureCount(session) + 1;
        if (failures >= MAX_MFA_VERIFICATION_FAILURES) {
            log.warning("BaaS MFA verification attempt cap reached; invalidating challenge");
            removeMfaSession(challengeId);
            if (!enrollmentVerificationId.isBlank()) {
                removeMfaSession(enrollmentVerificationId);
            }
            return true;
        }
        // The send count and last send time are copied unchanged so recording a failure does not
        // reset the SMS cap or cooldown; the update result is not checked.
        updateMfaSessionData(
                challengeId,
                Json.createObjectBuilder(session.data())
                        .add("mfaAttempts", mfaAttemptState(
                                smsSendCount(session),
                                lastSmsSentAtEpochSeconds(session),
                                failures
                        ))
                        .build()
        );
        return false;
    }

    // Writes a 429 with the cooldown message.
    private void rejectMfaSmsCooldown(
            HttpServletResponse resp,
            String operation,
            String reason,
            long started
    ) throws IOException {
        logMfaReject(operation, reason, HTTP_STATUS_TOO_MANY_REQUESTS, started);
        BAAS.Response.onError(resp, HTTP_STATUS_TOO_MANY_REQUESTS, SMS_RESEND_COOLDOWN_MESSAGE);
    }

    // The send cap answers 401, not 429, unlike the cooldown.
    private void rejectMfaSmsSendLimit(
            HttpServletResponse resp,
            String operation,
            String reason,
            long started
    ) throws IOException {
        logMfaReject(operation, reason, HttpServletResponse.SC_UNAUTHORIZED, started);
        BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, SMS_SEND_LIMIT_MESSAGE);
    }

    // Used both when a row already holds the cap and when the current failure just reached it.
    private void rejectMfaVerificationLimit(
            HttpServletResponse resp,
            String operation,
            String reason,
            long started
    ) throws IOException {
        logMfaReject(operation, reason, HttpServletResponse.SC_UNAUTHORIZED, started);
        BAAS.Response.onError(
                resp,
                HttpServletResponse.SC_UNAUTHORIZED,
                MFA_VERIFICATION_LIMIT_MESSAGE
        );
    }

    // Returns the stored mfaAttempts object, or an empty one so that every counter reads as zero
    // on a fresh session.
    private static JsonObject mfaAttemptState(JsonObject sessionData) {
        JsonObject attempts = sessionData.getJsonObject("mfaAttempts");
        return attempts == null ? Json.createObjectBuilder().build() : attempts;
    }

    // Builds the attempt counter object; all three fields are always written together, so each
    // write replaces the whole set.
    private static JsonObject mfaAttemptState(int smsSends, long lastSmsSentAtEpochSeconds, int verificationFailures) {
        return Json.createObjectBuilder()
                .add("smsSendCount", smsSends)
                .add("lastSmsSentAtEpochSeconds", lastSmsSentAtEpochSeconds)
                .add("verificationFailureCount", verificationFailures)
                .build();
    }

    private static int smsSendCount(MfaSession session) {
        return nonNegativeInt(mfaAttemptState(session.data()), "smsSendCount");
    }

    // Read as a long; a missing, negative or too-large value is treated as 0, which means "never
    // sent" for the cooldown.
    private static long lastSmsSentAtEpochSeconds(MfaSession session) {
        JsonNumber value = mfaAttemptState(session.data()).getJsonNumber("lastSmsSentAtEpochSeconds");
        if (value == null) {
            return 0;
        }
        try {
            return Math.max(0, value.longValueExact());
        } catch (ArithmeticException e) {
            return 0;
        }
    }

    private static int verificationFailureCount(MfaSession session) {
        return nonNegativeInt(mfaAttemptState(session.data()), "verificationFailureCount");
    }

    // A missing key, a negative value or a value that is not an exact int all read as 0; e.g. 2.5
    // throws in intValueExact and gives 0.
    private static int nonNegativeInt(JsonObject object, String key) {
        JsonNumber value = object.getJsonNumber(key);
        if (value == null) {
            return 0;
        }
        try {
            return Math.max(0, value.intValueExact());
        } catch (ArithmeticException e) {
            return 0;
        }
    }

    // True only when a sign-in code was sent for this exact factor id on this challenge; used to
    // decide whether a wrong code is counted.
    private static boolean hasSmsSigninChallenge(MfaSession session, String factorId) {
        JsonObject smsChallenge = session.data().getJsonObject("smsSignIn");
        return smsChallenge != null && factorId.equals(smsChallenge.getString("factorId", ""));
    }

    // Trims before matching, so " 123456 " counts as six digits.
    private static boolean isSixDigitOtp(String code) {
        return !isBlank(code) && code.trim().matches("^[0-9]{6}$");
    }

    // Checks a sign-in SMS code against the session's smsSignIn entry: same factor id, a
    // well-formed stored phone number, and a matching hash of challengeId + ":" + code. Any
    // runtime error counts as no match.
    private boolean validSmsSigninChallenge(MfaSession session, String challengeId, String factorId, String code) {
        long started = System.nanoTime();
        // Malformed codes fail before any hashing, matching the gate used for counting failures.
        if (isBlank(challengeId) || isBlank(code) || !code.trim().matches("^[0-9]{6}$")) {
            return false;
        }
        try {
            // The session data was read at request start, so this check sees the challenge stored
            // by the latest send that finished before that read.
            JsonObject smsChallenge = session.data().getJsonObject("smsSignIn");
            return smsChallenge != null
                    && factorId.equals(smsChallenge.getString("factorId", ""))
                    && isValidPhoneNumber(smsChallenge.getString("phoneNumber", ""))
                    && fixedTimeEquals(
                            smsChallenge.getString("codeHash", ""),
                            smsCodeHash(challengeId, code.trim())
                    );
        } catch (RuntimeException e) {
            log.warning("BaaS MFA operation failed: operation=SMS_SIGNIN_VALIDATE elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return false;
        }
    }

    // pendingTotpSecret and activeTotpSecret differ only in the status passed to the lookup, which
    // keeps enrollment codes from checking active factors and sign-in codes from checking pending
    // ones.
    private byte[] pendingTotpSecret(String email, String factorId) {
        return totpSecret(email, factorId, "pending");
    }

    private byte[] activeTotpSecret(String email, String factorId) {
        return totpSecret(email, factorId, "active");
    }

    // Fetches the factor's stored secret for the given email, id and status, Base64-decodes it,
    // bounds its size, then unwraps and base32-decodes it into HMAC key bytes. Any non-200 status,
    // missing field, bad encoding or decryption error gives null.
    private byte[] totpSecret(String email, String factorId, String status) {
        long started = System.nanoTime();
        logMfaEvent("TOTP_SECRET_LOOKUP", "query-start", started, "status=" + status);
        try {
            PLSQLResponse response = mfaPackage(
                    "OBAAS_MFA_GET_TOTP_SECRET",
                    MFA_TOTP_SECRET_PLSQL,
                    4,
                    5,
                    stmt -> {
                        stmt.setString(1, email);
                        stmt.setString(2, factorId);
                        stmt.setString(3, status);
                    }
            );
            // A 200 without a "secret" field is treated the same as not found.
            if (response == null
                    || response.getStatusCode() != HttpServletResponse.SC_OK
                    || response.getResponse() == null
                    || !response.getResponse().containsKey("secret")) {
                logMfaStatus("TOTP_SECRET_LOOKUP", "query-complete", started, response);
                return null;
            }
            // The MIME decoder accepts line breaks in the Base64 text and throws on characters
            // outside the alphabet, which the catch below turns into null.
            byte[] encryptedSecret = Base64.getMimeDecoder().decode(response.getResponse().getString("secret", ""));
            // An empty or over-1024-byte value is rejected before decryption is attempted.
            if (encryptedSecret.length < 1 || encryptedSecret.length > MAX_SECRET_BYTES) {
                logMfaEvent("TOTP_SECRET_LOOKUP", "query-complete", started, "found=true secretValid=false");
                return null;
            }
            logMfaEvent("TOTP_SECRET_LOOKUP", "query-complete", started, "found=true");
            return decodeTotpSecret(encryptedSecret);
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=TOTP_SECRET_LOOKUP elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Looks up one factor of the given email by id and returns its type, mapping either SMS
    // provider name to "sms". Exactly one factor must come back; zero, several or a failed call
    // give null.
    private String activeFactorType(String email, String factorId) {
        long started = System.nanoTime();
        logMfaEvent("MFA_FACTOR_TYPE", "query-start", started);
        try {
            // Uses the same procedure as mfaFactors but with the factor id as an extra trailing
            // input, so outputs shift to positions 3 and 4.
            PLSQLResponse response = mfaPackage(
                    "OBAAS_MFA_GET_FACTORS",
                    MFA_FACTOR_TYPE_PLSQL,
                    3,
                    4,
                    stmt -> {
                        stmt.setString(1, email);
                        stmt.setString(2, factorId);
                    }
            );
            // Requiring exactly one match means a factor id that matches nothing, or is ambiguous,
            // is never treated as valid.
            if (response == null
                    || response.getStatusCode() != HttpServletResponse.SC_OK
                    || response.getResponse() == null
                    || !response.getResponse().containsKey("factors")
                    || response.getResponse().getJsonArray("factors") == null
                    || response.getResponse().getJsonArray("factors").size() != 1) {
                logMfaStatus("MFA_FACTOR_TYPE", "query-complete", started, response);
                return null;
            }
            String factorType = response.getResponse()
                    .getJsonArray("factors")
                    .getJsonObject(0)
                    .getString("factor_type", "");
            logMfaEvent("MFA_FACTOR_TYPE", "query-complete", started, "factorType=" + nullToEmpty(factorType));
            // Example: a stored type "twilio" returns "sms", "totp" returns "totp", and anything
            // else is returned unchanged and handled as an invalid factor by the caller.
            return switch (factorType) {
                case TWILIO_PROVIDER, VONAGE_PROVIDER -> "sms";
                default -> factorType;
            };
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=MFA_FACTOR_TYPE elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Returns the phone number of the email's active SMS factor with this id, or null when the
    // lookup fails, has no phoneNumber, or the number fails the format check.
    private String activeSmsFactorPhone(String email, String factorId) {
        long started = System.nanoTime();
        logMfaEvent("SMS_FACTOR_LOOKUP", "query-start", started);
        try {
            PLSQLResponse response = mfaPackage(
                    "OBAAS_MFA_GET_SMS_FACTOR",
                    MFA_SMS_FACTOR_PLSQL,
                    3,
                    4,
                    stmt -> {
                        stmt.setString(1, email);
                        stmt.setString(2, factorId);
                    }
            );
            // Ownership and active status are decided inside the procedure; this method only
            // checks that a phoneNumber came back.
            if (response == null
                    || response.getStatusCode() != HttpServletResponse.SC_OK
                    || response.getResponse() == null
                    || !response.getResponse().containsKey("phoneNumber")) {
                logMfaStatus("SMS_FACTOR_LOOKUP", "query-complete", started, response);
                return null;
            }
            String phoneNumber = response.getResponse().getString("phoneNumber", "");
            boolean valid = isValidPhoneNumber(phoneNumber);
            logMfaEvent("SMS_FACTOR_LOOKUP", "query-complete", started, "found=true phoneValid=" + valid);
            return valid ? phoneNumber : null;
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=SMS_FACTOR_LOOKUP elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Reports whether the project's TOTP configuration has active set to 1. A missing
    // configuration, a parse error or any runtime error reads as disabled.
    private boolean isTotpEnabled() {
        long started = System.nanoTime();
        logMfaEvent("TOTP_PROVIDER_LOOKUP", "provider-fetch-start", started);
        try {
            // The provider's handler is always a TotpConfig, built from the JSON stored under the
            // "totp" key.
            TotpConfig config = (TotpConfig) new TotpSecretHandlerProvider(conn, crypto).getHandler();
            boolean enabled = config.active();
            logMfaEvent("TOTP_PROVIDER_LOOKUP", "provider-fetch-complete", started, "found=true enabled=" + enabled);
            return enabled;
        } catch (RuntimeException | BAASSecretHandlerProvider.GetException e) {
            log.warning("BaaS MFA operation failed: operation=TOTP_PROVIDER_LOOKUP elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            logMfaEvent("TOTP_PROVIDER_LOOKUP", "provider-fetch-complete", started, "found=false enabled=false");
            return false;
        }
    }

    // Builds the SMS provider settings from the project's "sms" auth profile and the stored SMS
    // credentials, or returns null when SMS cannot be used. The profile must be active, its
    // provider must equal the credential's provider, and every field for that provider must pass
    // its format check.
    private SmsProviderConfig smsProviderConfig() {
        long started = System.nanoTime();
        JsonObject profile = authProfile("sms");
        // active is read as an int with default 0, so a missing field means inactive.
        if (profile == null || profile.getInt("active", 0) != 1) {
            logMfaEvent(
                    "SMS_PROVIDER_LOOKUP",
                    "profile-invalid",
                    started,
                    "profilePresent=" + (profile != null)
            );
            return null;
        }
        String provider = profile.getString("provider", "");
        SmsCredentials secret = smsSecret();
        // The credential's own provider must match the profile, so a credential left over for the
        // other provider is never used.
        if (secret == null || !provider.equals(secret.provider()) || isBlank(secret.secret())) {
            logMfaEvent(
                    "SMS_PROVIDER_LOOKUP",
                    "secret-invalid",
                    started,
                    "secretPresent=" + (secret != null)
            );
            return null;
        }
        // The credential is trimmed once and the trimmed value is what is validated and sent.
        String credential = secret.secret().trim();
        // For this provider the account id, service id and credential must each be 1 to 128
        // letters or digits.
        if (TWILIO_PROVIDER.equals(provider)) {
            if (!isValidTwilioSid(profile.getString("accountSid", ""))
                    || !isValidTwilioSid(profile.getString("verifyServiceSid", ""))
                    || credential.length() > MAX_SMS_AUTH_TOKEN_LENGTH
                    || !isValidTwilioSid(credential)) {
                logMfaEvent("SMS_PROVIDER_LOOKUP", "twilio-config-invalid", started);
                return null;
            }
            return new SmsProviderConfig(
                    provider,
                    profile.getString("accountSid"),
                    credential,
                    profile.getString("verifyServiceSid"),
                    "",
                    "",
                    ""
            );
        }
        // For this provider the api key and credential only need to be non-blank and at most 256
        // characters; the sender is checked as a number or short alphanumeric name.
        if (VONAGE_PROVIDER.equals(provider)) {
            if (!isValidProviderField(profile.getString("apiKey", ""))
                    || !isValidVonageSender(profile.getString("sender", ""))
                    || credential.length() > MAX_SMS_AUTH_TOKEN_LENGTH
                    || !isValidProviderField(credential)) {
                logMfaEvent("SMS_PROVIDER_LOOKUP", "vonage-config-invalid", started);
                return null;
            }
            logMfaEvent("SMS_PROVIDER_LOOKUP", "complete", started, "enabled=true");
            return new SmsProviderConfig(
                    provider,
                    "",
                    "",
                    "",
                    profile.getString("apiKey"),
                    credential,
                    profile.getString("sender")
            );
        }
        // Any other provider name gives null, so ProviderSmsSender only ever receives one of the
        // two known providers from this method.
        logMfaEvent("SMS_PROVIDER_LOOKUP", "vonage-config-invalid", started);
        return null;
    }

    // Fetches the project's auth profile for one method through PL/SQL and parses its JSON. A
    // non-200 status, empty text or any error gives null.
    private JsonObject authProfile(String method) {
        long started = System.nanoTime();
        logMfaEvent("AUTH_PROFILE", "plsql-execute-start", started, "method=" + method);
        try (CallableStatement stmt = conn.prepareCall(GET_AUTH_PROFILE_PLSQL)) {
            stmt.setString(1, project.getProjectId());
            stmt.setString(2, method);
            stmt.registerOutParameter(3, Types.INTEGER);
            stmt.registerOutParameter(4, Types.CHAR);
            stmt.execute();
            // The status is read again for logging, after the call has completed.
            if (stmt.getInt(3) != HttpServletResponse.SC_OK) {
                logMfaEvent("AUTH_PROFILE", "plsql-execute-complete", started, "method=" + method + " status=" + stmt.getInt(3));
                return null;
            }
            String response = stmt.getString(4);
            if (isBlank(response)) {
                logMfaEvent("AUTH_PROFILE", "plsql-execute-complete", started, "method=" + method + " responsePresent=false");
                return null;
            }
            logMfaEvent("AUTH_PROFILE", "plsql-execute-complete", started, "method=" + method + " status=" + stmt.getInt(3));
            return Json.createReader(new java.io.StringReader(response)).readObject();
        } catch (RuntimeException | SQLException e) {
            log.warning("BaaS MFA operation failed: operation=AUTH_PROFILE method=" + method + " elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            return null;
        }
    }

    // Loads the stored SMS credential through its handler provider. Both lookup failures and
    // runtime errors give null; the log records only the status code or exception class, never the
    // secret.
    private SmsCredentials smsSecret() {
        long started = System.nanoTime();
        logMfaEvent("SMS_SECRET_LOOKUP", "provider-fetch-start", started);
        try {
            SmsCredentials credentials = (SmsCredentials) new SmsSecretHandlerProvider(conn, crypto).getHandler();
            logMfaEvent("SMS_SECRET_LOOKUP", "provider-fetch-complete", started, "found=true");
            return credentials;
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning("BaaS MFA operation failed: operation=SMS_SECRET_LOOKUP elapsedMs=" + elapsedMillis(started) + " status=" + e.getCode());
            return null;
        } catch (RuntimeException e) {
            log.warning("BaaS MFA operation failed: operation=SMS_SECRET_LOOKUP elapsedMs=" + elapsedMillis(started) + " error=" + e.getClass().getName());
            return null;
        }
    }

    // Wraps the base32 secret as {"secret": ...}, passes it through the TOTP store adapter, which
    // names "secret" as its confidential field, and puts the UTF-8 bytes of the result into a new
    // Blob from the current connection.
    private Blob encryptedTotpSecret(String secret) throws SQLException {
        String encrypted = new TotpSecretStoreAdapter(crypto).convertToKeyStore(
                Json.createObjectBuilder()
                        .add("secret", secret)
                        .build()
                        .toString()
                        .getBytes(StandardCharsets.UTF_8)
        );
        // Blob positions start at 1, so setBytes(1, ...) writes from the beginning.
        Blob secretBlob = conn.createBlob();
        secretBlob.setBytes(1, encrypted.getBytes(StandardCharsets.UTF_8));
        return secretBlob;
    }

    // Reverses encryptedTotpSecret: unwraps through the same adapter, parses the JSON and
    // base32-decodes "secret". A missing field makes base32Decode throw, which totpSecret catches.
    private byte[] decodeTotpSecret(byte[] encryptedSecret) {
        String decrypted = new TotpSecretStoreAdapter(crypto).convertFromKeyStore(encryptedSecret);
        JsonObject secret = Json.createReader(new java.io.StringReader(decrypted)).readObject();
        return base32Decode(secret.getString("secret", ""));
    }

    private PLSQLResponse enforceVerifyRateLimit(HttpServletRequest req, String email) {
        return enforceRateLimit(req, email, VERIFY_RATE_LIMIT_OPERATION);
    }

    // Calls the database rate limiter for one operation with email, remote address and the raw
    // forwarded-for header, each bound as NULL when absent. It never returns null: 200 becomes an
    // empty success, any other status an error with a fixed message, and an SQL failure a 500.
    private PLSQLResponse enforceRateLimit(HttpServletRequest req, String email, String operation) {
        long started = System.nanoTime();
        logMfaEvent("RATE_LIMIT", "plsql-execute-start", started, "operationName=" + operation);
        try (CallableStatement stmt = conn.prepareCall(ENFORCE_RATE_LIMIT_PLSQL)) {
            stmt.setString(1, operation);
            setNullableString(stmt, 2, email);
            setNullableString(stmt, 3, req.getRemoteAddr());
            setNullableString(stmt, 4, req.getHeader(X_FORWARDED_FOR_HEADER));
            stmt.registerOutParameter(5, Types.INTEGER);
            stmt.registerOutParameter(6, Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(5);
            String response = stmt.getString(6);
            logMfaEvent("RATE_LIMIT", "plsql-execute-complete", started, "operationName=" + operation + " status=" + status + " responsePresent=" + !isBlank(response));
            // The limiter's own response body is dropped on success.
            if (status == HttpServletResponse.SC_OK) {
                return ok(Json.createObjectBuilder().build());
            }
            logMfaEvent("RATE_LIMIT", "plsql-response", started, "operationName=" + operation + " response=" + logDetail(response));
            // The limiter's status is kept, such as 429, but its body is replaced by a fixed
            // message so database details are not sent to the client.
            return error(status, "Request rate limit exceeded");
        } catch (SQLException e) {
            log.warning("BaaS MFA operation failed: operation=RATE_LIMIT operationName=" + operation + " elapsedMs=" + elapsedMillis(started) + throwableDetails(e));
            // An unreachable limiter blocks the request with 500 rather than letting it through.
            return error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to enforce request rate limit");
        }
    }

    // Binds SQL NULL for a missing value instead of passing null to setString.
    private static void setNullableString(CallableStatement stmt, int parameterIndex, String value) throws SQLException {
        if (value == null) {
            stmt.setNull(parameterIndex, Types.VARCHAR);
        } else {
            stmt.setString(parameterIndex, value);
        }
    }

    private void logMfaEvent(String operation, String phase, long started) {
        logMfaEvent(operation, phase, started, "");
    }

    private void logMfaEvent(String operation, String phase, long started, String details) {
        // Trace events are not recorded.
    }

    private void logMfaReject(String operation, String reason, int status, long started) {
        // Rejections are not recorded.
    }

    // Logs only the status of a result, or "null" when the call failed.
    private void logMfaStatus(String operation, String phase, long started, PLSQLResponse response) {
        logMfaEvent(operation, phase, started, "responseStatus=" + responseStatus(response));
    }

    private static long elapsedMillis(long started) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
    }

    private static String logDetail(String value) {
        if (isBlank(value)) {
            return "<none>";
        }
        if (value.length() <= MAX_LOG_DETAIL_CHARS) {
            return value;
        }
        return value.substring(0, MAX_LOG_DETAIL_CHARS) + "...";
    }

    // Only the SQL state and vendor code, or the exception's simple class name, go into logs; the
    // exception message is never included.
    private static String throwableDetails(Throwable e) {
        if (e instanceof SQLException sqlException) {
            return " sqlState=" + sqlException.getSQLState()
                    + " errorCode=" + sqlException.getErrorCode();
        }
        return " exception=" + e.getClass().getSimpleName();
    }

    private static String responseStatus(PLSQLResponse response) {
        return response == null ? "null" : Integer.toString(response.getStatusCode());
    }

    private static PLSQLResponse ok(JsonObject response) {
        return new PLSQLResponse(200, response);
    }

    private static PLSQLResponse error(int status, String error) {
        return new PLSQLResponse(status, Json.createObjectBuilder().add("error", error).build());
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    // Turns a PL/SQL result into the HTTP reply. Null means the call failed and gives 500; a
    // non-200 status is sent with the database body when there is one; a 200 sends the body, or
    // just the status when there is none.
    private void sendPLSQLResponse(HttpServletResponse resp, PLSQLResponse response) throws IOException {
        if (response == null) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
            return;
        }
        int status = response.getStatusCode();
        if (status != HttpServletResponse.SC_OK) {
            if (response.responseExists()) {
                BAAS.Response.onError(resp, status, response.getResponse());
            } else {
                BAAS.Response.onError(resp, status, "Internal server error");
            }
            return;
        }
        if (response.responseExists()) {
            BAAS.Response.onSuccess(resp, response.getResponse());
            return;
        }
        resp.setStatus(status);
    }

    // Reads "sub" without a default; callers rely on requireAuth having rejected envelopes without
    // it.
    private static String email(JsonObject auth) {
        return auth.getString(SUB);
    }

    // Falls back to the email when user_id is missing or blank, so a uuid is always non-empty for
    // an accepted envelope.
    private static String uuid(JsonObject auth) {
        String userId = auth.getString("user_id", "");
        return isBlank(userId) ? auth.getString(SUB) : userId;
    }

    // Only a non-blank JSON string passes, so a number such as 123456 for otpCode is rejected as a
    // missing field.
    private static boolean hasString(JsonObject object, String name) {
        return object.get(name) instanceof jakarta.json.JsonString value
                && !value.getString().isBlank();
    }

    // Returns the trimmed string, or null for a missing or non-string value, which firstNonBlank
    // and isBlank both treat as absent.
    private static String stringValue(JsonObject object, String name) {
        return object.get(name) instanceof jakarta.json.JsonString value
                ? value.getString().trim()
                : null;
    }

    private static String totpDisplayName(JsonObject body) {
        return displayName(body, DEFAULT_TOTP_DISPLAY_NAME);
    }

    private static String smsDisplayName(JsonObject body) {
        return displayName(body, DEFAULT_SMS_DISPLAY_NAME);
    }

    // Returns the trimmed display name, the default when missing or blank, or null when longer
    // than 128 characters. Callers answer null with 400.
    private static String displayName(JsonObject body, String defaultDisplayName) {
        try {
            String displayName = body.getString("displayName", defaultDisplayName).trim();
            if (displayName.isBlank()) {
                return defaultDisplayName;
            }
            if (displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
                return null;
            }
            return displayName;
        } catch (ClassCastException e) {
            return null;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    // Returns the first value that is neither null nor blank, or null when there is none.
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    // Accepts the secret in base32 text; a secret with characters outside the alphabet gives false
    // instead of an exception.
    static boolean verifyTotpCode(String base32Secret, String code, long epochSecond) {
        try {
            return verifyTotpCode(base32Decode(base32Secret), code, epochSecond);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // Accepts a six-digit code that matches the HMAC code for the current 30-second step or for
    // the step just before or after it.
    private static boolean verifyTotpCode(byte[] key, String code, long epochSecond) {
        if (isBlank(code) || !code.trim().matches("^[0-9]{6}$")) {
            return false;
        }
        try {
            // Example: epoch second 95 gives counter 3, so the codes for counters 2, 3 and 4 are
            // accepted, about 30 seconds of drift either way.
            long counter = epochSecond / TOTP_PERIOD_SECONDS;
            // The loop stops at the first match; the comparison is a plain string equals.
            for (int offset = -1; offset <= 1; offset++) {
                if (code.trim().equals(totpCode(key, counter + offset))) {
                    return true;
                }
            }
            return false;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    // Computes one TOTP code: HMAC-SHA1 of the 8-byte counter, dynamic truncation to 31 bits, then
    // the last six decimal digits.
    private static String totpCode(byte[] key, long counter) throws GeneralSecurityException {
        // ByteBuffer writes big-endian by default, which puts the counter's most significant byte
        // first.
        ByteBuffer counterBytes = ByteBuffer.allocate(8).putLong(counter);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(counterBytes.array());
        // The low four bits of the last byte choose an offset of 0 to 15; with a 20-byte SHA-1
        // result the four bytes read always fit, the last one at index 18 at most.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the first byte with 0x7f clears the sign bit, so the combined value is never
        // negative and the modulo below stays in 0..999999.
        int binary = (hash[offset] & 0x7f) << 24
                | (hash[offset + 1] & 0xff) << 16
                | (hash[offset + 2] & 0xff) << 8
                | (hash[offset + 3] & 0xff);
        // Zero-padded to six digits, e.g. 1234 becomes "001234", so it can be compared as a string
        // with the user's code.
        return "%06d".formatted(binary % 1_000_000);
    }

    // Uniform in 0..999999 and zero-padded, e.g. 42 becomes "000042", so every code has six digits
    // and passes the format checks.
    private static String newSmsCode() {
        return "%06d".formatted(secureRandom.nextInt(1_000_000));
    }

    private static String newMfaSessionToken() {
        byte[] token = new byte[MFA_SESSION_TOKEN_BYTES];
        secureRandom.nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    // Compares the presented token against the stored SHA-256 hash. A row with no hash is checked
    // against a plain "mfaSessionToken" field instead; handleCreateSession always writes the hash
    // form.
    private static boolean validMfaSessionToken(JsonObject sessionData, String sessionToken) {
        String tokenHash = sessionData.getString("mfaSessionTokenHash", "");
        if (!isBlank(tokenHash)) {
            return fixedTimeEquals(tokenHash, mfaSessionTokenHash(sessionToken));
        }
        // fixedTimeEquals returns false for a blank stored value, so a row with neither field
        // never matches.
        return fixedTimeEquals(sessionData.getString("mfaSessionToken", ""), sessionToken);
    }

    private static String mfaSessionTokenHash(String sessionToken) {
        return sha256Base64Url(sessionToken);
    }

    // The id is part of the hashed text, so the same code hashes differently under each
    // verification or challenge id.
    private static String smsCodeHash(String verificationId, String code) {
        return sha256Base64Url(verificationId + ":" + code);
    }

    private static String sha256Base64Url(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    // Compares bytes with MessageDigest.isEqual, whose run time does not depend on where the bytes
    // first differ. A blank expected value always fails, so an empty stored hash can never be
    // matched.
    private static boolean fixedTimeEquals(String expected, String actual) {
        if (isBlank(expected) || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8)
        );
    }

    // Encodes bytes as unpadded base32, five bits per character, with a final partial group filled
    // with zero bits on the right.
    private static String base32Encode(byte[] data) {
        // Capacity is the exact output length; e.g. 20 bytes give (160 + 4) / 5 = 32 characters.
        StringBuilder result = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bitsLeft = 0;
        for (byte datum : data) {
            // The buffer grows past 32 bits, but only its low bitsLeft bits, never more than 12,
            // are read, so the high bits lost by shifting do not matter.
            buffer = (buffer << 8) | (datum & 0xff);
            bitsLeft += 8;
            while (bitsLeft >= 5) {
                result.append(BASE32_ALPHABET[(buffer >> (bitsLeft - 5)) & 31]);
                bitsLeft -= 5;
            }
        }
        // Reached only when the bit count is not a multiple of five; e.g. one byte leaves 3 bits,
        // shifted left by 2 to fill a last character.
        if (bitsLeft > 0) {
            result.append(BASE32_ALPHABET[(buffer << (5 - bitsLeft)) & 31]);
        }
        return result.toString();
    }

    // Decodes base32 text after removing "=" and spaces and upper-casing. Any other character
    // throws IllegalArgumentException, and bits left over that do not fill a byte are dropped.
    private static byte[] base32Decode(String secret) {
        if (isBlank(secret)) {
            throw new IllegalArgumentException("Invalid TOTP secret");
        }
        // Upper-casing lets lower-case secrets from authenticator apps decode the same way.
        String normalized = secret.replace("=", "").replace(" ", "").toUpperCase(java.util.Locale.ROOT);
        int buffer = 0;
        int bitsLeft = 0;
        // Output length rounds down; e.g. 32 characters give 160 / 8 = 20 bytes, and 7 characters
        // give 35 / 8 = 4 bytes.
        byte[] out = new byte[(normalized.length() * 5) / 8];
        int index = 0;
        for (int i = 0; i < normalized.length(); i++) {
            int value = BASE32_ALPHABET_STRING.indexOf(normalized.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Invalid TOTP secret");
            }
            buffer = (buffer << 5) | value;
            bitsLeft += 5;
            // At most one byte can be emitted per character, because each adds only five bits.
            if (bitsLeft >= 8) {
                out[index++] = (byte) ((buffer >> (bitsLeft - 8)) & 0xff);
                bitsLeft -= 8;
            }
        }
        return out;
    }

    // "+" followed by a non-zero digit and 1 to 14 more digits, so 2 to 15 digits in total; spaces
    // and dashes are not allowed.
    private static boolean isValidPhoneNumber(String phoneNumber) {
        return phoneNumber != null && phoneNumber.matches("^\\+[1-9][0-9]{1,14}$");
    }

    // One to three digits after "+", with no leading zero.
    private static boolean isValidCountryCode(String countryCode) {
        return countryCode != null && countryCode.matches("^\\+[1-9][0-9]{0,2}$");
    }

    // The whole value must be 1 to 128 ASCII letters or digits, which also keeps it safe inside
    // the request path it is placed into.
    private static boolean isValidTwilioSid(String sid) {
        return sid != null && sid.matches("^[A-Za-z0-9]{1,128}$");
    }

    // Only non-blank and at most 256 characters; the content is not restricted, because it is
    // form-encoded before sending.
    private static boolean isValidProviderField(String value) {
        return value != null && !value.isBlank() && value.length() <= MAX_SMS_AUTH_TOKEN_LENGTH;
    }

    // matches() needs the whole string to match: either an optional "+" and up to 15 digits, or 1
    // to 11 letters and digits.
    private static boolean isValidVonageSender(String sender) {
        return sender != null && sender.matches("(?:\\+?[0-9]{1,15}|[A-Za-z0-9]{1,11})");
    }

    // Builds one name=value pair of an application/x-www-form-urlencoded body, encoding both sides
    // as UTF-8, so codes and credentials with reserved characters are sent intact.
    private static String formField(String name, String value) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // One shared generator for TOTP secrets, session tokens and SMS codes.
    private static final SecureRandom secureRandom = SecureEntropy.getInstance().secureRandom();
    // The encoder indexes the char array and the decoder looks up positions in the string, so both
    // must hold the same 32 characters in the same order.
    private static final char[] BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();
    private static final String BASE32_ALPHABET_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    // Upsert keyed by session_id; json(?) stores the text as JSON and a write always sets created
    // to now.
    private static final String PUT_MFA_SESSION_SQL = """
            MERGE INTO baas_social_states mt
            USING (SELECT ? AS id, CURRENT_TIMESTAMP AS created, json(?) AS data FROM DUAL) src
            ON (mt.session_id = src.id)
            WHEN MATCHED THEN
                UPDATE SET mt.created = src.created, mt.data = src.data
            WHEN NOT MATCHED THEN
                INSERT (session_id, created, data) VALUES (src.id, src.created, src.data)""";
    // A row counts as live only for ten minutes after its created time; expired rows read as not
    // found even before they are purged.
    private static final String GET_MFA_SESSION_SQL =
            "SELECT data FROM baas_social_states mt WHERE mt.session_id = ? AND CURRENT_TIMESTAMP < mt.created + interval '10' minute";
    // The same ten-minute condition as reads, so an expired row is never updated and the caller
    // sees false.
    private static final String UPDATE_MFA_SESSION_DATA_SQL =
            "UPDATE baas_social_states mt SET mt.data = json(?) WHERE mt.session_id = ? AND CURRENT_TIMESTAMP < mt.created + interval '10' minute";
    // Deletes by id regardless of age.
    private static final String REMOVE_MFA_SESSION_SQL =
            "DELETE FROM baas_social_states mt WHERE mt.session_id = ?";
    // Purges every expired row in the table, not only those of the current project.
    private static final String DELETE_EXPIRED_MFA_SESSIONS_SQL =
            "DELETE FROM baas_social_states mt WHERE CURRENT_TIMESTAMP > mt.created + interval '10' minute";

    // Each block takes the project id from the session context and exposes status and response as
    // the last two placeholders, returning null text when the procedure left no response.
    private static final String MFA_TOTP_ADD_PLSQL = """
            declare
              l_response json_object_t;
              status number;
            begin
              BAASSYS.DBMS_BAAS.OBAAS_MFA_TOTP_ADD(
                sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?, ?, ?, l_response, status);
              ? := status;
              ? := case when l_response is null then null else l_response.stringify end;
            end;
            """;
    private static final String MFA_TOTP_UPD_PLSQL = """
            declare
              l_response json_object_t;
              status number;
            begin
              BAASSYS.DBMS_BAAS.OBAAS_MFA_TOTP_UPD(
                sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?, l_response, status);
              ? := status;
              ? := case when l_response is null then null else l_response.stringify end;
            end;
            """;
    private static final String MFA_SMS_ADD_PLSQL = """
            declare
              l_response json_object_t;
              status number;
            begin
              BAASSYS.DBMS_BAAS.OBAAS_MFA_SMS_ADD(
                sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?, ?, ?, l_response, status);
              ? := status;
              ? := case when l_response is null then null else l_response.stringify end;
            end;
            """;
    private static final String MFA_FACTORS_PLSQL = """
            declare
              l_response json_object_t;
              status number;
            begin
              BAASSYS.DBMS_BAAS.OBAAS_MFA_GET_FACTORS(
                sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, l_response, status);
              ? := status;
              ? := case when l_response is null then null else l_response.stringify end;
            end;
            """;
    private static final String MFA_DEL_PLSQL = """
            declare
              l_response json_object_t;
              status number;
            begin
              BAASSYS.DBMS_BAAS.OBAAS_MFA_DEL(
                sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, l_response, status);
              ? := status;
              ? := case when l_response is null then null else l_response.stringify end;
            end;
            """;
    private static final String MFA_TOTP_SECRET_PLSQL = """
            declare
              l_response json_object_t;
              status number;
            begin
              BAASSYS.DBMS_BAAS.OBAAS_MFA_GET_TOTP_SECRET(
                sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?, l_response, status);
              ? := status;
              ? := case when l_response is null then null else l_response.stringify end;
            end;
            """;
    // Same procedure as MFA_FACTORS_PLSQL with the factor id as a trailing argument after status,
    // which is why the binder's second input is the factor id.
    private static final String MFA_FACTOR_TYPE_PLSQL = """
            declare
              l_response json_object_t;
              status number;
            begin
              BAASSYS.DBMS_BAAS.OBAAS_MFA_GET_FACTORS(
                sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, l_response, status, ?);
              ? := status;
              ? := case when l_response is null then null else l_response.stringify end;
            end;
            """;
    private static final String MFA_SMS_FACTOR_PLSQL = """
            declare
              l_response json_object_t;
              status number;
            begin
              BAASSYS.DBMS_BAAS.OBAAS_MFA_GET_SMS_FACTOR(
                sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, l_response, status);
              ? := status;
              ? := case when l_response is null then null else l_response.stringify end;
            end;
            """;
    // Here status comes before the response in the procedure's arguments, but the exposed
    // placeholders keep the status-then-response order.
    private static final String ENFORCE_RATE_LIMIT_PLSQL = """
            declare
              p_response json_object_t;
              status number;
            begin
              BAASSYS.DBMS_BAAS.OBAAS_ENFORCE_RATE_LIMIT(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?, ?, status, p_response);
              ? := status;
              ? := case when p_response is null then null else p_response.stringify end;
            end;
            """;

    // Parses the auth JSON in PL/SQL and binds project id, scope and TTL as the next three inputs;
    // the response is stringified without a null check.
    private static final String MFA_SIGNIN_TOKEN_PLSQL = "DECLARE "
            + "l_auth json_object_t := json_object_t.parse(?); "
            + "l_response json_object_t; "
            + "status number; "
            + "BEGIN "
            + "BAASSYS.DBMS_BAAS.OBAAS_MFA_SIGNIN_TOKEN(?, l_auth, ?, ?, "
            + "l_response, status); "
            + "? := status; "
            + "? := l_response.stringify; "
            + "END;";

    // Binds project id and method as inputs; the status and JSON text come back at placeholders 3
    // and 4.
    private static final String GET_AUTH_PROFILE_PLSQL = "DECLARE "
            + "l_response json_object_t; "
            + "status number; "
            + "BEGIN "
            + "BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GETAUTHPROFILE(?, ?, l_response, status); "
            + "? := status; "
            + "? := l_response.stringify; "
            + "END;";

    // Route names shared with the @PathTemplate entries; changing one without the other sends the
    // route to the 404 branch.
    static final String CREATE_SESSION = "mfa-create-session";
    static final String MFA_ENROLL_START = "mfa-enroll-start";
    static final String MFA_ENROLL_VERIFY = "mfa-enroll-verify";
    // The TOTP and SMS names are aliases of the shared enroll routes, so log entries for both
    // factors carry the same operation name.
    private static final String TOTP_ENROLL_START = MFA_ENROLL_START;
    private static final String TOTP_ENROLL_VERIFY = MFA_ENROLL_VERIFY;
    private static final String SMS_ENROLL_START = MFA_ENROLL_START;
    private static final String SMS_ENROLL_VERIFY = MFA_ENROLL_VERIFY;
    static final String ENROLLMENT_OPTIONS = "mfa-enrollment-options";
    static final String DELETE_FACTOR = "mfa-delete-factor";
    static final String CHALLENGE_VERIFY = "mfa-challenge-verify";
    static final String SMS_CHALLENGE_SEND = "mfa-sms-challenge-send";
    // Used both as the factor type that selects TOTP sign-in and as the key under which the TOTP
    // configuration is fetched.
    private static final String TOTP_KEY_TYPE = "totp";
    // Operation names passed to the database rate limiter; verify, SMS enroll and SMS sign-in are
    // limited separately.
    private static final String VERIFY_RATE_LIMIT_OPERATION = "verify";
    private static final String SMS_ENROLL_RATE_LIMIT_OPERATION = "mfa_sms_enroll";
    private static final String SMS_SIGNIN_RATE_LIMIT_OPERATION = "mfa_sms_signin";
    // Passed to the limiter unparsed, and as NULL when the request has no such header.
    private static final String X_FORWARDED_FOR_HEADER = "X-Forwarded-For";
    private final CryptoAgent crypto;
    private final SmsSender smsSender;

    // Binds the input parameters of one PL/SQL call; mfaPackage registers the outputs after it
    // returns.
    @FunctionalInterface
    private interface StatementBinder {
        void bind(CallableStatement stmt) throws SQLException;
    }

    // A validated session. data is the full stored JSON, and every write copies it, changes some
    // keys and stores the whole document back.
    private record MfaSession(String email, String uuid, JsonObject authPayload, String scope, JsonObject data) {}

    // Reads the project's TOTP switch: fetches the credential stored under "totp" through a
    // plain-text adapter and returns its active flag as a TotpConfig.
    private static final class TotpSecretHandlerProvider extends BAASSecretHandlerProvider {
        private TotpSecretHandlerProvider(Connection conn, CryptoAgent crypto) {
            super(conn, new TotpConfigStoreAdapter(crypto));
        }

        @Override
        public BAASSecretHandler getHandler() throws GetException {
            // Missing or unparsable JSON throws out of getHandler, and isTotpEnabled reads that as
            // disabled.
            String config = fetchCredential(TOTP_KEY_TYPE);
            try (JsonReader reader = Json.createReader(new java.io.StringReader(config))) {
                JsonObject authInfo = reader.readObject();
                return new TotpConfig(authInfo.getInt("active", 0));
            }
        }
    }

    // Holds only the active flag; only the value 1 counts as enabled.
    private static final class TotpConfig implements BAASSecretHandler {
        private final int active;

        private TotpConfig(int active) {
            this.active = active;
        }

        private boolean active() {
            return active == 1;
        }
    }

    // Adapter for the TOTP configuration: it names no confidential fields and returns the stored
    // bytes as UTF-8 text unchanged.
    private static final class TotpConfigStoreAdapter extends BAASSecretStoreAdapter {
        private TotpConfigStoreAdapter(CryptoAgent crypto) {
            super(crypto);
        }

        @Override
        protected String[] returnConfidentialFields() {
            return EMPTY_SECRET_FIELDS;
        }

        @Override
        public String convertFromKeyStore(byte[] ciphertext) {
            return new String(ciphertext, StandardCharsets.UTF_8);
        }
    }

    // Adapter for TOTP secrets that names "secret" as its confidential field for the base
    // adapter's conversions.
    private static final class TotpSecretStoreAdapter extends BAASSecretStoreAdapter {
        private TotpSecretStoreAdapter(CryptoAgent crypto) {
            super(crypto);
        }

        @Override
        protected String[] returnConfidentialFields() {
            return TOTP_SECRET_FIELDS;
        }
    }

    // Sends one code to one number with a given provider configuration, returning true only when
    // the provider accepted the request.
    @FunctionalInterface
    interface SmsSender {
        boolean send(SmsProviderConfig config, String phoneNumber, String code);
    }

    // Sends through the Vonage sender when the config names that provider and through the Twilio
    // sender for any other value.
    private static final class ProviderSmsSender implements SmsSender {
        private final SmsSender twilio;
        private final SmsSender vonage;

        private ProviderSmsSender(BAASHttpClients httpClients, Log log) {
            this.twilio = new TwilioSmsSender(httpClients, log);
            this.vonage = new VonageSmsSender(httpClients, log);
        }

        @Override
        public boolean send(SmsProviderConfig config, String phoneNumber, String code) {
            if (VONAGE_PROVIDER.equals(config.provider())) {
                return vonage.send(config, phoneNumber, code);
            }
            return twilio.send(config, phoneNumber, code);
        }
    }

    // Hands the server-generated code to the Twilio verification service as a custom code, using
    // basic auth built from the account id and credential.
    private static final class TwilioSmsSender implements SmsSender {
        private final BAASHttpClients httpClients;
        private final Log log;

        private TwilioSmsSender(BAASHttpClients httpClients, Log log) {
            this.httpClients = Objects.requireNonNull(httpClients);
            this.log = Objects.requireNonNull(log);
        }

        @Override
        public boolean send(SmsProviderConfig config, String phoneNumber, String code) {
            long started = System.nanoTime();
            // The header carries "accountSid:authToken" Base64-encoded after "Basic ".
            String authorization = "Basic " + Base64.getEncoder().encodeToString(
                    (config.accountSid() + ":" + config.authToken()).getBytes(StandardCharsets.UTF_8)
            );
            // CustomCode makes the provider deliver this server's code, which is what the stored
            // hash is later compared against.
            String body = formField("To", phoneNumber)
                    + "&" + formField("Channel", "sms")
                    + "&" + formField("CustomCode", code);
            HttpRequest request = httpClients.newRequestBuilder(
                            URI.create(TWILIO_VERIFY_URL + config.verifyServiceSid() + "/Verifications")
                    )
                    .header("Authorization", authorization)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            try {
                HttpResponse<String> response = httpClients.httpClient()
                        .send(request, HttpResponse.BodyHandlers.ofString());
                int status = response.statusCode();
                // Any 2xx counts as sent; the response body is not read.
                if (status >= 200 && status < 300) {
                    return true;
                }
                log.warning("BaaS MFA operation failed: operation=SMS_SEND status=" + status
                        + " elapsedMs=" + elapsedMillis(started));
                return false;
            } catch (java.io.IOException e) {
                log.warning("BaaS MFA operation failed: operation=SMS_SEND elapsedMs="
                        + elapsedMillis(started) + throwableDetails(e));
                return false;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
                log.warning("BaaS MFA operation interrupted: operation=SMS_SEND elapsedMs="
                        + elapsedMillis(started) + throwableDetails(e));
                return false;
            }
        }
    }

    // Sends a plain-text SMS through Vonage with the api key and credential in the form body, and
    // treats it as sent only when the first message in the reply has status "0".
    private static final class VonageSmsSender implements SmsSender {
        private final BAASHttpClients httpClients;
        private final Log log;

        private VonageSmsSender(BAASHttpClients httpClients, Log log) {
            this.httpClients = Objects.requireNonNull(httpClients);
            this.log = Objects.requireNonNull(log);
        }

        @Override
        public boolean send(SmsProviderConfig config, String phoneNumber, String code) {
            long started = System.nanoTime();
            // The number is sent without its leading "+", e.g. "+12345678" becomes "12345678".
            String destination = phoneNumber.startsWith("+")
                    ? phoneNumber.substring(1)
                    : phoneNumber;
            String body = formField("api_key", config.apiKey())
                    + "&" + formField("api_secret", config.apiSecret())
                    + "&" + formField("from", config.sender())
                    + "&" + formField("to", destination)
                    + "&" + formField("text", "Your verification code is: " + code);
            HttpRequest request = httpClients.newRequestBuilder(URI.create(VONAGE_SMS_URL))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            try {
                HttpResponse<String> response = httpClients.httpClient()
                        .send(request, HttpResponse.BodyHandlers.ofString());
                int httpStatus = response.statusCode();
                // A non-2xx reply fails without a log entry, unlike the Twilio sender.
                if (httpStatus < 200 || httpStatus >= 300) {
                    return false;
                }
                try (JsonReader reader = Json.createReader(new java.io.StringReader(response.body()))) {
                    JsonObject result = reader.readObject();
                    JsonArray messages = result.getJsonArray("messages");
                    // A reply with no messages array, an empty array or a non-"0" first status
                    // counts as not sent.
                    boolean success = messages != null
                            && !messages.isEmpty()
                            && "0".equals(messages.getJsonObject(0).getString("status", ""));
                    if (!success) {
                        return false;
                    }
                }
                return true;
            } catch (java.io.IOException e) {
                log.warning("BaaS MFA operation failed: operation=SMS_SEND provider=vonage elapsedMs="
                        + elapsedMillis(started) + throwableDetails(e));
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warning("BaaS MFA operation interrupted: operation=SMS_SEND provider=vonage elapsedMs="
                        + elapsedMillis(started) + throwableDetails(e));
                return false;
            } catch (RuntimeException e) {
                log.warning("BaaS MFA operation failed: operation=SMS_SEND provider=vonage elapsedMs="
                        + elapsedMillis(started) + " error=" + e.getClass().getName());
                return false;
            }
        }
    }

    // Confidential field names for the secret adapter and the empty list for the configuration
    // adapter.
    private static final String[] TOTP_SECRET_FIELDS = { "secret" };
    private static final String[] EMPTY_SECRET_FIELDS = new String[0];
    // Base addresses of the two SMS services; the Twilio one has the service id and
    // "/Verifications" appended.
    private static final String TWILIO_VERIFY_URL = "https://verify.twilio.com/v2/Services/";
    private static final String VONAGE_SMS_URL = "https://rest.nexmo.com/sms/json";

    // Settings for one SMS provider. For Twilio only provider, accountSid, authToken and
    // verifyServiceSid are filled; for Vonage only provider, apiKey, apiSecret and sender. The
    // rest are empty strings.
    record SmsProviderConfig(
            String provider,
            String accountSid,
            String authToken,
            String verifyServiceSid,
            String apiKey,
            String apiSecret,
            String sender
    ) {}

    // Identity and phone number taken from a matched SMS enrollment verification row; uuid falls
    // back to the email when the row has none.
    private record SmsVerification(String email, String uuid, String phoneNumber) {}
}
