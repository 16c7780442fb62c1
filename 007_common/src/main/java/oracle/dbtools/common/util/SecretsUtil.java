package oracle.dbtools.common.util;

import java.nio.CharBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Conversions of secrets, and new ones.
 */
public final class SecretsUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecretsUtil() {
    }

    /** The text of the secret; null for null. Secrets are held in memory as they are. */
    public static String decryptSecret(TextSecret secret) {
        return secret == null ? null : secret.toString();
    }

    /**
     * A secret of the characters, or null for null; when erase is set, the given characters are overwritten.
     */
    public static TextSecret toTextSecret(char[] chars, boolean erase) {
        if (chars == null) {
            return null;
        }
        TextSecret secret = TextSecret.of(CharBuffer.wrap(chars));
        if (erase) {
            Arrays.fill(chars, '\0');
        }
        return secret;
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
