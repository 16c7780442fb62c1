package oracle.dbtools.ords.mcp.access;

/**
 * What a bearer JWT must carry to use the MCP server and its tools.
 */
public enum McpAccessMode {
    /** OAuth scopes, from the token's {@code scope} claim */
    JWT_SCOPE,
    /** roles, from the token's claim named by the role claim setting */
    JWT_ROLE
}
