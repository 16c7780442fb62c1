/*
 * Contract for building instances: check dependenciesSatisfied before calling get.
 */
package oracle.dbtools.plugin.api.types;

/**
 * Builds instances of one type from a scope.
 */
public interface TypeProvider<T> {
    boolean dependenciesSatisfied();

    T get();
}
