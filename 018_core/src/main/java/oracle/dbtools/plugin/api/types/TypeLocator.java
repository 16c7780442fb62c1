package oracle.dbtools.plugin.api.types;

import java.util.Set;

/**
 * Finds the known types that a qualifier selects.
 */
public interface TypeLocator {
    <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> qualifier);
}
