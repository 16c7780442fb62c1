/*
 * Immutable selector of container types with three factories. provides matches any type offering
 * the class, type matches that exact class, and named adds a required name. Equality and hashing
 * cover all three fields, so equal qualifiers can serve as map keys.
 */
package oracle.dbtools.plugin.api.types;

import java.util.Objects;

/**
 * Selects types: those that provide a type, or exactly one class, optionally under a name.
 */
public final class TypeQualifier<T> {
    private final Class<T> type;
    /**
     * Null unless the qualifier was built by named; a null name places no constraint on the name.
     */
    private final String name;
    /**
     * True only when built by type(). TypeReflection.matches then compares classes for equality
     * instead of checking assignability.
     */
    private final boolean exact;

    private TypeQualifier(Class<T> type, String name, boolean exact) {
        this.type = type;
        this.name = name;
        this.exact = exact;
    }

    /**
     * Every type that provides the given type.
     */
    public static <T> TypeQualifier<T> provides(Class<T> type) {
        return new TypeQualifier<>(type, null, false);
    }

    /**
     * Exactly the given class.
     */
    public static <T> TypeQualifier<T> type(Class<T> type) {
        return new TypeQualifier<>(type, null, true);
    }

    /**
     * The providers of a type that are known by the given name.
     */
    public static <T> TypeQualifier<T> named(Class<T> type, String name) {
        return new TypeQualifier<>(type, name, false);
    }

    public Class<T> type() {
        return type;
    }

    public String name() {
        return name;
    }

    public boolean exact() {
        return exact;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TypeQualifier)) {
            return false;
        }
        TypeQualifier<?> other = (TypeQualifier<?>) obj;
        return type.equals(other.type) && exact == other.exact && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, exact);
    }

    @Override
    public String toString() {
        // For example, named(Runnable.class, "x") prints "provides java.lang.Runnable named x".
        return (exact ? "type " : "provides ") + type.getName() + (name == null ? "" : " named " + name);
    }
}
