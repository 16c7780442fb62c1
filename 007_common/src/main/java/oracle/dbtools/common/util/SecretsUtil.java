/*
 * Converts TextSecret values to and from char arrays and Base64, and makes random keys. Char and
 * byte arrays used along the way are overwritten with zeros once they have been used, and char
 * arrays returned to callers are theirs to erase.
 */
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
    /**
     * One shared SecureRandom serves every call to generateBAASEncryptionKey.
     */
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
        // The characters are erased only after TextSecret.of has been given them.
        TextSecret secret = TextSecret.of(CharBuffer.wrap(chars));
        if (erase) {
            Arrays.fill(chars, '\0');
        }
        return secret;
    }

    /** A copy of the secret's characters, or null for null. */
    public static char[] toChar(TextSecret secret) {
        if (secret == null) {
            return null;
        }
        // Each character is read through length and charAt, so the caller gets its own array to
        // erase.
        char[] chars = new char[secret.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = secret.charAt(i);
        }
        return chars;
    }

    /** A new secret of the first followed by the second. */
    public static TextSecret appendToTextSecret(TextSecret first, TextSecret second) {
        char[] a = toChar(first);
        char[] b = toChar(second);
        // For secrets of 3 and 4 characters, both holds 7: copyOf keeps the first 3 and pads the
        // rest, then arraycopy fills positions 3 to 6 from b.
        char[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        Arrays.fill(a, '\0');
        Arrays.fill(b, '\0');
        // Passing true erases the combined array once the new secret has been made.
        return toTextSecret(both, true);
    }

    /** The Base64 encoding of the secret's UTF-8 bytes, as characters that the caller erases. */
    public static char[] secretToBase64(TextSecret secret) {
        // Encodes the secret's characters to UTF-8 without building a String from them first.
        java.nio.ByteBuffer bytes = java.nio.charset.StandardCharsets.UTF_8.encode(CharBuffer.wrap(toChar(secret)));
        byte[] raw = new byte[bytes.remaining()];
        bytes.get(raw);
        // The java.util.Base64 import hides this package's Base64 class, so this is standard
        // Base64 with +, / and = padding, not the URL-safe form.
        byte[] encoded = Base64.getEncoder().encode(raw);
        Arrays.fill(raw, (byte) 0);
        char[] chars = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Base64 output is ASCII, so each byte maps unchanged to one char.
            chars[i] = (char) encoded[i];
        }
        Arrays.fill(encoded, (byte) 0);
        return chars;
    }

    public static boolean isNullOrEmpty(TextSecret secret) {
        return secret == null || secret.length() == 0;
    }

    /**
     * A new random 256-bit key for the Fusabase secrets, Base64-encoded.
     */
    public static TextSecret generateBAASEncryptionKey() {
        // 32 random bytes make a 256-bit key, whose padded Base64 text is 44 characters long.
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return TextSecret.of(Base64.getEncoder().encodeToString(key));
    }
}
