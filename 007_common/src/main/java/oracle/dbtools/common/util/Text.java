package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Text from bytes.
 */
public final class Text {
    private Text() {
    }

    /**
     * The UTF-8 text of the bytes.
     */
    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
