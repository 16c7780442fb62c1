/*
 * Registers the cache settings type with dependency injection and requires no other module, so
 * other code can acquire CacheConfigurations as a service.
 */
package oracle.dbtools.cache;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The cache module: the settings of every cache.
 */
public class CacheModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(CacheConfigurations.class);
    }
}
