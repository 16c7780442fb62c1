/*
 * Finds the configured pools on disk each time it is asked, picks the pool a tool names, decides
 * whether the request's principal may use it, and hands out its connections. Authorization reads
 * the principal that the authentication filter set on the request. It checks the principal against
 * a pool setting that is resolved pool first, then global, then a built-in default. Whether a
 * scope or a role is checked follows the access policy's mode.
 */
package oracle.dbtools.ords.mcp.pool;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.ords.mcp.access.McpAccessMode;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The database pools that MCP tools can reach: one for each {@code databases/<pool>/pool.xml} of
 * the configuration folder, named after its folder. A user may use a pool holding the scope (or
 * role) of its {@code mcp.scope} ({@code mcp.role}) setting, the pool's own or else the global
 * one, by default the MCP server's own scope (role).
 */
@Provides(McpPoolCatalog.class)
public class McpPoolCatalog {
    /**
     * This is the pool used when a tool gives no database argument; it exists only if a
     * databases/default folder holds a pool.xml.
     */
    public static final String DEFAULT_POOL = "default";

    private final ConfigurationContext context;
    private final McpAccessPolicy accessPolicy;
    private final UniversalConnectionPools pools;

    @Inject
    public McpPoolCatalog(ConfigurationContext context, McpAccessPolicy accessPolicy, UniversalConnectionPools pools) {
        this.context = context;
        this.accessPolicy = accessPolicy;
        this.pools = pools;
    }

    /**
     * Reads the databases folder afresh on each call, so added or removed pools show at once. A
     * missing folder gives an empty map, and folders without a regular pool.xml are skipped. The
     * TreeMap keeps pool names sorted.
     */
    public Map<String, Pool> pools() throws IOException {
        Map<String, Pool> found = new TreeMap<>();
        Path databases = context.folder().resolve("databases");
        if (Files.isDirectory(databases)) {
            try (Stream<Path> folders = Files.list(databases)) {
                // The cast lets a for-each loop walk the stream, and the enclosing try closes the
                // directory listing.
                for (Path folder : (Iterable<Path>) folders::iterator) {
                    Path file = folder.resolve("pool.xml");
                    if (Files.isRegularFile(file)) {
                        String name = folder.getFileName().toString();
                        found.put(name, new Pool(new Locator(name, ConfigurationMap.read(file))));
                    }
                }
            }
        }
        return found;
    }

    /**
     * The pool that a tool's {@code database} argument names, the default pool when it names none;
     * null when there is no such pool.
     */
    public Pool requestedPool(String database) throws IOException {
        // A null or blank name, such as one of only spaces, becomes default.
        return pools().get(database == null || database.isBlank() ? DEFAULT_POOL : database);
    }

    public boolean authorized(HttpServletRequest request, Pool pool) {
        // With no request there is no principal, and the instanceof checks below then answer
        // false.
        Object principal = request == null ? null : request.getUserPrincipal();
        // Every mode other than JWT_ROLE is checked by scope.
        if (accessPolicy.mode() == McpAccessMode.JWT_ROLE) {
            String role = setting(pool, McpSettings.MCP_ROLE_SETTING, McpSettings.MCP_SERVER_ACCESS_ROLE);
            return principal instanceof RolesResolver && ((RolesResolver) principal).isUserInRole(role);
        }
        String scope = setting(pool, McpSettings.MCP_SCOPE_SETTING, McpSettings.MCP_SERVER_ACCESS_SCOPE);
        return principal instanceof ScopeResolver && ((ScopeResolver) principal).doesUserHaveScope(scope);
    }

    /**
     * A connection of the pool, as its own user; closing it hands it back.
     */
    public Connection connection(Pool pool) {
        return pools.connection(pool.name());
    }

    /**
     * A value the pool sets hides the global value, even when it is blank: a pool mcp.scope of
     * empty text with a global mcp.scope of x falls straight to otherwise.
     */
    private String setting(Pool pool, String key, String otherwise) {
        String value = pool.locator().conf().get(key);
        if (value == null) {
            value = context.globalSettings().get(key);
        }
        return value == null || value.isBlank() ? otherwise : value;
    }

    /**
     * description() is null when the pool sets no DATABASE_DESCRIPTION_KEY.
     */
    public record Pool(Locator locator) {
        public String name() {
            return locator.name();
        }

        public String description() {
            return locator.conf().get(McpSettings.DATABASE_DESCRIPTION_KEY);
        }
    }

    /**
     * Where a pool is configured: its name and its settings.
     */
    public record Locator(String name, SecureConfiguration conf) {
    }
}
