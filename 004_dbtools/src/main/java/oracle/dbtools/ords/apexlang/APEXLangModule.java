package oracle.dbtools.ords.apexlang;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The APEXlang import module: the JSON mapper that binds import requests and writes their
 * answers.
 */
@Provides
public class APEXLangModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(ObjectMapper.class);
    }
}
