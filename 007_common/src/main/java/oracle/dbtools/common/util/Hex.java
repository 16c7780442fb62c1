/*
 * Turns bytes into hex text, two characters per byte; for example, 0x0A 0xFF gives 0aff.
 */
package oracle.dbtools.common.util;

import java.util.HexFormat;

public final class Hex {
    private Hex() {
    }

    /**
     * The bytes as lower-case hexadecimal text.
     */
    public static String encode(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
