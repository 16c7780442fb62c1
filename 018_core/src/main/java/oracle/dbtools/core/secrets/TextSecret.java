/*
 * Wraps a private char array as a CharSequence, so a secret can be passed around and later
 * overwritten in place with erase. of and subSequence copy characters into a new array, so erasing
 * one secret never touches its source or another secret.
 */
package oracle.dbtools.core.secrets;

import java.util.Arrays;

/**
 * Secret text, such as a password, kept as characters that can be erased once used.
 */
public final class TextSecret implements CharSequence {
    private final char[] value;

    private TextSecret(char[] value) {
        this.value = value;
    }

    public static TextSecret of(CharSequence text) {
        char[] chars = new char[text.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = text.charAt(i);
        }
        return new TextSecret(chars);
    }

    /**
     * Overwrites the characters of the secret; null is ignored.
     */
    public static void erase(TextSecret secret) {
        if (secret != null) {
            // Fills the array with NUL characters in place, so every holder of this object sees
            // the erased value.
            Arrays.fill(secret.value, '\0');
        }
    }

    /**
     * Overwrites the characters; null is ignored.
     */
    public static void erase(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    @Override
    public int length() {
        return value.length;
    }

    @Override
    public char charAt(int index) {
        return value[index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new TextSecret(Arrays.copyOfRange(value, start, end));
    }

    @Override
    public String toString() {
        // The String is a separate copy that erase cannot reach.
        return new String(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TextSecret && Arrays.equals(value, ((TextSecret) obj).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
