/*
 * Reads the driver's metadata for the connection's current schema. For each table or view found,
 * it makes a second metadata query for that object's columns. It answers one JSON object holding
 * the schema name and the objects. The database argument chooses the pool.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.ords.mcp.access.McpBuiltinToolPolicy;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@code schema_information}: the tables and views of the pool user's schema with their columns,
 * from the driver's database metadata.
 */
@Provides
public class SchemaInformationTool extends DatabaseTool {
    @Inject
    SchemaInformationTool(McpPoolCatalog catalog, McpBuiltinToolPolicy policy) {
        super(catalog, policy);
    }

    @Override
    public String name() {
        return "schema_information";
    }

    @Override
    public String description() {
        return "Lists the tables and views of the database schema with their columns and types.";
    }

    @Override
    public JsonObject inputSchema() {
        return McpTool.schema(true);
    }

    @Override
    public boolean readOnly() {
        return true;
    }

    @Override
    String run(Call call, Connection connection) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        // The schema may be null when the driver reports no current schema. getTables then does
        // not narrow by schema at all, because JDBC treats a null schema pattern that way.
        String schema = connection.getSchema();
        JsonArrayBuilder tables = Json.createArrayBuilder();
        try (ResultSet found = meta.getTables(null, schema, "%", new String[] {"TABLE", "VIEW"})) {
            while (found.next()) {
                String table = found.getString("TABLE_NAME");
                JsonArrayBuilder columns = Json.createArrayBuilder();
                // The row's own TABLE_SCHEM is used rather than schema, so columns come from the
                // schema each object was found in, even when schema is null.
                try (ResultSet column = meta.getColumns(null, found.getString("TABLE_SCHEM"), table, "%")) {
                    while (column.next()) {
                        columns.add(Json.createObjectBuilder().add("name", column.getString("COLUMN_NAME"))
                                .add("type", column.getString("TYPE_NAME"))
                                .add("nullable", column.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
                    }
                }
                tables.add(Json.createObjectBuilder().add("name", table).add("type", found.getString("TABLE_TYPE"))
                        .add("columns", columns));
            }
        }
        // A null schema is written as empty text.
        return Json.createObjectBuilder().add("schema", schema == null ? "" : schema).add("objects", tables).build()
                .toString();
    }
}
