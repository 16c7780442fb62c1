/*
 * Parses the type/subtype part of a Content-Type value into a lower-cased string, and compares
 * parsed values by plain equality.
 */
package oracle.dbtools.common.mime;

import java.util.Locale;

/**
 * A media type, such as {@code application/json}, read from a {@code Content-Type} value whose
 * parameters are left aside.
 */
public final class ContentType {
    private final String mediaType;

    private ContentType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * The media type of the value, or null for null or a value without a type and subtype.
     */
    public static ContentType contentType(String value) {
        if (value == null) {
            return null;
        }
        // Only the text before the first semicolon counts: " Application/JSON; charset=UTF-8"
        // becomes application/json.
        int semicolon = value.indexOf(';');
        String type = (semicolon < 0 ? value : value.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
        // A slash must follow at least one character, so "/json" and "text" both give null.
        return type.indexOf('/') > 0 ? new ContentType(type) : null;
    }

    public String mediaType() {
        return mediaType;
    }

    /**
     * Whether both have the same media type, in any case.
     */
    public boolean matches(ContentType other) {
        return other != null && mediaType.equals(other.mediaType);
    }

    @Override
    public String toString() {
        return mediaType;
    }
}
