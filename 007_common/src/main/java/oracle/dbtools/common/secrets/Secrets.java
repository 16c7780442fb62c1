/*
 * A single shared instance, reached through getInstance, turns a typed char array into a
 * TextSecret by handing it to SecretsUtil.toTextSecret. Callers must not read the array again
 * afterwards.
 */
package oracle.dbtools.common.secrets;

import oracle.dbtools.common.util.SecretsUtil;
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
        return SecretsUtil.toTextSecret(chars, true);
    }
}
