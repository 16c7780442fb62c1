package oracle.dbtools.ords.mcp.sql;

/**
 * Runs a SQL tool of the {@link CustomSqlToolCatalog}. Nothing in the program provides one.
 */
public interface CustomSqlTool {
}
