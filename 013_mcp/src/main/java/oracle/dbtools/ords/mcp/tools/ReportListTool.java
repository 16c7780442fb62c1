/*
 * Answers the schema reports held in REPORTS as a JSON array of report id and title, without
 * querying the database.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.sql.Connection;

import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.ords.mcp.access.McpBuiltinToolPolicy;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@code report_list}: the schema reports, by id and title.
 */
@Provides
public class ReportListTool extends SchemaReports {
    @Inject
    ReportListTool(@Named(McpSettings.MCP_SCHEMA_REPORTS_FEATURE_SETTING) Boolean enabled, McpPoolCatalog catalog,
            McpBuiltinToolPolicy policy) {
        super(enabled, catalog, policy);
    }

    @Override
    public String name() {
        return "report_list";
    }

    @Override
    public String description() {
        return "Lists the schema reports by id and title.";
    }

    @Override
    public JsonObject inputSchema() {
        // Only database and model are declared, since listing all reports needs no report
        // argument.
        return McpTool.schema(true);
    }

    @Override
    String run(Call call, Connection connection) {
        JsonArrayBuilder list = Json.createArrayBuilder();
        REPORTS.forEach((id, report) -> list.add(Json.createObjectBuilder().add("report", id).add("title", report.title())));
        return list.build().toString();
    }
}
