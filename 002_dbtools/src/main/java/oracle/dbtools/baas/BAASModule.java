/*
 * Declares a dependency-injection module, registered under its own name, that requires four other
 * modules and contributes six types: settings, the crypto agent, the credentials map, the HTTP
 * clients, and the end-user security context provider and token cache.
 */
package oracle.dbtools.baas;

import jakarta.inject.Named;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.eusc.BAASEndUserSecurityContextProvider;
import oracle.dbtools.baas.eusc.BAASEndUserSecurityContextTokenCache;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.web.client.WebClientModule;

@Provides
@Named(BAASModule.NAME)
public class BAASModule implements DependencyInjectionModule {
  public static final String NAME = "oracle.dbtools.baas";

  @Override
  public ModuleDependencies dependencies() {
    // These are declared prerequisites; the types listed in types() are resolved only alongside
    // what these modules supply.
    return DependencyInjectionModule.requires(
      CommonModule.class,
      ConfModule.class,
      CacheModule.class,
      WebClientModule.class);
  }

  @Override
  public TypeReflections types() {
    return DependencyInjectionModule.types(
      BAASSettings.class,
      CryptoAgent.class,
      BAASAuthCredentialsMap.class,
      BAASHttpClients.class,
      BAASEndUserSecurityContextProvider.class,
      BAASEndUserSecurityContextTokenCache.class);
  }
}
