/*
 * Handles console playground POST requests that test a CEL security rule against a sample request,
 * answering success, or 403 when no rule grants access. doPost checks the caller's project role
 * and reads a size-capped JSON body. It then validates the operation and path, compiles the rule
 * text into per-path serialized ASTs, and keeps the AST that matches the operation. evaluateRules
 * builds a CEL context from the body plus a resource document, which is fetched from the database
 * through PL/SQL when the body does not supply one. It stops at the first rule that evaluates
 * true. Database and storage routes share this flow but differ in path shape and context building.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.cel.CelMain;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * The matched template name is read back in doPost: "storage" selects slash-separated string
 * paths, anything else JSON-array paths.
 */
@Dispatches({
        @PathTemplate(name = "database", value = "/_/baas-panel/database/:project_id/playground", methods = "POST"),
        @PathTemplate(name = "storage", value = "/_/baas-panel/storage/:project_id/playground", methods = "POST")})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASConsolePlaygroundServlet extends BAASOperationServlet {

    // Upper bound in bytes passed to safeReadBody; a larger body is answered with 413 and the
    // exception's message.
    private static final int MAX_PLAYGROUND_BODY_BYTES = 65536;
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    // One applicable rule: the payload string from the parser result and the serialized AST chosen
    // for the requested operation.
    private record CelRule(String payload, byte[] serializedAst) {}

    @Inject
    BAASConsolePlaygroundServlet(Log log, Connection conn, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Viewer is the minimum role, and the check runs before the body is read, so callers
        // without it never reach parsing.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        final JsonObject requestBody;
        try {
            requestBody = BAAS.Request.safeReadBody(req, MAX_PLAYGROUND_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
            return;
        } catch (RuntimeException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        try {
            PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
            boolean objectStorage = "storage".equals(matched.name());
            String operation = normalizedOperation(requestBody);
            JsonArray actualPath = actualPath(requestBody, objectStorage);
            String ruleExpression = requestBody.getString("rule", "").trim();
            if (ruleExpression.isEmpty()) {
                throw new IllegalArgumentException("Missing rule");
            }

            // Validation failures throw IllegalArgumentException, and a wrongly typed member (for
            // example a non-array database "path") throws ClassCastException; both end in the 400
            // below.
            List<CelRule> rules = compileRules(ruleExpression, operation);
            // False covers both a rule that denied and rule text that yields no AST for this
            // operation.
            boolean allowed = evaluateRules(project.getProjectId(), requestBody, actualPath, objectStorage, operation, rules);
            if (allowed) {
                BAAS.Response.onSuccess(resp, Json.createObjectBuilder().add("success", 1).build());
            } else {
                BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "Access Denied by Security Rules");
            }

        } catch (IllegalArgumentException | ClassCastException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
        }
    }

    private static String normalizedOperation(JsonObject requestBody) {
        // Case and surrounding spaces are ignored, so " GET " becomes "get" before the
        // allowed-list check.
        String operation = requestBody.getString("operation", "").trim().toLowerCase();
        if (operation.isEmpty()) {
            throw new IllegalArgumentException("Missing operation");
        }
        if (!List.of("get", "list", "create", "update", "delete").contains(operation)) {
            throw new IllegalArgumentException("Unsupported operation");
        }
        return operation;
    }

    // Database paths arrive as a non-empty JSON array used as-is. Storage paths arrive as a string
    // split on "/" with empty segments dropped, so "/imgs//a.txt/" becomes ["imgs","a.txt"]. A
    // string of only slashes such as "//" yields no segments and is rejected.
    private static JsonArray actualPath(JsonObject requestBody, boolean objectStorage) {
        if (!objectStorage) {
            JsonArray path = requestBody.getJsonArray("path");
            if (path == null || path.isEmpty()) {
                throw new IllegalArgumentException("Missing path");
            }
            return path;
        }

        String path = requestBody.getString("path", "");
        if (path.isBlank()) {
            throw new IllegalArgumentException("Missing path");
        }
        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                builder.add(segment);
            }
        }
        JsonArray result = builder.build();
        if (result.isEmpty()) {
            throw new IllegalArgumentException("Missing path");
        }
        return result;
    }

    // The parser and the raw condition extraction each report status 200 on success, and any other
    // status rejects the rule. The extraction maps each path to a rule map, and only rules
    // yielding a non-empty AST for the operation are kept, in that map's iteration order.
    private static List<CelRule> compileRules(String ruleExpression, String operation) throws IOException {
        CelMain cel = new CelMain();
        Map<String, Object> result = cel.runParser(ruleExpression);
        if (!Integer.valueOf(200).equals(result.get("status"))) {
            throw new IllegalArgumentException("Invalid CEL rule");
        }

        // The parse tree from the first step is the input here, so the two calls must run in this
        // order.
        result = cel.runRawConditionExtraction((ParseTree) result.get("tree"));
        if (!Integer.valueOf(200).equals(result.get("status"))) {
            throw new IllegalArgumentException("Invalid CEL rule");
        }

        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> rules = (Map<String, Map<String, Object>>) result.get("path2SerializedRule");
        List<CelRule> selectedRules = new ArrayList<>();
        for (Map<String, Object> rule : rules.values()) {
            byte[] serializedAst = operationAst(rule, operation);
            if (serializedAst != null && serializedAst.length > 0) {
                selectedRules.add(new CelRule((String) rule.get("payload"), serializedAst));
            }
        }
        return selectedRules;
    }

    // An operation-specific key such as "updateAst" wins. Otherwise get and list fall back to
    // "readAst", and create, update and delete to "writeAst". The result is null when neither key
    // is present.
    private static byte[] operationAst(Map<String, Object> rule, String operation) {
        byte[] serializedAst = (byte[]) rule.get(operation + "Ast");
        if (serializedAst != null) {
            return serializedAst;
        }
        if ("get".equals(operation) || "list".equals(operation)) {
            return (byte[]) rule.get("readAst");
        }
        return (byte[]) rule.get("writeAst");
    }

    private boolean evaluateRules(String projectId,
                                  JsonObject requestBody,
                                  JsonArray path,
                                  boolean objectStorage,
                                  String operation,
                                  List<CelRule> rules) {
        // No applicable rule means access is denied without building any context.
        if (rules.isEmpty()) {
            return false;
        }

        JsonObject auth = objectValue(requestBody, "auth");
        // One timestamp is shared by every rule evaluated for this request.
        String time = Instant.now().toString();
        // Both database and storage context pieces are computed before the loop regardless of
        // route; only those matching objectStorage are used below.
        JsonObject databaseRequestBody = databaseRequestBody(requestBody, operation);
        JsonObject databaseResourceBody = databaseResourceBody(projectId, requestBody, path, operation);
        JsonObject objectRequestBody = objectValue(requestBody, "data");
        // The storage metadata lookup runs only on the storage route; the database route passes
        // null here but never reads it.
        JsonObject objectResourceBody = objectStorage ? fetchStorageResource(projectId, requestBody) : null;

        for (CelRule rule : rules) {
            try {
                // A new authorizer is built for each rule from its payload and AST; a rule whose
                // construction or evaluation throws is skipped by the catch below.
                BAASServiceDocumentCelAuthorizer authorizer = BAASServiceDocumentCelAuthorizer.fromSerializedAst(
                        conn,
                        "console-playground",
                        rule.payload(),
                        rule.serializedAst()
                );
                // Storage rules see the raw request data and the fetched file metadata; database
                // rules see the operation-adjusted body and the resource document.
                Map<String, Object> context = objectStorage
                        ? BAASServiceDocumentCelAuthorizer.buildContextWithRawRequestAndResource(
                        auth,
                        objectRequestBody,
                        objectResourceBody,
                        rule.payload(),
                        path,
                        operation,
                        time
                )
                        : BAASServiceDocumentCelAuthorizer.buildContext(
                        auth,
                        databaseRequestBody,
                        databaseResourceBody,
                        rule.payload(),
                        path,
                        operation,
                        time
                );
                // The first rule that evaluates true grants access, so the rules combine as a
                // logical OR.
                if (BAASServiceDocumentCelAuthorizer.evaluateProgram(authorizer.program(projectId), context)) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // A rule that fails to evaluate is skipped and the next one is tried.
            }
        }
        return false;
    }

    private static JsonObject databaseRequestBody(JsonObject requestBody, String operation) {
        // For reads the body's "data" is replaced with JSON null, so read rules see null whatever
        // the caller sent. Create, update and delete get the body unchanged.
        if ("get".equals(operation) || "list".equals(operation)) {
            return Json.createObjectBuilder(requestBody)
                    .add("data", JsonValue.NULL)
                    .build();
        }
        return requestBody;
    }

    private JsonObject databaseResourceBody(String projectId,
                                            JsonObject requestBody,
                                            JsonArray path,
                                            String operation) {
        // A "resource" key in the body always overrides the lookup; if its value is not an object,
        // an empty object is used instead.
        JsonObject explicitResource = objectValue(requestBody, "resource");
        if (requestBody.containsKey("resource")) {
            return explicitResource;
        }
        // Only operations on an existing document look it up, while create and list get a resource
        // whose data is null.
        if ("get".equals(operation) || "update".equals(operation) || "delete".equals(operation)) {
            return fetchDatabaseResource(projectId, path);
        }
        return Json.createObjectBuilder()
                .add("data", JsonValue.NULL)
                .build();
    }

    private JsonObject fetchDatabaseResource(String projectId, JsonArray path) {
        // Binds: 1 is the path array as JSON text, 2 the project id, 3 the response document as a
        // CLOB, and 4 the status, which is registered but not read.
        String plsqlBlock = " declare"
                +    "    l_path json_array_t := json_array_t(?);"
                +    "    l_status number;"
                +    "    l_response json_object_t;"
                +    "    l_response_t clob := null;"
                + "  begin"
                +    "    baassys.dbms_baas.obaas_cel_getdoc(?, l_path, l_status, l_response);"
                +    "    if (l_response is not null) then l_response_t := l_response.to_clob; end if;"
                +    "    ? := l_response_t;"
                +    "    ? := l_status;"
                + "  end; ";

        try (CallableStatement statement = conn.prepareCall(plsqlBlock)) {
            statement.setString(1, path.toString());
            statement.setString(2, projectId);
            statement.registerOutParameter(3, Types.CLOB);
            statement.registerOutParameter(4, Types.INTEGER);
            statement.execute();
            Clob responseClob = statement.getClob(3);
            JsonObject responseBody = responseClob == null
                    ? null
                    : Json.createReader(responseClob.getCharacterStream()).readObject();
            // A null response gives data null, and a response with its own "data" key is reduced
            // to that value. Any other response is wrapped whole, so {"name":"a"} becomes
            // {"data":{"name":"a"}}.
            JsonObject resourceBody = responseBody == null
                    ? Json.createObjectBuilder().add("data", JsonValue.NULL).build()
                    : responseBody.containsKey("data")
                    ? Json.createObjectBuilder().add("data", responseBody.get("data")).build()
                    : Json.createObjectBuilder().add("data", responseBody).build();
            return resourceBody;
        } catch (SQLException e) {
            // A failed lookup is treated as a missing resource
            return Json.createObjectBuilder()
                    .add("data", JsonValue.NULL)
                    .build();
        }
    }

    private JsonObject fetchStorageResource(String projectId, JsonObject requestBody) {
        JsonObject data = objectValue(requestBody, "data");
        // The raw path string, plus the bucket name when data.bucket is a string, forms the lookup
        // key, for example {"path":"a/b.txt","bucket":"imgs"}.
        JsonObjectBuilder customBuilder = Json.createObjectBuilder().add("path", requestBody.getString("path"));
        if (data.containsKey("bucket")
                && JsonValue.ValueType.STRING.equals(data.get("bucket").getValueType())) {
            customBuilder.add("bucket", data.getString("bucket"));
        }

        String plsqlBlock = " declare"
                +    "    l_response json_object_t;"
                +    "    l_status number;"
                +    "    l_response_t clob := null;"
                + "  begin"
                +    "    baassys.dbms_baas.obaas_cel_getfilemetadata(?, ?, l_response, l_status);"
                +    "    if (l_response is not null) then l_response_t := l_response.to_clob; end if;"
                +    "    ? := l_response_t;"
                +    "    ? := l_status;"
                + "  end; ";

        // Binds the project id and the key JSON; the status output is registered but unused, and a
        // null CLOB yields an empty object.
        try (CallableStatement statement = conn.prepareCall(plsqlBlock)) {
            statement.setString(1, projectId);
            statement.setString(2, customBuilder.build().toString());
            statement.registerOutParameter(3, Types.CLOB);
            statement.registerOutParameter(4, Types.INTEGER);
            statement.execute();
            Clob responseClob = statement.getClob(3);
            return responseClob == null
                    ? Json.createObjectBuilder().build()
                    : Json.createReader(responseClob.getCharacterStream()).readObject();
        } catch (SQLException e) {
            // A failed lookup is treated as a missing resource
            return Json.createObjectBuilder().build();
        }
    }

    // Returns the named member only when it is a JSON object; a missing, null or differently typed
    // value yields a new empty object, so callers never receive null.
    private static JsonObject objectValue(JsonObject requestBody, String name) {
        JsonValue value = requestBody.get(name);
        return value != null && JsonValue.ValueType.OBJECT.equals(value.getValueType())
                ? value.asJsonObject()
                : Json.createObjectBuilder().build();
    }
}
