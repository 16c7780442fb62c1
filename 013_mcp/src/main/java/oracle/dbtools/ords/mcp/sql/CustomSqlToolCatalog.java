package oracle.dbtools.ords.mcp.sql;

/**
 * The catalog of SQL tools defined beyond the built-in ones. Nothing in the program provides one,
 * so the MCP server offers the built-in tools only.
 */
public interface CustomSqlToolCatalog {
}
