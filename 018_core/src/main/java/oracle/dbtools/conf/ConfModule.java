/*
 * Declares a dependency-injection module that requires no other module and registers no types of
 * its own; the configuration objects it describes are supplied elsewhere.
 */
package oracle.dbtools.conf;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The configuration module: the configuration folder and its settings, which the program's start
 * puts in the application scope.
 */
public class ConfModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        return TypeReflections.of(java.util.List.of());
    }
}
