/*
 * Turns one HTTP request into one JSON-RPC exchange. service screens the HTTP method and headers,
 * parses the body, and tells requests apart from notifications and responses, then dispatches on
 * the method name. Tool listing and tool calls both consult McpBuiltinToolPolicy with the request,
 * so what a caller sees and may run depends on the principal set by the authentication filter.
 * call finds the tool in McpToolRegistry, logs the call, and turns whatever the tool returns or
 * throws into a result. Parse and validation failures answer HTTP 400, while every dispatched
 * method answers HTTP 200 with a JSON-RPC body.
 */
package oracle.dbtools.ords.mcp.protocol;

import static oracle.dbtools.ords.mcp.McpSettings.*;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.ords.mcp.access.McpBuiltinToolPolicy;
import oracle.dbtools.ords.mcp.sql.CustomSqlTool;
import oracle.dbtools.ords.mcp.sql.CustomSqlToolCatalog;
import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolRegistry;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The MCP Streamable HTTP transport, without sessions or server-sent streams: each POST carries one
 * JSON-RPC message, a request answered with one JSON response, or a notification answered 202.
 * Methods: {@code initialize}, {@code ping}, {@code tools/list} (the tools that the caller may
 * use) and {@code tools/call}. Each tool call is logged with its execution context id, caller,
 * client and model.
 */
public class McpRequestHandler {
    /**
     * These are the standard JSON-RPC 2.0 error codes.
     */
    static final int PARSE_ERROR = -32700;
    static final int INVALID_REQUEST = -32600;
    static final int METHOD_NOT_FOUND = -32601;
    static final int INVALID_PARAMS = -32602;

    private final Log log;
    private final McpToolRegistry tools;
    private final ECIDs ecids;
    private final McpBuiltinToolPolicy toolPolicy;

    /**
     * The custom SQL tools are not offered: nothing in the program provides them.
     */
    public McpRequestHandler(Log log, McpToolRegistry tools, ECIDs ecids, CustomSqlToolCatalog customSqlTools,
            CustomSqlTool customSqlTool, McpBuiltinToolPolicy toolPolicy) {
        this.log = log;
        this.tools = tools;
        this.ecids = ecids;
        this.toolPolicy = toolPolicy;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The checks on method, Accept and protocol version header all run before the body is
        // read, so a refused request is never parsed.
        if (!"POST".equals(request.getMethod())) {
            response.setHeader("Allow", "POST");
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        String accept = request.getHeader("Accept");
        if (accept != null && !accept.contains("application/json") && !accept.contains("*/*")) {
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Accept " + SUPPORTED_ACCEPT_HEADER);
            return;
        }
        String version = request.getHeader(MCP_PROTOCOL_VERSION_HEADER);
        // A request with no version header is accepted; only a header that names an unsupported
        // version is refused.
        if (version != null && !isSupportedProtocolVersion(version)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported " + MCP_PROTOCOL_VERSION_HEADER + " "
                    + version + "; supported: " + SUPPORTED_PROTOCOL_VERSIONS);
            return;
        }
        JsonObject message;
        try (var reader = Json.createReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8))) {
            // Only a single JSON object is read here. Malformed JSON, or anything readObject
            // rejects, is answered with a parse error whose id is null, since no id could be read.
            message = reader.readObject();
        } catch (JsonException | IllegalStateException e) {
            answer(response, HttpServletResponse.SC_BAD_REQUEST, error(JsonValue.NULL, PARSE_ERROR, "Parse error"));
            return;
        }
        JsonValue id = message.get("id");
        // Because && binds tighter than ||, a message is invalid when its jsonrpc is not the
        // expected version or when it has none of method, result and error;
        // {"jsonrpc":"2.0","id":1} fails this test.
        if (!JSON_RPC_VERSION.equals(message.getString("jsonrpc", null)) || !message.containsKey("method")
                && !message.containsKey("result") && !message.containsKey("error")) {
            answer(response, HttpServletResponse.SC_BAD_REQUEST,
                    error(id == null ? JsonValue.NULL : id, INVALID_REQUEST, "Invalid request"));
            return;
        }
        // A message without an id is a notification, and one without a method is a response from
        // the client; both get 202 with no body.
        if (id == null || !message.containsKey("method")) {
            response.setStatus(HttpServletResponse.SC_ACCEPTED); // a notification or a response
            return;
        }
        // params that is absent or not an object, such as an array, is read as empty, so the
        // lookups below never meet null.
        JsonObject params = message.get("params") instanceof JsonObject ? message.getJsonObject("params")
                : JsonValue.EMPTY_JSON_OBJECT;
        JsonObject answer;
        switch (message.getString("method", "")) {
        case "initialize":
            // When negotiateProtocolVersion yields null, the latest version is offered instead.
            String requested = negotiateProtocolVersion(params.getString("protocolVersion", null));
            answer = result(id, Json.createObjectBuilder()
                    .add("protocolVersion", requested == null ? LATEST_PROTOCOL_VERSION : requested)
                    .add("capabilities", Json.createObjectBuilder().add("tools",
                            Json.createObjectBuilder().add("listChanged", false)))
                    .add("serverInfo", Json.createObjectBuilder().add("name", MCP_RESOURCE_NAME).add("version", "1")));
            break;
        case "ping":
            answer = result(id, Json.createObjectBuilder());
            break;
        case "tools/list":
            JsonArrayBuilder list = Json.createArrayBuilder();
            // A tool is listed only if the policy shows it to this request, so two callers may see
            // different lists.
            for (McpTool tool : tools.toolsList()) {
                if (toolPolicy.visible(request, tool.name())) {
                    list.add(Json.createObjectBuilder().add("name", tool.name()).add("description", tool.description())
                            .add("inputSchema", tool.inputSchema())
                            .add("annotations", Json.createObjectBuilder().add(READ_ONLY_HINT_KEY, tool.readOnly())));
                }
            }
            answer = result(id, Json.createObjectBuilder().add("tools", list));
            break;
        case "tools/call":
            answer = call(request, id, params);
            break;
        default:
            // An unknown method is a JSON-RPC error, yet it still goes out as HTTP 200.
            answer = error(id, METHOD_NOT_FOUND, "Method not found: " + message.getString("method", ""));
        }
        answer(response, HttpServletResponse.SC_OK, answer);
    }

    private JsonObject call(HttpServletRequest request, JsonValue id, JsonObject params) {
        // A missing or non-string name reads as null, and the registry maps null to no tool.
        String name = params.getString("name", null);
        JsonObject arguments = params.get("arguments") instanceof JsonObject ? params.getJsonObject("arguments")
                : JsonValue.EMPTY_JSON_OBJECT;
        McpTool tool = tools.tool(name);
        // Unknown, hidden and refused tools all get the same Unknown tool error, so the answer
        // never tells them apart. The database argument is passed on as is, null when absent.
        if (tool == null || !toolPolicy.visible(request, name)
                || !toolPolicy.permitsInvocation(request, name, arguments.getString("database", null))) {
            return error(id, INVALID_PARAMS, "Unknown tool: " + name);
        }
        Principal user = request.getUserPrincipal();
        // model is only logged. A missing or non-string value becomes UNKNOWN_LLM_MODEL, and a
        // longer one is cut to its first MODEL_ARGUMENT_MAXIMUM_LENGTH characters.
        String model = arguments.getString("model", UNKNOWN_LLM_MODEL);
        String client = request.getHeader("User-Agent");
        log.info("MCP tool " + name + " called by " + (user == null ? null : user.getName()) + " with client "
                + (client == null ? UNKNOWN_MCP_CLIENT : client) + " and model "
                + model.substring(0, Math.min(model.length(), MODEL_ARGUMENT_MAXIMUM_LENGTH)) + ", ecid "
                + ecids.ecid(request));
        String text;
        boolean failed = false;
        // Any exception from the tool, including SQLException and the unchecked ones DatabaseTool
        // throws, becomes a normal JSON-RPC result with isError true and the exception's message
        // as text. A null message gives empty text.
        try {
            text = tool.call(new McpTool.Call(request, arguments));
        } catch (Exception e) {
            failed = true;
            text = e.getMessage();
        }
        return result(id, Json.createObjectBuilder()
                .add("content", Json.createArrayBuilder().add(Json.createObjectBuilder().add("type", "text")
                        .add("text", text == null ? "" : text)))
                .add("isError", failed));
    }

    /**
     * The id is echoed exactly as the request gave it, whether string or number; null only comes
     * from the error paths.
     */
    private static JsonObject result(JsonValue id, JsonObjectBuilder result) {
        return Json.createObjectBuilder().add("jsonrpc", JSON_RPC_VERSION).add("id", id).add("result", result).build();
    }

    private static JsonObject error(JsonValue id, int code, String message) {
        return Json.createObjectBuilder().add("jsonrpc", JSON_RPC_VERSION).add("id", id)
                .add("error", Json.createObjectBuilder().add("code", code).add("message", message)).build();
    }

    private static void answer(HttpServletResponse response, int status, JsonObject body) throws IOException {
        // The status is set before the writer is taken, so it applies to the body written after
        // it.
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(body.toString());
    }
}
