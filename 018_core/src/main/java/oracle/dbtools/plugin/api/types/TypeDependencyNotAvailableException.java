/*
 * Unchecked exception that carries only a message, so callers need not declare it when a type
 * cannot be built.
 */
package oracle.dbtools.plugin.api.types;

/**
 * Thrown when a type is asked for whose dependencies cannot be met.
 */
public class TypeDependencyNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TypeDependencyNotAvailableException(String message) {
        super(message);
    }
}
