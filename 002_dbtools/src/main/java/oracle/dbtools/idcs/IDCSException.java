package oracle.dbtools.idcs;

/**
 * A failed identity cloud service call: the client-safe message, the status that the service
 * answered, and the operation that made the call.
 */
public class IDCSException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int originalStatus;
    private final String operation;

    public IDCSException(String clientMessage, int status) {
        this(clientMessage, status, null);
    }

    public IDCSException(String clientMessage, int status, String operation) {
        super(clientMessage);
        this.originalStatus = status;
        this.operation = operation;
    }

    public String getClientMessage() {
        return getMessage();
    }

    public int getOriginalStatus() {
        return originalStatus;
    }

    /**
     * The HTTP status for the client: the service's status when it is an error status, else 500.
     */
    public int getErrorCode() {
        return originalStatus >= 400 && originalStatus < 600 ? originalStatus : 500;
    }

    public String getOperation() {
        return operation;
    }
}
