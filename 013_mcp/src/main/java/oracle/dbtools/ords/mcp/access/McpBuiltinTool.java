/*
 * Maps each built-in MCP tool's wire name to its three configuration keys (enabled flag, required
 * scope, required role) and records whether the tool takes a database argument.
 * McpBuiltinToolPolicy resolves an incoming tool name with fromName, then reads the keys through
 * the accessors to decide access.
 */
package oracle.dbtools.ords.mcp.access;

/** Built-in MCP tool identities and their per-tool authorization setting keys. */
public enum McpBuiltinTool {
    SQL_RUN("sql_run", "mcp.tool.sql_run.enabled",
            "mcp.tool.sql_run.scope", "mcp.tool.sql_run.role", true),
    SCHEMA_INFORMATION("schema_information", "mcp.tool.schema_information.enabled",
            "mcp.tool.schema_information.scope", "mcp.tool.schema_information.role", true),
    /**
     * DATABASE_LIST is the only tool whose usesDatabaseArgument flag is false.
     */
    DATABASE_LIST("database_list", "mcp.tool.database_list.enabled",
            "mcp.tool.database_list.scope", "mcp.tool.database_list.role", false),
    REPORT_LIST("report_list", "mcp.tool.report_list.enabled",
            "mcp.tool.report_list.scope", "mcp.tool.report_list.role", true),
    REPORT_SQL("report_sql", "mcp.tool.report_sql.enabled",
            "mcp.tool.report_sql.scope", "mcp.tool.report_sql.role", true),
    REPORT_EXECUTE("report_execute", "mcp.tool.report_execute.enabled",
            "mcp.tool.report_execute.scope", "mcp.tool.report_execute.role", true);

    private final String name;
    private final String enabledSetting;
    private final String scopeSetting;
    private final String roleSetting;
    /**
     * Exposed only through usesDatabaseArgument(); nothing in this enum branches on it.
     */
    private final boolean usesDatabaseArgument;

    McpBuiltinTool(final String name, final String enabledSetting, final String scopeSetting,
            final String roleSetting, final boolean usesDatabaseArgument) {
        this.name = name;
        this.enabledSetting = enabledSetting;
        this.scopeSetting = scopeSetting;
        this.roleSetting = roleSetting;
        this.usesDatabaseArgument = usesDatabaseArgument;
    }

    /**
     * Linear scan over values() with exact, case-sensitive equality, so "SQL_RUN" does not match
     * "sql_run". Returns null for an unknown name or a null argument, since equals(null) is false,
     * and callers must handle that null.
     */
    public static McpBuiltinTool fromName(final String name) {
        for (final McpBuiltinTool tool : values()) {
            if (tool.name.equals(name)) {
                return tool;
            }
        }
        return null;
    }

    public String enabledSetting() {
        return enabledSetting;
    }
    public String scopeSetting() {
        return scopeSetting;
    }
    public String roleSetting() {
        return roleSetting;
    }
    public boolean usesDatabaseArgument() {
        return usesDatabaseArgument;
    }
}
