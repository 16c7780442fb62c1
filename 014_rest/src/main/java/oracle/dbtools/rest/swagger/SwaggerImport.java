package oracle.dbtools.rest.swagger;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns a Swagger 2.0 or OpenAPI 3 document (JSON) into the SQL script that defines it as a REST
 * module: the module (named by the document's title, at its base path), a template for each path
 * ({@code {id}} becomes {@code :id}) and a handler for each operation, whose PL/SQL source is left
 * for the user to fill in.
 */
public class SwaggerImport {
    private static final Set<String> METHODS = Set.of("GET", "POST", "PUT", "DELETE", "PATCH");

    /**
     * The module's SQL script. A document that is not a JSON object or lacks {@code info.title}
     * raises an unchecked exception.
     */
    public String importSwagger(String document) {
        JsonObject doc;
        try (JsonReader reader = Json.createReader(new StringReader(document))) {
            doc = reader.readObject();
        }
        String module = doc.getJsonObject("info").getString("title");
        StringBuilder sql = new StringBuilder("BEGIN\n");
        call(sql, "DEFINE_MODULE", "p_module_name", module, "p_base_path", basePath(doc), "p_status", "PUBLISHED");
        JsonObject paths = doc.getJsonObject("paths");
        for (Map.Entry<String, JsonValue> path : (paths == null ? JsonValue.EMPTY_JSON_OBJECT : paths).entrySet()) {
            String pattern = path.getKey().replaceFirst("^/", "").replaceAll("\\{([^}/]+)}", ":$1");
            call(sql, "DEFINE_TEMPLATE", "p_module_name", module, "p_pattern", pattern);
            for (String operation : path.getValue().asJsonObject().keySet()) {
                String method = operation.toUpperCase(Locale.ROOT);
                if (METHODS.contains(method)) {
                    call(sql, "DEFINE_HANDLER", "p_module_name", module, "p_pattern", pattern, "p_method", method,
                            "p_source_type", "plsql/block", "p_source", "BEGIN NULL; END;");
                }
            }
        }
        return sql.append("  COMMIT;\nEND;\n/\n").toString();
    }

    /**
     * Swagger's basePath, else the path of OpenAPI's first server URL, with a slash at each end.
     */
    private static String basePath(JsonObject doc) {
        String path = doc.getString("basePath", null);
        if (path == null && doc.containsKey("servers") && !doc.getJsonArray("servers").isEmpty()) {
            path = URI.create(expand(doc.getJsonArray("servers").getJsonObject(0))).getPath();
        }
        path = path == null ? "/" : path;
        path = path.startsWith("/") ? path : "/" + path;
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The server's URL with each {@code {name}} replaced by that variable's default value.
     */
    private static String expand(JsonObject server) {
        String url = server.getString("url");
        JsonObject variables = server.getJsonObject("variables");
        for (Map.Entry<String, JsonValue> v : (variables == null ? JsonValue.EMPTY_JSON_OBJECT : variables).entrySet()) {
            url = url.replace("{" + v.getKey() + "}", v.getValue().asJsonObject().getString("default"));
        }
        return url;
    }

    private static void call(StringBuilder sql, String procedure, String... namesAndValues) {
        sql.append("  ORDS.").append(procedure).append("(");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            sql.append(i == 0 ? "\n" : ",\n").append("      ").append(namesAndValues[i]).append(" => '")
                    .append(namesAndValues[i + 1].replace("'", "''")).append("'");
        }
        sql.append(");\n");
    }
}
