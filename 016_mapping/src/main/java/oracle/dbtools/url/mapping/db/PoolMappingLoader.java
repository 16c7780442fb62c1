/*
 * Reads the first segment of the path within the context, and uses the injected pool registry to
 * check that a named pool is configured. A named pool gets a mapping routed under its name. A
 * router path that names no pool goes to default with an empty route. Anything else yields empty.
 */
package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.db.targets.PoolIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Maps a request whose first path segment within the context names a configured pool other than
 * {@code default} to that pool, and a request to the application-express router ({@code /f},
 * {@code /r/...}, {@code /wwv_flow....}) to the {@code default} pool. Other requests are left to
 * the node.
 */
@Provides
@ApplicationScoped
public class PoolMappingLoader implements TenantMapping.Loader {
    private static final String DEFAULT_POOL = "default";

    private final UniversalConnectionPools pools;

    @Inject
    PoolMappingLoader(UniversalConnectionPools pools) {
        this.pools = pools;
    }

    @Override
    public Optional<TenantMapping> load(TenantMappingIdentifier id, boolean fallback) {
        String path = id.path();
        // The limit of 3 keeps the rest of the path whole. The path starts with a slash, so
        // segments[0] is empty: /second/stock/items splits into "", "second" and "stock/items".
        String[] segments = path.split("/", 3);
        // A path with no slash, such as an empty one, gives a single segment and so no pool name.
        String pool = segments.length > 1 ? segments[1] : "";
        // default is excluded here, so /default/... is never routed under that name and falls
        // through to the router check or to the node.
        if (!pool.isEmpty() && !DEFAULT_POOL.equals(pool) && pools.configured(pool)) {
            return Optional.of(new DatabaseURLMapping("/" + pool, new PoolIdentifier(pool),
                    isApexRouterPath(path.substring(pool.length() + 1))));
        }
        if (isApexRouterPath(path) && pools.configured(DEFAULT_POOL)) {
            // A router path that names no pool uses the default pool with an empty route, so the
            // request passes on unwrapped.
            return Optional.of(new DatabaseURLMapping("", new PoolIdentifier(DEFAULT_POOL), true));
        }
        return Optional.empty();
    }

    private static boolean isApexRouterPath(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        // Case is ignored through the root locale, so /F and /R/x match. /f/ does not, since only
        // the exact /f counts.
        return lower.equals("/f") || lower.startsWith("/r/") || lower.startsWith("/wwv_flow.");
    }
}
