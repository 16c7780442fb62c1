/*
 * Creates, checks and updates IDCS MFA challenge sessions, each stored as JSON text in the
 * credentials map under a random UUID challenge id. store makes a random token and saves only its
 * SHA-256 hash, with the project id, username, requestState, error, factors and next operations,
 * then hands the id and the plain token to the caller. read returns the record only for the
 * matching token, project and record type, and only if requestState is non-blank. The store…
 * methods copy a session object that callers got from read, add fields and overwrite the whole
 * entry, so each write must start from the full current record. The factor helpers search the
 * stored factors array by factor_id.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.idcs.services.IDCSAuthenticationHelper.AuthenticationResult;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;

/**
 * MFA challenge sessions for IDCS, stored in the BaaS credentials map keyed by challenge id.
 * Each record keeps a hash of the MFA session token, the IDCS requestState, the user identity and
 * factor metadata. A session is only returned when the presented token matches the stored hash.
 */
public final class IDCSMfaChallengeSessions {

    /**
     * Entries are JSON strings; its put returns a boolean that this class passes back as the
     * success of every store and update.
     */
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;
    private final BAAS.Project project;
    /**
     * 32 random bytes encode to 43 Base64url characters without padding.
     */
    private static final int MFA_SESSION_TOKEN_BYTES = 32;
    private static final String AUTHENTICATED_ENROLLMENT_STATE = "authenticated-enrollment";

    public IDCSMfaChallengeSessions(BAASAuthCredentialsMap baasAuthCredentialsMap, BAAS.Project project) {
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
        this.project = project;
    }

    /**
     * Returns null when the map write fails, so a caller never receives a token whose hash was not
     * saved.
     */
    Challenge store(String username, AuthenticationResult authResult) {
        String challengeId = UUID.randomUUID().toString();
        String mfaSessionToken = newMfaSessionToken();
        if (!storeMfaSession(challengeId, mfaSessionToken, username, authResult)) {
            return null;
        }
        return new Challenge(challengeId, mfaSessionToken);
    }

    /**
     * Creates a session with an empty factors list for a user who is already authenticated, using
     * the GUID as the username. The constant request state is non-blank, so the read-back passes
     * read's requestState check. The record is then rewritten with authenticatedEnrollment set,
     * and if the read or the rewrite fails the entry is removed so no half-built session stays
     * behind.
     */
    public Challenge createAuthenticatedEnrollmentSession(String userGuid) {
        AuthenticationResult authResult = AuthenticationResult.mfaEnrollmentRequired(
                AUTHENTICATED_ENROLLMENT_STATE, userGuid, Json.createArrayBuilder().build());
        Challenge challenge = store(userGuid, authResult);
        if (challenge == null) {
            return null;
        }
        JsonObject session = read(challenge.challengeId(), challenge.mfaSessionToken());
        if (session == null || !update(challenge.challengeId(),
                Json.createObjectBuilder(session).add("authenticatedEnrollment", true).build())) {
            remove(challenge.challengeId());
            return null;
        }
        return challenge;
    }

    /**
     * The only place the plain token leaves this class in the MFA_REQUIRED body; the client must
     * send it back for read to succeed.
     */
    JsonObject response(Challenge challenge, AuthenticationResult authResult) {
        return Json.createObjectBuilder()
                .add("message", "MFA_REQUIRED")
                .add("factors", authResult.getFactors())
                .add("challengeId", challenge.challengeId())
                .add("mfaSessionToken", challenge.mfaSessionToken())
                .build();
    }

    /**
     * Any field that is missing defaults to "" and so fails its check. A malformed stored string,
     * a non-object value or a null token throws a RuntimeException inside the try, and that
     * becomes null rather than an error.
     */
    JsonObject read(String challengeId, String mfaSessionToken) {
        String storedSession = baasAuthCredentialsMap.get(challengeId);
        if (storedSession == null) {
            return null;
        }
        try (JsonReader reader = Json.createReader(new StringReader(storedSession))) {
            JsonObject data = reader.readObject();
            // fixedTimeEquals rejects a blank stored hash, so a record without mfaSessionTokenHash
            // never matches any token.
            if (!"idcs_mfa".equals(data.getString("type", ""))
                    || !project.getProjectId().equals(data.getString("projectId", ""))
                    || !fixedTimeEquals(data.getString("mfaSessionTokenHash", ""),
                    mfaSessionTokenHash(mfaSessionToken))
                    || data.getString("requestState", "").isBlank()) {
                return null;
            }
            return data;
        } catch (RuntimeException e) {
            return null;
        }
    }

    void remove(String challengeId) {
        baasAuthCredentialsMap.remove(challengeId);
    }

    /**
     * Gives "" when the session has no factor with that id, so callers test for blank rather than
     * null.
     */
    String storedFactor(JsonObject session, String requestedFactor) {
        JsonObject factor = storedFactorDetails(session, requestedFactor);
        return factor == null ? "" : factor.getString("factor_id", "");
    }

    /**
     * Maps the provider to a type label, for example provider idcs_totp gives "TOTP". Any other
     * provider, including the "idcs" entries written for authenticated enrollment, falls back to
     * the factor_id itself.
     */
    String storedFactorType(JsonObject session, String requestedFactor) {
        JsonObject factor = storedFactorDetails(session, requestedFactor);
        if (factor == null) {
            return "";
        }
        String provider = factor.getString("provider", "");
        if ("idcs_totp".equals(provider)) {
            return "TOTP";
        }
        if ("idcs_sms".equals(provider)) {
            return "SMS";
        }
        return factor.getString("factor_id", "");
    }

    /**
     * Strips a "#TYPE" suffix to get the device id. For example, factor_id "abc123#TOTP" with
     * provider idcs_totp gives "abc123". The suffix check is case-sensitive even though the factor
     * lookup is not, and a missing suffix gives "".
     */
    String storedDeviceId(JsonObject session, String requestedFactor) {
        JsonObject factor = storedFactorDetails(session, requestedFactor);
        if (factor == null) {
            return "";
        }
        String provider = factor.getString("provider", "");
        if (!"idcs_totp".equals(provider) && !"idcs_sms".equals(provider)) {
            return "";
        }
        String factorType = storedFactorType(session, requestedFactor);
        String factorId = factor.getString("factor_id", "");
        String factorTypeSuffix = "#" + factorType;
        return factorId.endsWith(factorTypeSuffix)
                ? factorId.substring(0, factorId.length() - factorTypeSuffix.length())
                : "";
    }

    /**
     * Linear scan where the first case-insensitive id match wins. A null or blank requested
     * factor, or a session without a factors array, gives null.
     */
    private static JsonObject storedFactorDetails(JsonObject session, String requestedFactor) {
        JsonArray factors = session.getJsonArray("factors");
        if (factors == null || requestedFactor == null || requestedFactor.isBlank()) {
            return null;
        }
        for (int i = 0; i < factors.size(); i++) {
            JsonObject factor = factors.getJsonObject(i);
            String factorId = factor.getString("factor_id", "");
            if (factorId.equalsIgnoreCase(requestedFactor)) {
                return factor;
            }
        }
        return null;
    }

    /**
     * The match is exact and case-sensitive. Entries in nextOperations that are not strings are
     * skipped.
     */
    boolean allowsOperation(JsonObject session, String operation) {
        JsonArray operations = session.getJsonArray("nextOperations");
        if (operations == null || operation == null) {
            return false;
        }
        for (JsonValue value : operations) {
            if (value instanceof JsonString && operation.equals(((JsonString) value).getString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A blank requestState returns false without writing, so the earlier record stays as it was.
     * If nextOp is absent, an empty array is stored, and allowsOperation then rejects every
     * operation.
     */
    boolean storeMfaChallengeState(String challengeId, JsonObject session, JsonObject idcsResponse) {
        String requestState = idcsResponse.getString("requestState", "");
        if (requestState.isBlank()) {
            return false;
        }
        JsonArray nextOperations = idcsResponse.getJsonArray("nextOp");
        return update(challengeId,
                Json.createObjectBuilder(session)
                        .add("requestState", requestState)
                        .add("nextOperations", nextOperations == null ? Json.createArrayBuilder().build() : nextOperations)
                        .build());
    }

    /**
     * Returns false with no write when the session is null or the response has no factorId.
     */
    boolean storeEnrollmentState(String challengeId, JsonObject session, JsonObject enrollmentResponse) {
        JsonObject enrollmentState = enrollmentState(session, enrollmentResponse);
        return enrollmentState != null && update(challengeId, enrollmentState);
    }

    /**
     * Replaces the whole factors array with one entry whose provider is "idcs". For that entry
     * storedFactorType returns the factor string and storedDeviceId returns "".
     */
    boolean storeAuthenticatedEnrollmentState(String challengeId, JsonObject session, String factor,
                                              JsonObject enrollmentResponse) {
        JsonObject enrollmentState = enrollmentState(session, enrollmentResponse);
        if (enrollmentState == null) {
            return false;
        }
        JsonArray factors = Json.createArrayBuilder()
                .add(Json.createObjectBuilder()
                        .add("factor_id", factor)
                        .add("display_name", factor)
                        .add("provider", "idcs")).build();
        return update(challengeId, Json.createObjectBuilder(enrollmentState)
                .add("factors", factors)
                .add("authenticatedEnrollment", true)
                .build());
    }

    /**
     * Exposes only the filtered enrollment fields together with the challenge id and token.
     */
    JsonObject authenticatedEnrollmentResponse(Challenge challenge, JsonObject idcsResponse) {
        return Json.createObjectBuilder(enrollmentResponse(idcsResponse))
                .add("challengeId", challenge.challengeId())
                .add("mfaSessionToken", challenge.mfaSessionToken())
                .build();
    }

    /**
     * enrollmentRequestState is added only when non-blank, so otherwise any value already copied
     * from the session is kept.
     */
    private static JsonObject enrollmentState(JsonObject session, JsonObject enrollmentResponse) {
        if (session == null) {
            return null;
        }
        String factorId = enrollmentResponse.getString("factorId", "");
        String requestState = enrollmentResponse.getString("requestState", "");
        if (factorId.isBlank()) {
            return null;
        }
        JsonObjectBuilder data = Json.createObjectBuilder(session);
        data.add("enrollmentFactorId", factorId);
        if (!requestState.isBlank()) {
            data.add("enrollmentRequestState", requestState);
        }
        return data.build();
    }

    /**
     * Acts as an allow-list: only these five keys reach the client, and any key whose value is
     * JSON null is left out.
     */
    JsonObject enrollmentResponse(JsonObject idcsResponse) {
        JsonObjectBuilder response = Json.createObjectBuilder();
        copyIfPresent(idcsResponse, response, "status");
        copyIfPresent(idcsResponse, response, "factorId");
        copyIfPresent(idcsResponse, response, "factorStatus");
        copyIfPresent(idcsResponse, response, "method");
        copyIfPresent(idcsResponse, response, "sharedSecret");
        return response.build();
    }

    private boolean storeMfaSession(String challengeId, String mfaSessionToken, String username,
                                    AuthenticationResult authResult) {
        JsonObjectBuilder sessionData = Json.createObjectBuilder()
                .add("type", "idcs_mfa")
                .add("mfaSessionTokenHash", mfaSessionTokenHash(mfaSessionToken))
                .add("projectId", project.getProjectId())
                .add("username", username)
                .add("requestState", authResult.getRequestState())
                .add("error", authResult.getError())
                .add("factors", authResult.getFactors())
                .add("nextOperations", authResult.getNextOperations());
        // userGuid is written only when non-blank, so readers must allow it to be absent.
        if (!authResult.getUserGuid().isBlank()) {
            sessionData.add("userGuid", authResult.getUserGuid());
        }
        return baasAuthCredentialsMap.put(challengeId, sessionData.build().toString());
    }

    /**
     * Full overwrite with no merge, so data must be the complete record including the token hash.
     */
    private boolean update(String challengeId, JsonObject data) {
        return baasAuthCredentialsMap.put(challengeId, data.toString());
    }

    private static void copyIfPresent(JsonObject source, JsonObjectBuilder target, String key) {
        if (source.containsKey(key) && source.get(key).getValueType() != JsonValue.ValueType.NULL) {
            target.add(key, source.get(key));
        }
    }

    private static String newMfaSessionToken() {
        byte[] token = new byte[MFA_SESSION_TOKEN_BYTES];
        SecureEntropy.getInstance().secureRandom().nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    /**
     * The result is 43 Base64url characters, the same form written at store time, so read can
     * compare the encoded strings directly.
     */
    private static String mfaSessionTokenHash(String sessionToken) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(sessionToken.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * MessageDigest.isEqual takes the same time wherever the bytes differ. A blank expected value
     * returns false, so an empty stored hash cannot be matched by an empty token.
     */
    private static boolean fixedTimeEquals(String expected, String actual) {
        if (expected == null || expected.isBlank() || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pairs the map key with the plain token; only the token's hash is kept in the map.
     */
    public record Challenge(String challengeId, String mfaSessionToken) {
    }
}
