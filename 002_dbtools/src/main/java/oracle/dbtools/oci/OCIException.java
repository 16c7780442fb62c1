package oracle.dbtools.oci;

/**
 * A failed object-store operation: the HTTP status and message for the client, and a message for
 * the log that carries no request data.
 */
public class OCIException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int statusCode;
    private final String clientMessage;

    private OCIException(int statusCode, String clientMessage, String logMessage) {
        super(logMessage);
        this.statusCode = statusCode;
        this.clientMessage = clientMessage;
    }

    /** A request the code refuses before calling the object store: 400. */
    public static OCIException invalidRequest(String clientMessage, String code) {
        return new OCIException(400, clientMessage, "OCI ObjectStore request rejected: " + code);
    }

    /** An object-store answer other than success: its 4xx status is passed on, anything else is 502. */
    public static OCIException objectStoreFailure(int status) {
        boolean clientError = status >= 400 && status < 500;
        return new OCIException(clientError ? status : 502,
                clientError ? "ObjectStore request failed" : "Gate Error contacting ObjectStore!",
                "OCI ObjectStore request failed: status=" + status);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getClientMessage() {
        return clientMessage;
    }

    public String getLogMessage() {
        return getMessage();
    }
}
