/*
 * Fixed-format log text is built from two enums and an optional status, so each message carries
 * only enum names and a number.
 */
package oracle.dbtools.baas.appcheck;

/**
 * The log lines of the app attestation code: which operation failed and why (and the key store's
 * status when there is one), without the keys or tokens involved.
 */
public final class AppCheckMessages {

    public enum Operation {
        APP_PLATFORM_LOOKUP, PROVIDER_FETCH, PROVIDER_STORE
    }

    public enum Reason {
        DATABASE_ERROR, INVALID_PROVIDER, KEY_STORE_READ_FAILED, KEY_STORE_WRITE_FAILED, UNEXPECTED_ERROR
    }

    private AppCheckMessages() {
    }

    public static String logMessage(Operation operation, Reason reason) {
        // For example, PROVIDER_FETCH with DATABASE_ERROR gives "AppCheck operation PROVIDER_FETCH
        // failed: DATABASE_ERROR", and the status overload with 3 appends " (status 3)".
        return "AppCheck operation " + operation + " failed: " + reason;
    }

    public static String logMessage(Operation operation, Reason reason, int status) {
        return logMessage(operation, reason) + " (status " + status + ")";
    }
}
