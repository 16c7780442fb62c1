/*
 * Lists the reasons a database service turns a request away, each marked with whether stale
 * metadata may explain it.
 */
package oracle.dbtools.common.errors;

/**
 * Why a database service cannot serve a request.
 */
public enum ServiceUnavailableError {
    /** No pool configuration of that name. */
    POOL_NOT_FOUND(true),
    /** The pool's configuration is a template for other pools, not a pool to connect with. */
    CONFIGURATION_IS_TEMPLATE(false),
    /** The pool could not be configured, or the database refused or did not answer it. */
    DATABASE_UNAVAILABLE(false),
    /** The database has no more sessions to give. */
    MAX_SESSIONS_EXCEEDED(false);

    /**
     * Set per constant through its constructor argument; only POOL_NOT_FOUND has it true.
     */
    private final boolean mayHaveStaleMetadata;

    ServiceUnavailableError(boolean mayHaveStaleMetadata) {
        this.mayHaveStaleMetadata = mayHaveStaleMetadata;
    }

    /** Whether the error may come from a mapping that names what no longer exists. */
    public boolean mayHaveStaleMetadata() {
        return mayHaveStaleMetadata;
    }
}
