/*
 * Plugs into the dependency-injection setup as a module with no declared dependencies and an empty
 * list of reflected types, so its presence alone is all it adds to the container.
 */
package oracle.dbtools.web.client;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The web client module: outgoing HTTP is made with the JDK's client, which the modules that
 * require this one configure themselves; it contributes no further types.
 */
public class WebClientModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        return TypeReflections.of(java.util.List.of());
    }
}
