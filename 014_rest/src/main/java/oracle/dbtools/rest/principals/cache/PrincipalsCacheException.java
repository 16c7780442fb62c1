/*
 * Unchecked exception carrying one of three Error codes. The static factories set the code and the
 * is* methods test it.
 */
package oracle.dbtools.rest.principals.cache;

public class PrincipalsCacheException extends RuntimeException {

    /**
     * Set once in the constructor. A null code is accepted, and then every is* method returns
     * false.
     */
    private final Error error;

    public PrincipalsCacheException(Error error) {
        this.error = error;
    }

    public Error error() {
        return error;
    }

    public static PrincipalsCacheException invalidClient() {
        return new PrincipalsCacheException(Error.INVALID_CLIENT);
    }

    public static PrincipalsCacheException invalidToken() {
        return new PrincipalsCacheException(Error.INVALID_TOKEN);
    }

    public static PrincipalsCacheException serviceUnavailable() {
        return new PrincipalsCacheException(Error.SERVICE_UNAVAILABLE);
    }

    public boolean isInvalidClient() {
        return error == Error.INVALID_CLIENT;
    }

    public boolean isInvalidToken() {
        return error == Error.INVALID_TOKEN;
    }

    public boolean isServiceUnavailable() {
        return error == Error.SERVICE_UNAVAILABLE;
    }

    /**
     * The principals loader raises INVALID_CLIENT on a failed approval, INVALID_TOKEN on empty
     * state or certain SQL errors, and SERVICE_UNAVAILABLE from the status check.
     */
    public enum Error {
        INVALID_CLIENT,
        INVALID_TOKEN,
        SERVICE_UNAVAILABLE
    }

}
