package oracle.dbtools.oauth.jwt.profile.common;

/**
 * The schema has no JWT profile, so bearer JWTs cannot be verified for it.
 */
public class JWTProfileNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public JWTProfileNotAvailableException() {
        super("The schema has no JWT profile");
    }
}
