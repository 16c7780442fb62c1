/*
 * Decides whether a built-in tool may be listed or invoked for a request by combining pool
 * authorization from McpPoolCatalog with per-tool settings. allowed checks the tool's enabled
 * flag, then either a required scope or a required role, depending on McpAccessPolicy's mode. Each
 * setting is read from the pool's own configuration first and falls back to the global settings.
 * Every public entry point turns any IOException or RuntimeException into false.
 */
package oracle.dbtools.ords.mcp.access;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/** Shared tool authorization policy used by both tool listing and invocation. */
@Provides(McpBuiltinToolPolicy.class)
public final class McpBuiltinToolPolicy {
    private final ConfigurationContext configurationContext;
    private final McpAccessPolicy accessPolicy;
    private final McpPoolCatalog poolCatalog;

    @Inject
    public McpBuiltinToolPolicy(final ConfigurationContext configurationContext,
            final McpAccessPolicy accessPolicy,
            final McpPoolCatalog poolCatalog) {
        this.configurationContext = Objects.requireNonNull(configurationContext);
        this.accessPolicy = Objects.requireNonNull(accessPolicy);
        this.poolCatalog = Objects.requireNonNull(poolCatalog);
    }

    /**
     * True as soon as one pool is both authorized for the caller and allows the tool; no pools or
     * missing global settings yield false.
     */
    public boolean visible(final HttpServletRequest request, final String toolName) {
        try {
            final SecureConfiguration global = configurationContext.globalSettings();
            if (global == null) {
                return false;
            }
            for (final McpPoolCatalog.Pool pool : poolCatalog.pools().values()) {
                if (poolCatalog.authorized(request, pool) && allowed(request, toolName, pool)) {
                    return true;
                }
            }
            return false;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Denies only when a pool is resolved, the caller is authorized for it, and the tool is not
     * allowed there; a null pool or an unauthorized pool passes this check.
     */
    public boolean permitsInvocation(final HttpServletRequest request, final String toolName,
            final String database) {
        try {
            final McpPoolCatalog.Pool pool = poolCatalog.requestedPool(database);
            return pool == null || !poolCatalog.authorized(request, pool)
                    || allowed(request, toolName, pool);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Unlike permitsInvocation, all three conditions must hold, so a null pool or an unauthorized
     * pool means false.
     */
    public boolean authorized(final HttpServletRequest request, final String toolName,
            final McpPoolCatalog.Pool pool) {
        try {
            return pool != null && poolCatalog.authorized(request, pool)
                    && allowed(request, toolName, pool);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Order matters: an unknown tool is rejected first, then a disabled tool, and only then are
     * the mode-specific scope or role requirements applied.
     */
    private boolean allowed(final HttpServletRequest request, final String toolName,
            final McpPoolCatalog.Pool pool) throws IOException {
        final McpBuiltinTool tool = McpBuiltinTool.fromName(toolName);
        if (tool == null) {
            return false;
        }
        final SecureConfiguration global = configurationContext.globalSettings();
        final SecureConfiguration local = pool.locator().conf();
        final String enabled = setting(local, global, tool.enabledSetting());
        // A missing enabled key counts as enabled, so tools are on unless explicitly switched off.
        if (!enabled(enabled)) {
            return false;
        }
        final McpAccessMode mode = accessPolicy.mode();
        if (mode == McpAccessMode.JWT_SCOPE) {
            final String requiredScope = setting(local, global, tool.scopeSetting());
            final String mixedRole = setting(local, global, tool.roleSetting());
            if (configured(mixedRole)) {
                return false; // a role setting is rejected in scope mode
            }
            // With no required scope, any caller passes; otherwise the principal must implement
            // ScopeResolver and hold that scope.
            return !configured(requiredScope) || request != null
                    && request.getUserPrincipal() instanceof ScopeResolver
                    && ((ScopeResolver) request.getUserPrincipal()).doesUserHaveScope(requiredScope);
        } else if (mode == McpAccessMode.JWT_ROLE) {
            final String requiredRole = setting(local, global, tool.roleSetting());
            final String mixedScope = setting(local, global, tool.scopeSetting());
            if (configured(mixedScope)) {
                return false; // a scope setting is rejected in role mode
            }
            // The role may be granted either by the servlet container's isUserInRole or by a
            // RolesResolver principal.
            return !configured(requiredRole) || request != null
                    && (request.isUserInRole(requiredRole) || request.getUserPrincipal() instanceof RolesResolver
                            && ((RolesResolver) request.getUserPrincipal()).isUserInRole(requiredRole));
        }
        // Any mode other than JWT_SCOPE or JWT_ROLE denies every tool.
        return false;
    }

    /**
     * A non-null local value wins even when blank: local "" with global "true" yields "", which
     * enabled treats as false. A null global throws here, and callers turn that into false.
     */
    private static String setting(final SecureConfiguration local, final SecureConfiguration global, final String key) {
        final String localValue = local == null ? null : local.get(key);
        return localValue == null ? global.get(key) : localValue;
    }

    /**
     * Unset means true; "TRUE" parses to true, while "yes" or "" parse to false.
     */
    private static boolean enabled(final String value) {
        return value == null || Boolean.parseBoolean(value);
    }

    /**
     * Blank values count as unset, so a whitespace-only scope or role imposes no requirement and
     * does not trigger the mixed-setting rejection.
     */
    private static boolean configured(final String value) {
        return value != null && !value.isBlank();
    }
}
