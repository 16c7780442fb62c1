/*
 * Issues and redeems short-lived, single-use random challenges kept in a key/value state store.
 * mint draws 32 random bytes, stores a JSON record under a key built from the API key, provider
 * and token, and returns the token with its expiry. consume rebuilds the same key, reads and
 * parses the record, and succeeds only when it exists, has not expired and matches byte for byte;
 * it then deletes the record so a second redemption fails. Callers must pass the same API key and
 * provider to consume that they passed to mint.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Short-lived single-use challenges for App Check flows.
 */
public final class AppCheckChallengeStore {

    /**
     * Value returned to the caller; the same two fields are what mint serializes as JSON and
     * consume parses back.
     */
    public static final class Challenge {
        public final String challenge;
        public final Instant expiresAt;

        Challenge(String challenge, Instant expiresAt) {
            this.challenge = challenge;
            this.expiresAt = expiresAt;
        }
    }

    private static final SecureEntropy ENTROPY = SecureEntropy.getInstance();
    // The state store is made per request, so concurrent consumes are serialized on this lock.
    private static final Object CONSUME_LOCK = new Object();

    /**
     * Holds one JSON string per outstanding challenge, keyed by key(apiKey, provider, token).
     */
    private final BAASAuthCredentialsMap stateStore;

    public AppCheckChallengeStore(BAASAuthCredentialsMap stateStore, Log log) {
        this.stateStore = stateStore;
    }

    /**
     * The TTL is floored at 10 seconds, so a request for 3 seconds expires 10 seconds from now,
     * while 300 stays 300.
     */
    public Challenge mint(String apiKey, String provider, long ttlSeconds) {
        String token = randomBase64Url(32);
        Instant expiresAt = Instant.now().plusSeconds(Math.max(10L, ttlSeconds));
        Challenge issued = new Challenge(token, expiresAt);

        String key = key(apiKey, provider, token);
        String value = Json.createObjectBuilder()
                .add("challenge", token)
                .add("expiresAt", expiresAt.toString())
                .build().toString();

        stateStore.put(key, value);
        return issued;
    }

    /**
     * Any null argument fails at once, before the store is touched.
     */
    public boolean consume(String apiKey, String provider, String challenge) {
        if (apiKey == null || provider == null || challenge == null) {
            return false;
        }

        String key = key(apiKey, provider, challenge);
        synchronized (CONSUME_LOCK) {
            String value = stateStore.get(key);
            if (value == null) {
                return false;
            }

            JsonObject stored = Json.createReader(new StringReader(value)).readObject();
            Challenge expected = new Challenge(
                    stored.getString("challenge"),
                    Instant.parse(stored.getString("expiresAt"))
            );

            // An expired record yields false and stays in the store; only a successful match
            // removes it.
            if (Instant.now().isAfter(expected.expiresAt)) {
                return false;
            }

            byte[] expectedBytes = expected.challenge.getBytes(StandardCharsets.UTF_8);
            byte[] actualBytes = challenge.getBytes(StandardCharsets.UTF_8);
            // MessageDigest.isEqual compares the arrays without stopping at the first differing
            // byte.
            if (!MessageDigest.isEqual(actualBytes, expectedBytes)) {
                return false;
            }

            // Removal under the lock makes the challenge single-use: a concurrent second consume
            // finds no value and returns false.
            stateStore.remove(key);
            return true;
        }
    }

    /**
     * Components are joined with "|", e.g. "k1|web|abc" for apiKey k1, provider web, token abc.
     */
    private static String key(String apiKey, String provider, String challenge) {
        return apiKey + "|" + provider + "|" + challenge;
    }

    /**
     * Base64url without padding maps 32 bytes (256 bits) to 43 characters that are safe in URLs
     * and JSON.
     */
    private static String randomBase64Url(int bytes) {
        byte[] buffer = new byte[bytes];
        ENTROPY.secureRandom().nextBytes(buffer);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);
    }
}
