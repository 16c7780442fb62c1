/*
 * Parses the shared media type constants once, at class load, through ContentType.contentType, so
 * they compare equal with values parsed the same way.
 */
package oracle.dbtools.common.mime;

/**
 * The media types that the program reads and writes.
 */
public final class ContentTypes {
    public static final ContentType JSON = ContentType.contentType("application/json");
    public static final ContentType FORM_DATA = ContentType.contentType("application/x-www-form-urlencoded");
    public static final ContentType SQL = ContentType.contentType("application/sql");

    private ContentTypes() {
    }
}
