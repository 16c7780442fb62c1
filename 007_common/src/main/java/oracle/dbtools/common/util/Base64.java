/*
 * Converts bytes to and from base64 text that uses - and _ in place of + and / and leaves out the
 * = padding.
 */
package oracle.dbtools.common.util;

/**
 * URL-safe base64 without padding, so that the text can stand in URLs and cookies.
 */
public final class Base64 {
    private Base64() {
    }

    public static String byteArrayToSafeBase64(byte[] bytes) {
        // For example, the bytes 0xFB 0xFF give -_8, where standard base64 gives +/8=.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * @throws IllegalArgumentException when the text is not URL-safe base64
     */
    public static byte[] safeBase64ToByteArray(String text) {
        // The URL decoder also accepts text that still carries padding.
        return java.util.Base64.getUrlDecoder().decode(text);
    }
}
