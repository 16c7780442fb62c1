package oracle.dbtools.ords.mcp.tools;

import static oracle.dbtools.ords.mcp.McpSettings.*;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * A tool that the MCP server offers: its name, description and JSON Schema of its arguments, and
 * what it does when called. Tools that take a {@code database} argument are called with a
 * connection of that pool, the others with none.
 */
public interface McpTool {
    String name();

    String description();

    JsonObject inputSchema();

    boolean readOnly();

    /** whether the tool is switched on in the settings */
    default boolean available() {
        return true;
    }

    /**
     * The tool's answer as text.
     *
     * @throws SQLException when the database refuses its work; the message answers the call
     */
    String call(Call call) throws SQLException;

    record Call(HttpServletRequest request, JsonObject arguments) {
        public String argument(String name) {
            return arguments.getString(name, null);
        }
    }

    /**
     * A draft-07 object schema: the {@code database} argument when the tool takes one, the
     * {@code model} argument that every tool takes, then the given string arguments (a name, then
     * its description, and so on), all of them required.
     */
    static JsonObject schema(boolean database, String... required) {
        JsonObjectBuilder properties = Json.createObjectBuilder();
        if (database) {
            properties.add("database", string("The database pool to use; the default pool when not given."));
        }
        properties.add("model", string("The name of the language model that makes the call, at most "
                        + MODEL_ARGUMENT_MAXIMUM_LENGTH + " characters."));
        JsonArrayBuilder names = Json.createArrayBuilder();
        for (int i = 0; i < required.length; i += 2) {
            properties.add(required[i], string(required[i + 1]));
            names.add(required[i]);
        }
        return Json.createObjectBuilder().add(JSON_SCHEMA_KEY, JSON_SCHEMA_DRAFT_07_URI)
                .add(JSON_SCHEMA_TYPE_KEY, JSON_SCHEMA_OBJECT_TYPE).add(JSON_SCHEMA_PROPERTIES_KEY, properties)
                .add(JSON_SCHEMA_REQUIRED_KEY, names).build();
    }

    private static JsonObject string(String description) {
        return Json.createObjectBuilder().add(JSON_SCHEMA_TYPE_KEY, JSON_SCHEMA_STRING_TYPE)
                .add(JSON_SCHEMA_DESCRIPTION_KEY, description).build();
    }

    /**
     * The rows of a result, as a JSON array of objects by column label.
     */
    static String rows(ResultSet rows) throws SQLException {
        ResultSetMetaData meta = rows.getMetaData();
        JsonArrayBuilder array = Json.createArrayBuilder();
        while (rows.next()) {
            JsonObjectBuilder row = Json.createObjectBuilder();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rows.getObject(i);
                if (value == null) {
                    row.addNull(meta.getColumnLabel(i));
                } else if (value instanceof Number) {
                    row.add(meta.getColumnLabel(i), Json.createValue(new java.math.BigDecimal(value.toString())));
                } else {
                    row.add(meta.getColumnLabel(i), value.toString());
                }
            }
            array.add(row);
        }
        return array.build().toString();
    }
}
