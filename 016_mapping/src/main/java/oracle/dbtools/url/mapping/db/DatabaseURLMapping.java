/*
 * Maps a request to one named pool. It exposes the pool as its data source target and puts it into
 * the request scope as the mapping target. Under a non-empty route it wraps the request so that
 * the context path grows by the route. It names no tenant, never reports itself stale, and cannot
 * be modified.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapperImpl;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.targets.PoolIdentifier;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMapping;

/**
 * The mapping of one request to a database pool. Under a route, such as {@code /second}, the
 * request passes on with the route added to its context path, so that what follows sees its path
 * within the pool.
 */
final class DatabaseURLMapping extends DatabaseURLMappingBase implements TenantMapping {
    /**
     * The route without its trailing slash, empty for the default pool's router mapping. This is
     * what doFilter appends to the context path.
     */
    private final String route;
    private final PoolIdentifier target;
    private final boolean apexRouter;

    DatabaseURLMapping(String route, PoolIdentifier target, boolean apexRouter) {
        // The mapper's prefix gets a trailing slash, so route /second matches /second/stock but
        // not /secondary. An empty route gives "/", which matches any path that starts with a
        // slash.
        super(new RequestMapperImpl(route + "/"));
        this.route = route;
        this.target = target;
        this.apexRouter = apexRouter;
    }

    @Override
    public DataSourceTarget target() {
        return target;
    }

    @Override
    public boolean isApexRouterMapping() {
        return apexRouter;
    }

    @Override
    public Optional<TenantIdentifier> tenant() {
        // A pool mapping belongs to no tenant, so this is always empty.
        return Optional.empty();
    }

    /**
     * Never: the mapping is made from the configuration folder for each request.
     */
    @Override
    public boolean isStale(RuntimeException error) {
        return false;
    }

    @Override
    protected void addServices(ServletRequest request, Services.Builder services) {
        // The pool identifier becomes the scope's URLMappingTargetIdentifier, so code further down
        // reads the pool name from the scope.
        services.set(URLMappingTargetIdentifier.class, target);
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The wrapping happens before super.doFilter, so the wrapped request is both what the
        // scope stores and what the chain receives. Only getContextPath changes: context /ords and
        // route /second give /ords/second.
        super.doFilter(route.isEmpty() ? request : new HttpServletRequestWrapper(request) {
            @Override
            public String getContextPath() {
                return super.getContextPath() + route;
            }
        }, response, chain);
    }

    @Override
    public URLMapping.Builder modify() {
        // There is no builder for a pool mapping, so every call fails.
        throw new UnsupportedOperationException();
    }
}
