package oracle.dbtools.ords.mcp;

/**
 * How MCP tools reach a pool's database.
 */
public enum McpDatabaseAuthentication {
    /** as the pool's own user, with its password */
    PASSWORD
}
