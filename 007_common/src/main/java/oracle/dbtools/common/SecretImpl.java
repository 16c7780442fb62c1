/*
 * Wraps a secret so it can serve as a setting value. getText reads it through the secret's string
 * form, and a null secret makes both getters return null.
 */
package oracle.dbtools.common;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A secret value, whose text is only given on request.
 */
public final class SecretImpl implements TextOrTextSecret {
    private final TextSecret secret;

    public SecretImpl(TextSecret secret) {
        this.secret = secret;
    }

    @Override
    public String getText() {
        return secret == null ? null : secret.toString();
    }

    @Override
    public TextSecret getSecret() {
        return secret;
    }
}
