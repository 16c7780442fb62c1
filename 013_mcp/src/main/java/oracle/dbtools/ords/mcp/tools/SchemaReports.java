/*
 * Gathers the fixed reports that the report tools run, keyed by id, and what those tools share:
 * availability that follows one setting, a read-only flag, an input schema with a report argument,
 * and the lookup from a call's report id to its title and query. Subclasses supply the rest of
 * each tool.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.json.JsonObject;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.ords.mcp.access.McpBuiltinToolPolicy;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;

/**
 * The schema reports of the {@code report_*} tools, switched on by
 * {@code feature.mcp.schemaReports}: each a title and a query of the pool user's schema.
 */
abstract class SchemaReports extends DatabaseTool {
    /**
     * Wrapping Map.of in a TreeMap keeps the ids sorted (invalid_objects, session, tables), so
     * every listing has the same order, and Map.of makes a repeated id fail when the class loads.
     */
    static final Map<String, Report> REPORTS = new TreeMap<>(Map.of(
            "session", new Report("The connected user and the database time",
                    "SELECT USER AS USERNAME, SYSDATE AS DATABASE_TIME FROM DUAL"),
            "tables", new Report("The tables of the schema with their row counts as last analysed",
                    "SELECT TABLE_NAME, NUM_ROWS, LAST_ANALYZED FROM USER_TABLES ORDER BY TABLE_NAME"),
            "invalid_objects", new Report("The objects of the schema that are invalid",
                    "SELECT OBJECT_TYPE, OBJECT_NAME FROM USER_OBJECTS WHERE STATUS = 'INVALID' ORDER BY 1, 2")));

    private final boolean enabled;

    SchemaReports(Boolean enabled, McpPoolCatalog catalog, McpBuiltinToolPolicy policy) {
        super(catalog, policy);
        // A null setting counts as off, because only Boolean.TRUE turns the reports on.
        this.enabled = Boolean.TRUE.equals(enabled);
    }

    @Override
    public boolean available() {
        return enabled;
    }

    @Override
    public boolean readOnly() {
        // Every report query is a SELECT on the user's own dictionary views.
        return true;
    }

    @Override
    public JsonObject inputSchema() {
        return McpTool.schema(true, "report", "The report's id, as report_list gives it.");
    }

    /** the report that the call names */
    static Report report(Call call) {
        Report report = REPORTS.get(call.argument("report"));
        if (report == null) {
            // An id that is not a key, such as a misspelt one, is rejected with a message that
            // points to report_list.
            throw new IllegalArgumentException("No report " + call.argument("report") + "; report_list names them.");
        }
        return report;
    }

    record Report(String title, String sql) {
    }
}
