/*
 * Answers a report's SQL text, found through report(call), without running it.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.ords.mcp.access.McpBuiltinToolPolicy;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@code report_sql}: the query of a schema report.
 */
@Provides
public class ReportSqlTool extends SchemaReports {
    @Inject
    ReportSqlTool(@Named(McpSettings.MCP_SCHEMA_REPORTS_FEATURE_SETTING) Boolean enabled, McpPoolCatalog catalog,
            McpBuiltinToolPolicy policy) {
        super(enabled, catalog, policy);
    }

    @Override
    public String name() {
        return "report_sql";
    }

    @Override
    public String description() {
        return "Returns the SQL query of a schema report.";
    }

    @Override
    String run(Call call, Connection connection) {
        return report(call).sql();
    }
}
