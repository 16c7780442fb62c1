/*
 * Hashes text with SHA-256 after encoding it as UTF-8, so the same text gives the same 32 bytes on
 * every platform.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digests {
    private Digests() {
    }

    /**
     * The SHA-256 digest of the text's UTF-8 bytes.
     */
    public static byte[] digest(String text) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, and the checked exception is rethrown as an
            // IOException to fit the method's signature.
            throw new IOException(e);
        }
    }
}
