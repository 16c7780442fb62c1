/*
 * Thrown when a URL has no connect descriptor or the descriptor's parentheses are unbalanced, with
 * a message that says which.
 */
package oracle.dbtools.common.config.db;

/**
 * A connect descriptor that cannot be changed, because it is not well formed.
 */
public class ConnectDescriptorMutatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectDescriptorMutatorException(String message) {
        super(message);
    }
}
