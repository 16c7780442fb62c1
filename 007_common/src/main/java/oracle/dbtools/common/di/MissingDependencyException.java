/*
 * Unchecked failure naming the requested class by its full name, thrown by Services.acquire when
 * no provider is available.
 */
package oracle.dbtools.common.di;

/**
 * Nothing in the scope provides a type that was asked for.
 */
public class MissingDependencyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MissingDependencyException(Class<?> type) {
        super("Nothing provides " + type.getName());
    }
}
