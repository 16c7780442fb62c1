package oracle.dbtools.plugin.api.di;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Finds the provider of a type in a scope; the request scope is kept in the request attribute
 * {@link #INSTANCE_LOCATOR_ATTRIBUTE}.
 */
public interface InstanceLocator {
    /**
     * The attribute name is this interface's fully qualified class name.
     */
    String INSTANCE_LOCATOR_ATTRIBUTE = InstanceLocator.class.getName();

    <T> InstanceProvider<T> select(TypeQualifier<T> qualifier);

    default <T> InstanceProvider<T> select(Class<T> type) {
        // Wraps the class in a qualifier and goes through the abstract select.
        return select(TypeQualifier.provides(type));
    }
}
