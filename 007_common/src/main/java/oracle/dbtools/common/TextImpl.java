/*
 * Holds a plain setting value whose text is the value itself. getSecret wraps the text in a new
 * secret on each call, and a null text gives a null secret.
 */
package oracle.dbtools.common;

import java.util.Objects;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A plain-text value.
 */
public final class TextImpl implements TextOrTextSecret {
    private final String text;

    public TextImpl(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public TextSecret getSecret() {
        return text == null ? null : TextSecret.of(text);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash depend only on the text, so two values with the same text, or both
        // null, are equal.
        return obj instanceof TextImpl && Objects.equals(text, ((TextImpl) obj).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
