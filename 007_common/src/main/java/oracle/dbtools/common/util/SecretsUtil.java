package oracle.dbtools.common.util;

import java.nio.CharBuffer;
import java.util.Arrays;

import oracle.dbtools.core.secrets.TextSecret;

public final class SecretsUtil {
    private SecretsUtil() {
    }

    /**
     * The characters as a secret, or null for null.
     * @param erase whether to overwrite the given characters once copied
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
}
