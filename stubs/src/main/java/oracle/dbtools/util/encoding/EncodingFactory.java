package oracle.dbtools.util.encoding;

/**
 * Stand-in for the SQL-developer library's type of the same name. Only the members that the code
 * calls.
 */
public final class EncodingFactory {
    /** The stand-in knows only Base64 for text. */
    public static BASE64Encoding getEncoder(EncodingType type, MimeType mimeType) {
        return new BASE64Encoding();
    }

    private EncodingFactory() {
    }
}
