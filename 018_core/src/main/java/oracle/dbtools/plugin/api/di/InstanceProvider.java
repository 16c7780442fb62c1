/*
 * isAvailable lets a caller check first whether get can supply an instance.
 */
package oracle.dbtools.plugin.api.di;

/**
 * Gives an instance of a type once its dependencies can be met.
 */
public interface InstanceProvider<T> {
    boolean isAvailable();

    T get();
}
