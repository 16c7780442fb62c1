/*
 * Builds one CacheConfiguration per cache, each starting from a static default and then overlaid
 * with settings read from SecureConfiguration under a key prefix of the form
 * cache.metadata.<name>. The static initializer creates every default once, at class
 * initialization. The injected constructor then takes each default through modify(), applies the
 * prefixed settings with conf(conf, prefix), builds the result and stores it in a final field that
 * a plain getter returns. Six caches go through configuration(), which also reads the global
 * cache.metadata.enabled and cache.metadata.timeout keys. Four are given enabled(true) as their
 * last builder step, and the remaining seven take only their prefixed settings.
 */
package oracle.dbtools.cache;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Holds only final fields assigned in the constructor, so the configurations handed out by one
 * instance stay the same for its whole life.
 */
@Provides
public class CacheConfigurations {
    /**
     * One built configuration per cache, each assigned exactly once in the constructor; the
     * getters return these same objects on every call.
     */
    private final CacheConfiguration privileges;
    private final CacheConfiguration resourceModules;
    private final CacheConfiguration validation;
    private final CacheConfiguration host;
    private final CacheConfiguration schemaPropertyOverrides;
    private final CacheConfiguration tenantMapping;
    private final CacheConfiguration jwkState;
    private final CacheConfiguration webServiceSchema;
    private final CacheConfiguration principals;
    private final CacheConfiguration pars;
    private final CacheConfiguration catalog;
    private final CacheConfiguration dispatchableServlets;
    private final CacheConfiguration JDBCDataSources;
    private final CacheConfiguration hostsToServiceName;
    private final CacheConfiguration cryptoKeys;
    private final CacheConfiguration xmlResourceScriptCache;
    private final CacheConfiguration baasEuscTokens;

    /**
     * Shared key prefix. Every per-cache key is this string plus a name, for example
     * cache.metadata.modules for the resource modules cache.
     */
    private static final String _CACHE = "cache.metadata.";
    /**
     * Global switch read only inside configuration(), so it reaches modules, privileges,
     * principals, pars, servlets and xml scripts but not, for example, validation or jwks.
     */
    static final String _METADATA_CACHE_ENABLED = _CACHE + "enabled";
    /**
     * Global expiry read only inside configuration() and parsed with TimeDuration.parse. The
     * servlets cache skips it.
     */
    static final String _METADATA_CACHE_TIMEOUT = _CACHE + "timeout";


    /**
     * The static defaults and the prefix constants used here are set up at class initialization,
     * before any instance exists, so their declaration further down the file does not matter. The
     * assignments are independent of one another, so their order carries no meaning.
     */
    @Inject
    public CacheConfigurations(SecureConfiguration conf) {
        this.resourceModules = configuration(DEFAULT_MODULES_CONF, conf,
            RESOURCE_MODULES);
        this.privileges = configuration(DEFAULT_PRIVILEGES_CONF, conf,
            PRIVILEGES);
        this.principals = configuration(DEFAULT_PRINCIPALS_CONF, conf,
            PRINCIPALS_CACHE);
        this.pars = configuration(DEFAULT_PARS_CONF, conf,
            PARS_CACHE);
        this.dispatchableServlets = configuration(DEFAULT_DISPATCHABLE_SERVLETS_CONF, conf, SERVLETS);

        // enabled(true) is the last builder call, after the prefixed settings have been read, so
        // this cache is switched on even though DEFAULT_VALIDATION_CONF carries enabled(false).
        // The global metadata switch is never consulted here.
        this.validation = DEFAULT_VALIDATION_CONF.modify()
                                                 .conf(conf, VALIDATION)
                                                 .enabled(true)
                                                 .build();

        // Same pattern as validation: the default is built with enabled(false), and enabled(true)
        // comes after the cache.metadata.host settings.
        this.host = DEFAULT_HOST_VALIDATION_BUILDER.modify()
                                                   .conf(conf,
                                                       HOST)
                                                   .enabled(true)
                                                   .build();

        // The default is already enabled; the trailing enabled(true) keeps it on after the
        // cache.metadata.overrides settings are applied.
        this.schemaPropertyOverrides = DEFAULT_SCHEMA_PROPERTY_OVERRIDES_BUILDER.modify()
                                                                                .conf(conf,
                                                                                    OVERRIDES)
                                                                                .enabled(true)
                                                                                .build();
		
		// Starts from a builder with no settings of its own, so only Builder defaults,
		// cache.metadata.tenantmapping settings and the forced enabled flag shape this cache.
		this.tenantMapping = DEFAULT_TENANT_MAPPING_BUILDER.modify()
                .conf(conf,
                		TENANT_MAPPING)
                .enabled(true)
                .build();

        // No enabled call follows conf(...), so the flag comes from DEFAULT_JWKS_ENABLED (true)
        // unless the cache.metadata.jwks settings change it.
        this.jwkState = DEFAULT_JWKS_PROPERTIES_BUILDER.modify()
                                                       .conf(conf, JWKS)
                                                       .build();
        
        // The prefix is cache.metadata.graphql. The default carries only time bounds and no size
        // settings.
        this.webServiceSchema = DEFAULT_GRAPHQL_BUILDER.modify().conf(conf, WEB_SERVICE_SCHEMA).build();        
        // These caches take their default plus their prefixed settings only. Neither the global
        // metadata keys nor a forced enabled flag applies to them.
        this.catalog = DEFAULT_CATALOG_CONF.modify().conf(conf, METADATA_CATALOG).build();
        this.JDBCDataSources = DEFAULT_JDBC_DATA_SOURCE_CONF.modify().conf(conf, JDBC_DATASOURCES).build();
        this.hostsToServiceName = DEFAULT_HOSTS_SERVICENAME_CONF.modify().conf(conf, HOSTS_SERVICENAME).build();
        this.cryptoKeys = DEFAULT_CRYPTO_KEYS_CONF.modify().conf(conf, CRYPTO_KEYS_CACHE).build();
        // Goes through configuration(), so a global cache.metadata.timeout replaces this cache's 5
        // second write expiry when it is set.
        this.xmlResourceScriptCache = configuration(DEFAULT_XML_RESOURCE_SCRIPT_CONF, conf,
                XML_RESOURCE_SCRIPT);
        this.baasEuscTokens = DEFAULT_BAAS_EUSC_TOKENS_CONF.modify().conf(conf, BAAS_EUSC_TOKENS).build();
    }

    /**
     * Shared path for the metadata caches: the prefixed settings are read first, then the global
     * keys are applied. Example: with cache.metadata.timeout set and prefix
     * cache.metadata.privileges, that duration becomes expireAfterWrite in place of the 5 second
     * default. With prefix cache.metadata.servlets the timeout is skipped, and the 30 second
     * refresh and 1 hour access expiry stay.
     */
    private CacheConfiguration configuration(CacheConfiguration existing, SecureConfiguration conf, String prefix) {
        CacheConfiguration.Builder builder = existing.modify().conf(conf, prefix);
        // Only a non-null Boolean is applied. A null result leaves the enabled value already in
        // the builder from the default and the prefixed settings.
        Boolean enabled = PrimitiveTypes.valueOf(conf.get(_METADATA_CACHE_ENABLED), Boolean.class);
        if (enabled != null) {
            builder.enabled(enabled);
        }
        // the global metadata timeout is not applied to the servlets cache
        if (!SERVLETS.equals(prefix)) { 
            // The raw string is parsed only when present. Its accepted format is whatever
            // TimeDuration.parse allows.
            String timeout = conf.get(_METADATA_CACHE_TIMEOUT);
            if (timeout != null) {
                builder.expireAfterWrite(TimeDuration.parse(timeout));
            }
        }
        return builder.build();
    }
    

    /**
     * Each getter returns the instance built in the constructor. Configuration is never re-read or
     * built lazily.
     */
    public CacheConfiguration privileges() {
        return privileges;
    }

    public CacheConfiguration resourceModules() {
        return resourceModules;
    }

    public CacheConfiguration principals() {
        return principals;
    }

    public CacheConfiguration pars() {
        return pars;
    }

    /**
     * Built by configuration(), but without the global timeout; see the servlets check there.
     */
    public CacheConfiguration dispatchableServlets() {
        return dispatchableServlets;
    }

    public CacheConfiguration schemaPropertyOverrides() {
        return schemaPropertyOverrides;
    }

    public CacheConfiguration jwkState() {
        return jwkState;
    }

    public CacheConfiguration validation() {
        return validation;
    }

    public CacheConfiguration host() {
        return host;
    }

    public CacheConfiguration tenantMapping() {
        return tenantMapping;
    }
    
    public CacheConfiguration webServiceSchema() {
        return webServiceSchema;
    }
    
    public CacheConfiguration catalog() {
        return catalog;
    }
    
    public CacheConfiguration JDBCDataSources() {
        return JDBCDataSources;
    }
    
    public CacheConfiguration hostsToServiceName() {
        return hostsToServiceName;
    }

    public CacheConfiguration cryptoKeys() {
        return cryptoKeys;
    }
    public CacheConfiguration xmlResourceScriptCache() {
        return xmlResourceScriptCache;
    }
    /**
     * Bounded to 100 entries and expiring 1 hour after access, with no write expiry in its
     * default.
     */
    public CacheConfiguration baasEuscTokens() { return baasEuscTokens; }

    /**
     * Public JWKS defaults. Of these five, the write expiry, initial capacity, maximum size and
     * enabled flag feed DEFAULT_JWKS_PROPERTIES_BUILDER.
     */
    public static final TimeDuration DEFAULT_JWKS_EXPIRE_AFTER_ACCESS;
    public static final TimeDuration DEFAULT_JWKS_EXPIRE_AFTER_WRITE;
    public static final int          DEFAULT_JWKS_INITIAL_CAPACITY;
    public static final int          DEFAULT_JWKS_MAXIMUM_SIZE;
    public static final Boolean      DEFAULT_JWKS_ENABLED;

    /**
     * Feed DEFAULT_GRAPHQL_BUILDER, which backs the cache.metadata.graphql cache.
     */
    private static final TimeDuration DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_ACCESS;
    private static final TimeDuration DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_WRITE;
    private static final Boolean DEFAULT_WEB_SERVICE_SCHEMA_ENABLED;

    /**
     * A count of seconds. Combined with TimeUnit.SECONDS for the modules, privileges and xml
     * script defaults, 5 gives a 5 second write expiry.
     */
    private static final int DEFAULT_CACHE_METADATA_TIMEOUT = 5;
    
    private static final Boolean DEFAULT_CATALOG_ENABLED;

    /**
     * Seconds. It becomes DEFAULT_JDBCDATASOURCE_TIMEOUT, 30 seconds, in the static block.
     */
    private static final int DEFAULT_JDBCDATASOURCE_TIMEOUT_SECONDS = 30;
    private static final TimeDuration DEFAULT_JDBCDATASOURCE_TIMEOUT ;

    /**
     * Per-cache defaults, built once in the static block. The constructor reaches them only
     * through modify().
     */
    private static final CacheConfiguration DEFAULT_MODULES_CONF;
    private static final CacheConfiguration DEFAULT_PRIVILEGES_CONF;
    private static final CacheConfiguration DEFAULT_VALIDATION_CONF;
    private static final CacheConfiguration DEFAULT_HOST_VALIDATION_BUILDER;
    private static final CacheConfiguration DEFAULT_SCHEMA_PROPERTY_OVERRIDES_BUILDER;
    private static final CacheConfiguration DEFAULT_TENANT_MAPPING_BUILDER;
    private static final CacheConfiguration DEFAULT_JWKS_PROPERTIES_BUILDER;
    private static final CacheConfiguration DEFAULT_GRAPHQL_BUILDER;
    private static final CacheConfiguration DEFAULT_PRINCIPALS_CONF;
    private static final CacheConfiguration DEFAULT_PARS_CONF;
    private static final CacheConfiguration DEFAULT_CATALOG_CONF;
    private static final CacheConfiguration DEFAULT_DISPATCHABLE_SERVLETS_CONF;
    private static final CacheConfiguration DEFAULT_JDBC_DATA_SOURCE_CONF;
    private static final CacheConfiguration DEFAULT_HOSTS_SERVICENAME_CONF;
    private static final CacheConfiguration DEFAULT_CRYPTO_KEYS_CONF;
    private static final CacheConfiguration DEFAULT_XML_RESOURCE_SCRIPT_CONF;
    private static final CacheConfiguration DEFAULT_BAAS_EUSC_TOKENS_CONF;

    static {
        // Blank finals must be definitely assigned before they are read, so these scalar defaults
        // are set before the builders that use them.
        DEFAULT_JWKS_EXPIRE_AFTER_ACCESS = new TimeDuration(8, TimeUnit.HOURS);
        DEFAULT_JWKS_EXPIRE_AFTER_WRITE  = new TimeDuration(5, TimeUnit.MINUTES);
        DEFAULT_JWKS_INITIAL_CAPACITY    = 10;
        DEFAULT_JWKS_MAXIMUM_SIZE        = 10000;
        DEFAULT_JWKS_ENABLED             = true;

        DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_ACCESS = new TimeDuration(1, TimeUnit.MINUTES);
        DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_WRITE = new TimeDuration(2, TimeUnit.MINUTES);
        DEFAULT_WEB_SERVICE_SCHEMA_ENABLED = true;
        
        DEFAULT_CATALOG_ENABLED = true;

        // Assigned ahead of DEFAULT_JDBC_DATA_SOURCE_CONF, which reads it as its write expiry.
        DEFAULT_JDBCDATASOURCE_TIMEOUT = new TimeDuration(DEFAULT_JDBCDATASOURCE_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // Resource modules: room for 100 entries at first, at most 2500, and a 5 second write
        // expiry that the global timeout can replace.
        DEFAULT_MODULES_CONF = new CacheConfiguration.Builder()
                                                 .initialCapacity(100)
                                                 .enabled(true)
                                                 .maximumSize(2500)
                                                 .expireAfterWrite(new TimeDuration(DEFAULT_CACHE_METADATA_TIMEOUT, TimeUnit.SECONDS))
                                                 .build();
        // Privileges: the same 5 second expiry as modules, with a smaller initial capacity of 50
        // and a limit of 1000.
        DEFAULT_PRIVILEGES_CONF = new CacheConfiguration.Builder()
                                                 .initialCapacity(50)
                                                 .enabled(true)
                                                 .maximumSize(1000)
                                                 .expireAfterWrite(new TimeDuration(DEFAULT_CACHE_METADATA_TIMEOUT, TimeUnit.SECONDS))
                                                 .build();

        // Validation and host share this shape: off by default, 1000 entries, 30 minute write
        // expiry. The constructor turns both on.
        DEFAULT_VALIDATION_CONF = new CacheConfiguration.Builder()
                                               .initialCapacity(10)
                                               .maximumSize(1000)
                                               .enabled(false)
                                               .expireAfterWrite(new TimeDuration(30,
                                                                                  TimeUnit.MINUTES))
                                               .build();
        DEFAULT_HOST_VALIDATION_BUILDER = new CacheConfiguration.Builder()
                                                               .initialCapacity(10)
                                                               .maximumSize(1000)
                                                               .enabled(false)
                                                               .expireAfterWrite(new TimeDuration(30,
                                                                                                  TimeUnit.MINUTES))
                                                               .build();

        // At most 10000 entries with a 10 minute write expiry.
        DEFAULT_SCHEMA_PROPERTY_OVERRIDES_BUILDER =
            new CacheConfiguration.Builder()
                                  .initialCapacity(10)
                                  .maximumSize(10000)
                                  .enabled(true)
                                  .expireAfterWrite(new TimeDuration(10,
                                                                     TimeUnit.MINUTES))
                                  .build();

        // No settings at all, so everything comes from Builder's own defaults.
        DEFAULT_TENANT_MAPPING_BUILDER =
        		new CacheConfiguration.Builder()
                                  .build();
        
        // Assembled from the public JWKS constants: 10 initial entries, 10000 maximum, enabled, 5
        // minute write expiry.
        DEFAULT_JWKS_PROPERTIES_BUILDER =
            new CacheConfiguration.Builder().initialCapacity(DEFAULT_JWKS_INITIAL_CAPACITY)
                                  .maximumSize(DEFAULT_JWKS_MAXIMUM_SIZE)
                                  .enabled(DEFAULT_JWKS_ENABLED)
                                  .expireAfterWrite(DEFAULT_JWKS_EXPIRE_AFTER_WRITE)
                                  .build();
        
        // Only time bounds: 1 minute after access and 2 minutes after write, with no capacity or
        // size limit set.
        DEFAULT_GRAPHQL_BUILDER =
        		new CacheConfiguration.Builder()
                .enabled(DEFAULT_WEB_SERVICE_SCHEMA_ENABLED)
                .expireAfterAccess(DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_ACCESS)
                .expireAfterWrite(DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_WRITE)
                .build();

        
        
        // Principals and pars share identical defaults: 100 initial, 2500 maximum, 30 second write
        // expiry.
        DEFAULT_PRINCIPALS_CONF = new CacheConfiguration.Builder()
                                                 .initialCapacity(100)
                                                 .enabled(true)
                                                 .maximumSize(2500)
                                                 .expireAfterWrite(new TimeDuration(30, TimeUnit.SECONDS))
                                                 .build();
        DEFAULT_PARS_CONF = new CacheConfiguration.Builder()
                                                 .initialCapacity(100)
                                                 .enabled(true)
                                                 .maximumSize(2500)
                                                 .expireAfterWrite(new TimeDuration(30, TimeUnit.SECONDS))
                                                 .build();
        
        // Catalog uses the same sizes and 30 second write expiry as principals and pars, but the
        // global metadata keys do not reach it.
        DEFAULT_CATALOG_CONF = new CacheConfiguration.Builder()
                                                     .initialCapacity(100)
                                                     .enabled(true)
                                                     .maximumSize(2500)
                                                     .expireAfterWrite(new TimeDuration(30, TimeUnit.SECONDS))
                                                     .build();
        
        // Uses refreshAfterWrite instead of expireAfterWrite. configuration() skips the global
        // timeout for this prefix because applying it would add a write expiry this default does
        // not have.
        DEFAULT_DISPATCHABLE_SERVLETS_CONF = new CacheConfiguration.Builder()
                                                   .initialCapacity(100)
                                                   .enabled(true)
                                                   .maximumSize(2500)
                                                   .refreshAfterWrite(new TimeDuration(30, TimeUnit.SECONDS))
                                                   .expireAfterAccess(new TimeDuration(1, TimeUnit.HOURS))
                                                   .build();
        
        // At most 200 entries, expiring 30 seconds after write.
        DEFAULT_JDBC_DATA_SOURCE_CONF = new CacheConfiguration.Builder()
                                                              .initialCapacity(100)
                                                              .enabled(true)
                                                              .maximumSize(200)
                                                              .expireAfterWrite(DEFAULT_JDBCDATASOURCE_TIMEOUT)
                                                              .build();
        
        // Small cache of 50 entries, refreshed 30 minutes after write and expired after 120
        // minutes.
        DEFAULT_HOSTS_SERVICENAME_CONF = new CacheConfiguration.Builder()
                                                                .initialCapacity(10)
                                                                .enabled(true)
                                                                .maximumSize(50)
                                                                .expireAfterWrite(new TimeDuration(120, TimeUnit.MINUTES))
                                                                .refreshAfterWrite(new TimeDuration(30, TimeUnit.MINUTES))
                                                                .build();

        // Up to 10000 entries kept for 24 hours after write.
        DEFAULT_CRYPTO_KEYS_CONF = new CacheConfiguration.Builder()
                .initialCapacity(100)
                .enabled(true)
                .maximumSize(10000)
                .expireAfterWrite(new TimeDuration(24, TimeUnit.HOURS))
                .build();

        // Same numbers as the modules default, including the 5 second expiry that the global
        // timeout can replace.
        DEFAULT_XML_RESOURCE_SCRIPT_CONF = new CacheConfiguration.Builder()
                                                   .initialCapacity(100)
                                                   .enabled(true)
                                                   .maximumSize(2500)
                                                   .expireAfterWrite(new TimeDuration(DEFAULT_CACHE_METADATA_TIMEOUT, TimeUnit.SECONDS))
                                                   .build();
        // Expires only by access, after 1 hour, and holds at most 100 entries.
        DEFAULT_BAAS_EUSC_TOKENS_CONF = new CacheConfiguration.Builder()
                                                              .initialCapacity(10)
                                                              .enabled(true)
                                                              .maximumSize(100)
                                                              .expireAfterAccess(new TimeDuration(1, TimeUnit.HOURS))
                                                              .build();

    }

    /**
     * Per-cache prefixes. Each is a compile-time constant built from _CACHE, so the constructor
     * can use them although they are declared at the end of the class.
     */
    private static final String OVERRIDES = _CACHE+"overrides";
    /**
     * Public, unlike the other prefixes, so code outside the class can build keys under
     * cache.metadata.privileges.
     */
    public static final String PRIVILEGES = _CACHE+"privileges";
    private static final String RESOURCE_MODULES= _CACHE+"modules";
    private static final String VALIDATION = _CACHE+"validation";
    private static final String HOST = _CACHE+"host";
    private static final String TENANT_MAPPING = _CACHE+"tenantmapping";
    
    private static final String JWKS       = _CACHE+"jwks";
	private static final String WEB_SERVICE_SCHEMA = _CACHE+"graphql";
	private static final String PRINCIPALS_CACHE = _CACHE + "principals";
	private static final String PARS_CACHE = _CACHE + "pars";
	private static final String METADATA_CATALOG = _CACHE + "catalog";
	/**
	 * Compared with equals in configuration() to decide whether the global timeout applies.
	 */
	private static final String SERVLETS = _CACHE + "servlets";
	private static final String JDBC_DATASOURCES = _CACHE + "jdbcdatasources";
	/**
	 * The key keeps its mixed case exactly as written: cache.metadata.hostServiceName.
	 */
	private static final String HOSTS_SERVICENAME = _CACHE + "hostServiceName";
	private static final String CRYPTO_KEYS_CACHE = _CACHE + "cryptokeys";
	private static final String XML_RESOURCE_SCRIPT = _CACHE + "xmlscripts";
	private static final String BAAS_EUSC_TOKENS = _CACHE + "baasEuscTokens";
	
	

    /**
     * Full property keys under the jwks prefix, for example cache.metadata.jwks.maximumSize. They
     * are visible within the package.
     */
    static final String _JWKS_CACHE_EXPIRE_AFTER_ACCESS = JWKS+".expireAfterAccess";
    static final String _JWKS_CACHE_EXPIRE_AFTER_WRITE  = JWKS+".expireAfterWrite";
    static final String _JWKS_CACHE_INITIAL_CAPACITY    = JWKS+".initialCapacity";
    static final String _JWKS_CACHE_ENABLED             = JWKS+".enabled";
    static final String _JWKS_CACHE_MAXIMUM_SIZE        = JWKS+".maximumSize";

}
