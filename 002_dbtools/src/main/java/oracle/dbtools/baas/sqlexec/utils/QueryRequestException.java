package oracle.dbtools.baas.sqlexec.utils;

/**
 * A request that cannot be translated or run as given, with the HTTP status it answers.
 */
public class QueryRequestException extends Exception {
    private final int statusCode;

    public QueryRequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public QueryRequestException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }
}
