/*
 * Lets a setting value be read either as plain text or as a secret.
 */
package oracle.dbtools.common;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A setting's value: plain text, or a secret.
 */
public interface TextOrTextSecret {
    String getText();

    TextSecret getSecret();
}
