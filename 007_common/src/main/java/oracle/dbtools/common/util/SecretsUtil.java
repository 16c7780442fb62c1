package oracle.dbtools.common.util;

import java.nio.CharBuffer;
import java.util.Arrays;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Conversions of secrets.
 */
public final class SecretsUtil {
    private SecretsUtil() {
    }

    /** The text of the secret; null for null. Secrets are held in memory as they are. */
    public static String decryptSecret(TextSecret secret) {
        return secret == null ? null : secret.toString();
    }

    /** A secret of the characters; when erase is set, the given characters are overwritten. */
    public static TextSecret toTextSecret(char[] chars, boolean erase) {
        TextSecret secret = TextSecret.of(CharBuffer.wrap(chars));
        if (erase) {
            Arrays.fill(chars, '\0');
        }
        return secret;
    }
}
