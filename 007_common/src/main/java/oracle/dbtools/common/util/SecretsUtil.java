package oracle.dbtools.common.util;

import java.security.SecureRandom;
import java.util.Base64;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Helpers for secrets.
 */
public final class SecretsUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecretsUtil() {
    }

    public static boolean isNullOrEmpty(TextSecret secret) {
        return secret == null || secret.length() == 0;
    }

    /**
     * A new random 256-bit key for the Fusabase secrets, Base64-encoded.
     */
    public static TextSecret generateBAASEncryptionKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return TextSecret.of(Base64.getEncoder().encodeToString(key));
    }
}
