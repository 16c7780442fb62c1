/*
 * Looks up the report that the call names and runs its query on the pool's connection. The rows
 * come back as JSON text built by McpTool.rows.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.ords.mcp.access.McpBuiltinToolPolicy;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@code report_execute}: runs a schema report and answers its rows.
 */
@Provides
public class ReportExecuteTool extends SchemaReports {
    /**
     * These settings are handed to the item writers that format each column value.
     */
    private final SecureConfiguration conf;

    @Inject
    ReportExecuteTool(@Named(McpSettings.MCP_SCHEMA_REPORTS_FEATURE_SETTING) Boolean enabled, McpPoolCatalog catalog,
            McpBuiltinToolPolicy policy, SecureConfiguration conf) {
        super(enabled, catalog, policy);
        this.conf = conf;
    }

    @Override
    public String name() {
        return "report_execute";
    }

    @Override
    public String description() {
        return "Runs a schema report and returns its rows as JSON.";
    }

    @Override
    String run(Call call, Connection connection) throws SQLException {
        // Closing the statement also closes the result set that rows read through. A SQLException
        // here becomes the call's error text.
        try (Statement statement = connection.createStatement()) {
            return McpTool.rows(statement.executeQuery(report(call).sql()), conf);
        }
    }
}
