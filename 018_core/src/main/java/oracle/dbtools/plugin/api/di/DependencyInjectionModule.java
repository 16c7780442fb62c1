/*
 * A module states its parts through two static helpers: requires for the modules it depends on,
 * and types for the classes it adds.
 */
package oracle.dbtools.plugin.api.di;

import java.util.Arrays;
import java.util.List;

import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A set of types contributed to the container together, with the modules they build on.
 */
public interface DependencyInjectionModule {
    ModuleDependencies dependencies();

    TypeReflections types();

    @SafeVarargs
    static ModuleDependencies requires(Class<? extends DependencyInjectionModule>... modules) {
        // List.of makes the list unmodifiable and rejects null entries.
        return new ModuleDependencies(List.of(modules));
    }

    static TypeReflections types(Class<?>... types) {
        return TypeReflections.of(Arrays.asList(types));
    }
}
