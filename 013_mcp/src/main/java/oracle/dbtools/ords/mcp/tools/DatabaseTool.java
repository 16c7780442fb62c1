/*
 * A template for pool-bound tools: call resolves the pool, checks access, opens a connection and
 * passes it to run, which each subclass implements.
 */
package oracle.dbtools.ords.mcp.tools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.ords.mcp.access.McpBuiltinToolPolicy;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;

/**
 * A tool that works in the pool that its {@code database} argument names: the caller must be
 * authorized for the pool and the tool there; the work gets a connection of the pool, handed back
 * when it ends.
 */
abstract class DatabaseTool implements McpTool {
    private final McpPoolCatalog catalog;
    private final McpBuiltinToolPolicy policy;

    DatabaseTool(McpPoolCatalog catalog, McpBuiltinToolPolicy policy) {
        this.catalog = catalog;
        this.policy = policy;
    }

    @Override
    public final String call(Call call) throws SQLException {
        McpPoolCatalog.Pool pool;
        try {
            pool = catalog.requestedPool(call.argument("database"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (pool == null) {
            // An unknown name, or a missing default pool when no name was given, ends the call
            // before any connection is taken, and the message points the caller at database_list.
            throw new IllegalArgumentException("No database " + call.argument("database") + "; database_list names them.");
        }
        if (!policy.authorized(call.request(), name(), pool)) {
            throw new SecurityException("Not authorized to use " + name() + " on the database " + pool.name() + ".");
        }
        // try-with-resources hands the connection back to the pool even when run throws.
        try (Connection connection = catalog.connection(pool)) {
            return run(call, connection);
        }
    }

    abstract String run(Call call, Connection connection) throws SQLException;
}
