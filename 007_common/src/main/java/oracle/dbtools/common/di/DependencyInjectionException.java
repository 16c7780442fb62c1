/*
 * Unchecked failure that Services throws when reflection cannot build a type or a circular
 * dependency is met.
 */
package oracle.dbtools.common.di;

/**
 * A provided type could not be built.
 */
public class DependencyInjectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DependencyInjectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
