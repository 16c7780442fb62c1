/*
 * The constructor is package-private, and requires builds an instance from List.of, so that list
 * is unmodifiable.
 */
package oracle.dbtools.plugin.api.di;

import java.util.List;

/**
 * The modules that a {@link DependencyInjectionModule} builds on.
 */
public final class ModuleDependencies {
    private final List<Class<? extends DependencyInjectionModule>> modules;

    ModuleDependencies(List<Class<? extends DependencyInjectionModule>> modules) {
        this.modules = modules;
    }

    public List<Class<? extends DependencyInjectionModule>> modules() {
        return modules;
    }
}
