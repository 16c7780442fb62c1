/*
 * Carries no message or cause. The constructor is private, so serviceUnavailable is the only way
 * to create one.
 */
package oracle.dbtools.rest.par.cache;

/**
 * A pre-authenticated request could not be looked up: the REST services' schema is being installed,
 * upgraded, validated or uninstalled.
 */
public class PARCacheException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private PARCacheException() {
    }

    public static PARCacheException serviceUnavailable() {
        return new PARCacheException();
    }
}
