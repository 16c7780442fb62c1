/*
 * Reflective view of one class for the container, built from its annotations. The set of provided
 * types is fixed at construction, while name, scope, ring and priority are read from annotations
 * on each call. matches decides whether a TypeQualifier selects the class, and using wraps the
 * instance provider that a locator yields for exactly this class.
 */
package oracle.dbtools.plugin.api.types;

import jakarta.inject.Named;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * What the container knows of one class: the types it provides, its name, scope and priority.
 */
public final class TypeReflection<T> {
    private final Class<T> type;
    private final Set<Class<?>> provides;

    TypeReflection(Class<T> type) {
        this.type = type;
        Provides annotation = type.getAnnotation(Provides.class);
        Set<Class<?>> provided = new LinkedHashSet<>();
        // An explicit, non-empty @Provides list replaces the computed set, so the class itself is
        // included only if it is listed.
        if (annotation != null && annotation.value().length > 0) {
            provided.addAll(Arrays.asList(annotation.value()));
        } else {
            addSuperTypes(type, provided);
        }
        this.provides = provided;
    }

    private static void addSuperTypes(Class<?> type, Set<Class<?>> into) {
        // Recursion stops at null, at Object and at a type already added, so an interface reached
        // twice is walked once. For example, class A extends B implements Runnable gives {A, B,
        // Runnable} plus B's own interfaces.
        if (type == null || type == Object.class || !into.add(type)) {
            return;
        }
        addSuperTypes(type.getSuperclass(), into);
        for (Class<?> i : type.getInterfaces()) {
            addSuperTypes(i, into);
        }
    }

    public Class<T> type() {
        return type;
    }

    /**
     * The class that instances are made from.
     */
    public TypeReflection<T> instantiator() {
        return this;
    }

    public String name() {
        Named named = type.getAnnotation(Named.class);
        return named == null ? null : named.value();
    }

    public boolean applicationScoped() {
        return type.isAnnotationPresent(ApplicationScoped.class);
    }

    int ring() {
        Priority p = type.getAnnotation(Priority.class);
        return p == null ? 0 : p.ring();
    }

    int priority() {
        Priority p = type.getAnnotation(Priority.class);
        return p == null ? 0 : p.value();
    }

    public boolean matches(TypeQualifier<?> qualifier) {
        // A null name in the qualifier accepts any class. Otherwise the name must equal the @Named
        // value, so an unnamed class never matches a named qualifier.
        if (qualifier.name() != null && !qualifier.name().equals(name())) {
            return false;
        }
        if (qualifier.exact()) {
            return type.equals(qualifier.type());
        }
        for (Class<?> p : provides) {
            if (qualifier.type().isAssignableFrom(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds instances of this type from the given scope.
     */
    public TypeProvider<T> using(InstanceLocator locator) {
        // The provider is selected once here, so dependenciesSatisfied and get both consult the
        // same provider.
        InstanceProvider<T> provider = locator.select(TypeQualifier.type(type));
        return new TypeProvider<T>() {
            @Override
            public boolean dependenciesSatisfied() {
                return provider.isAvailable();
            }

            @Override
            public T get() {
                return provider.get();
            }
        };
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TypeReflection && ((TypeReflection<?>) obj).type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
