/*
 * Defines what McpRequestHandler needs from each tool: it lists name, description, inputSchema and
 * readOnly, and passes the request and its arguments to call. The static helpers build argument
 * schemas and turn result sets into JSON text for tools to return.
 */
package oracle.dbtools.ords.mcp.tools;

import static oracle.dbtools.ords.mcp.McpSettings.*;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.writer.JSONItemWriterPlugin;

/**
 * A tool that the MCP server offers: its name, description and JSON Schema of its arguments, and
 * what it does when called. Tools that take a {@code database} argument are called with a
 * connection of that pool, the others with none.
 */
public interface McpTool {
    String name();

    String description();

    JsonObject inputSchema();

    /**
     * Sent to clients as the read-only hint annotation in tools/list.
     */
    boolean readOnly();

    /** whether the tool is switched on in the settings */
    default boolean available() {
        // McpToolRegistry.of leaves out tools that answer false, so they are neither listed nor
        // callable.
        return true;
    }

    /**
     * The tool's answer as text.
     *
     * @throws SQLException when the database refuses its work; the message answers the call
     */
    String call(Call call) throws SQLException;

    record Call(HttpServletRequest request, JsonObject arguments) {
        /**
         * Returns null when the argument is absent or is not a JSON string.
         */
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
        // database and model are declared but never required; only the names from the pairs go
        // into required. For schema(true, "report", "Report id"), the properties are database,
        // model and report, and required is [report].
        JsonObjectBuilder properties = Json.createObjectBuilder();
        if (database) {
            properties.add("database", string("The database pool to use; the default pool when not given."));
        }
        properties.add("model", string("The name of the language model that makes the call, at most "
                        + MODEL_ARGUMENT_MAXIMUM_LENGTH + " characters."));
        JsonArrayBuilder names = Json.createArrayBuilder();
        // required must hold an even count; with an odd count, reading required[i + 1] for the
        // last name throws ArrayIndexOutOfBoundsException.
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
     * The rows of a result, as a JSON array of objects by column label, each value written by the
     * REST item writers as a data value of its column's type.
     */
    static String rows(ResultSet rows, SecureConfiguration conf) throws SQLException {
        // The ResultSet is read to its end but not closed here; the caller owns it and must close
        // it.
        ResultSetMetaData meta = rows.getMetaData();
        StringWriter text = new StringWriter();
        JSONItemWriterPlugin.Context context = new JSONItemWriterPlugin.Context(new JSONFormatter(text), conf);
        JSONWriter json = context.getJSONWriter();
        json.startArray();
        while (rows.next()) {
            json.startObject();
            // JDBC columns count from 1. Labels rather than names are used, so a column alias
            // becomes the property name.
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                json.propertyName(meta.getColumnLabel(i));
                // Each value is converted by its column type through JDBCDataTypeFactory and
                // written by the item writer. It goes into the same JSONFormatter that json writes
                // to, so property names and values interleave in one text.
                context.getItemWriter().writeValue(JDBCDataTypeFactory.getInstance().dataValue(rows, i));
            }
            json.endObject();
        }
        json.endArray();
        return text.toString();
    }
}
