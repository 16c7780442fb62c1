package oracle.dbtools.common.secrets;

import java.util.Arrays;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Makes secrets from the characters that a user typed, leaving no copy of them behind.
 */
public final class Secrets {
    private static final Secrets INSTANCE = new Secrets();

    private Secrets() {
    }

    public static Secrets getInstance() {
        return INSTANCE;
    }

    /**
     * The secret of the given characters; the array is erased.
     */
    public TextSecret secret(char[] chars) {
        try {
            return TextSecret.of(java.nio.CharBuffer.wrap(chars));
        } finally {
            Arrays.fill(chars, '\0');
        }
    }
}
