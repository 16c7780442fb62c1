/*
 * Runs the caller's SQL text unchanged on the connection that DatabaseTool supplies, and turns its
 * first result into text: rows go to McpTool.rows along with the configuration, and any other
 * result is reported as an update count.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.ords.mcp.access.McpBuiltinToolPolicy;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@code sql_run}: runs one SQL statement as the pool's user; a query answers its rows, any other
 * statement the number of rows it changed.
 */
@Provides
public class SqlRunTool extends DatabaseTool {
    private final SecureConfiguration conf;

    @Inject
    SqlRunTool(McpPoolCatalog catalog, McpBuiltinToolPolicy policy, SecureConfiguration conf) {
        super(catalog, policy);
        this.conf = conf;
    }

    @Override
    public String name() {
        return "sql_run";
    }

    @Override
    public String description() {
        return "Runs one SQL statement in the database and returns its rows as JSON, or the number of rows it changed.";
    }

    @Override
    public JsonObject inputSchema() {
        return McpTool.schema(true, "sql", "The SQL statement to run.");
    }

    @Override
    public boolean readOnly() {
        // Not read-only, because the text may be any statement, including one that changes data.
        return false;
    }

    @Override
    String run(Call call, Connection connection) throws SQLException {
        // Closing the statement also closes its current result set, so the rows must be fully
        // written out before run returns.
        try (Statement statement = connection.createStatement()) {
            // execute answers true only when the first result is a result set, and any later
            // results of the same text are never read.
            if (statement.execute(call.argument("sql"))) {
                return McpTool.rows(statement.getResultSet(), conf);
            }
            // An UPDATE that touches 3 rows, for example, gives "3 row(s) changed".
            return statement.getUpdateCount() + " row(s) changed";
        }
    }
}
