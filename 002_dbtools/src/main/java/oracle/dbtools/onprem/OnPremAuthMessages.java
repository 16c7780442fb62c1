package oracle.dbtools.onprem;

/**
 * The log lines of the on-premises sign-in code: which operation failed and why, without the
 * values involved, so that no secret or token reaches the log.
 */
public final class OnPremAuthMessages {

    public enum Operation {
        SESSION_STATE_READ, SESSION_STATE_WRITE
    }

    public enum Reason {
        BACKEND_FAILURE
    }

    private OnPremAuthMessages() {
    }

    public static String operationFailure(Operation operation, Reason reason) {
        return "On-premises authentication operation " + operation + " failed: " + reason;
    }
}
