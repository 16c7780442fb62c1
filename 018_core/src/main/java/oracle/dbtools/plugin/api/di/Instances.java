/*
 * Keeps the given list as it is and answers lookups by runtime type, returning each matching entry
 * together with its qualifier.
 */
package oracle.dbtools.plugin.api.di;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Instances known up front, each under its qualifier.
 */
public final class Instances {
    /**
     * An instance with the qualifier it is known by.
     */
    public static final class Qualified<T> {
        private final TypeQualifier<T> qualifier;
        private final T instance;

        public Qualified(TypeQualifier<T> qualifier, T instance) {
            this.qualifier = qualifier;
            this.instance = instance;
        }

        public TypeQualifier<T> qualifier() {
            return qualifier;
        }

        public T get() {
            return instance;
        }
    }

    private final List<Qualified<?>> instances;

    public Instances(List<Qualified<?>> instances) {
        this.instances = instances;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Qualified<T>> qualifiedInstances(Class<T> type) {
        List<Qualified<T>> result = new ArrayList<>();
        // Matching uses the instance's class, not its qualifier: a String instance under any
        // qualifier is returned for String, CharSequence or Object.
        for (Qualified<?> q : instances) {
            // A null instance never matches, since isInstance(null) is false.
            if (type.isInstance(q.get())) {
                result.add((Qualified<T>) q);
            }
        }
        // A new list on each call, in the held order; empty when nothing matches.
        return result;
    }
}
