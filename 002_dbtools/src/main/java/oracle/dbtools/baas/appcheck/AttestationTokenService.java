/*
 * Issues and checks self-contained HS256 tokens: mintToken writes the claims and signs the header
 * plus payload, and validateToken recomputes that signature and checks expiry before returning the
 * claims. The signing key is a static 32-byte array filled once at class load, so all instances
 * share it and tokens minted before a restart no longer verify after it. Nothing is stored per
 * token; validity rests on the signature and the exp claim alone.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.time.Instant;
import java.util.Base64;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Mints and validates the AppCheck tokens that a client presents in {@code X-BAAS-AppCheck}: JWTs
 * signed with HMAC-SHA256 under a key drawn when the server starts, naming the project (aud),
 * the provider key, the subject, the enforced scopes and the attestation score.
 */
public class AttestationTokenService {
    private static final String ALGORITHM = "HmacSHA256";
    /**
     * 32 bytes match the 256-bit output of HMAC-SHA256; the static block below fills the array
     * once, and nothing writes to it afterwards.
     */
    private static final byte[] KEY = new byte[32];
    /**
     * Computed once; validateToken compares a token's first segment with this exact text, so any
     * other header text is refused.
     */
    private static final String HEADER = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

    static {
        SecureEntropy.getInstance().secureRandom().nextBytes(KEY);
    }

    private final Log log;

    public AttestationTokenService(Connection conn, Log log) {
        this.log = log;
    }

    public String mintToken(String projectId, String providerKey, AttestationResult result, String subject,
            Set<String> scopes, int ttlSeconds) {
        // Epoch seconds; with now 1000 and ttlSeconds 300, iat is 1000 and exp is 1300.
        long now = Instant.now().getEpochSecond();
        // The scopes are joined with spaces, so an empty set gives an empty scope string, and the
        // set's iteration order decides the order of the names.
        JsonObject payload = Json.createObjectBuilder()
                .add("aud", projectId)
                .add("sub", subject)
                .add("provider", providerKey)
                .add("scope", String.join(" ", scopes))
                .add("score", result.getScore())
                .add("iat", now)
                .add("exp", now + ttlSeconds)
                .build();
        // The signature covers the exact encoded header and payload joined by a dot, which
        // validateToken rebuilds from the received segments.
        String signed = HEADER + "." + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + encode(sign(signed));
    }

    /**
     * The token's claims; a token that is malformed, not signed by this server or expired throws
     * IllegalArgumentException.
     */
    public JsonObject validateToken(String token) {
        // split drops trailing empty strings, so a token ending in a dot yields fewer than three
        // parts and is refused.
        String[] parts = token.split("\\.");
        // MessageDigest.isEqual takes the same time wherever the bytes differ; a segment that is
        // not valid base64url makes the decoder throw IllegalArgumentException too.
        if (parts.length != 3 || !HEADER.equals(parts[0])
                || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
            throw new IllegalArgumentException("Invalid AppCheck token");
        }
        JsonObject payload;
        try (JsonReader reader = Json.createReader(new StringReader(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)))) {
            payload = reader.readObject();
        }
        // Expiry is exclusive: with exp 1300 the token is refused from second 1300 onwards.
        if (payload.getJsonNumber("exp").longValue() <= Instant.now().getEpochSecond()) {
            log.fine("Expired AppCheck token");
            throw new IllegalArgumentException("Expired AppCheck token");
        }
        return payload;
    }

    public Instant getTokenExpiration(String token) {
        // Runs the full validation, so an expired or wrongly signed token throws instead of
        // returning its expiry.
        return Instant.ofEpochSecond(validateToken(token).getJsonNumber("exp").longValue());
    }

    private static byte[] sign(String content) {
        try {
            // A new Mac is created on every call, so concurrent callers never share one instance.
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(KEY, ALGORITHM));
            return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
