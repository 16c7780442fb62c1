/*
 * Resolves a bearer token to its principal by asking the shared PrincipalsCache, using a
 * connection acquired from the service scope on each call. The cache is created once, in the
 * application-scoped Cache, so every provider instance uses the same one. Failures are translated
 * on the way out: SQL errors become HTTP error responses, and cache failures become OAuth errors.
 */
package oracle.dbtools.rest.principals.cache;

import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.oauth.OAuthException;
import oracle.dbtools.oauth.OAuthProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The bearer tokens that the database issues: a token's principal is looked up in the schema of
 * the request's pool, through the {@link PrincipalsCache}, whose failures become the OAuth errors of
 * the same names. The database's own errors are answered as the cache answers them.
 */
@Provides
public class DatabaseOAuthProvider implements OAuthProvider {
    private final Services scope;
    private final RoleBasedPrincipals principals;
    private final PrincipalsCache cache;

    @Inject
    DatabaseOAuthProvider(Services scope, RoleBasedPrincipals principals, Cache cache) {
        this.scope = scope;
        this.principals = principals;
        this.cache = cache.principals;
    }

    @Override
    public RoleBasedPrincipal accessGranted(String token) {
        try {
            // A SQLException here comes from acquiring the connection or from getPrincipal.
            return cache.getPrincipal(scope.acquire(Connection.class), principals, token);
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        } catch (UncheckedExecutionException e) {
            // Only a PrincipalsCacheException cause is mapped to an OAuth error. Invalid token
            // keeps the cause, while invalid client and every other error code carry none.
            if (e.getCause() instanceof PrincipalsCacheException) {
                switch (((PrincipalsCacheException) e.getCause()).error()) {
                case INVALID_CLIENT:
                    throw OAuthException.invalidClient();
                case INVALID_TOKEN:
                    throw OAuthException.invalidToken(e.getCause());
                default:
                    throw OAuthException.serviceUnavailable();
                }
            }
            // An unchecked cause is rethrown as it is. A checked cause leaves the wrapper itself
            // to be thrown.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
        }
    }

    /**
     * The one cache of the application.
     */
    @Provides
    @ApplicationScoped
    static final class Cache {
        /**
         * Built once, with its logger and the cache configuration, and read by the provider
         * through this package-private field.
         */
        private final PrincipalsCache principals;

        @Inject
        Cache(CacheConfigurations conf) {
            this.principals = new PrincipalsCache(Log.get(PrincipalsCache.class), conf);
        }
    }
}
