package oracle.ucp;

/**
 * Stand-in for the database maker's connection pool type of the same name.
 */
public class UniversalConnectionPoolException extends Exception {
    private static final long serialVersionUID = 1L;

    public UniversalConnectionPoolException(String message) {
        super(message);
    }
}
