/*
 * Immutable pair built only inside the icap package; ICAPClient sets the error only with
 * UNAVAILABLE and leaves it null for CLEAN and INFECTED.
 */
package oracle.dbtools.icap;

/**
 * The answer of an antivirus scan: its verdict and, when the scanner could not answer, why.
 */
public final class AVResponse {
    private final AVStatus status;
    private final Exception error;

    AVResponse(AVStatus status, Exception error) {
        this.status = status;
        this.error = error;
    }

    public AVStatus getStatus() {
        return status;
    }

    public Exception getError() {
        return error;
    }
}
