/*
 * Declares a module with no dependencies and an empty type list, so it adds nothing to dependency
 * injection by itself.
 */
package oracle.dbtools.common;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The common module: the shared plumbing (settings, secrets, pools) that the program's start puts
 * in the application scope; it contributes no further types.
 */
public class CommonModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        // Returns an empty set of types rather than null.
        return TypeReflections.of(java.util.List.of());
    }
}
