/*
 * Runs database object queries and function calls for a project on two routes. The admin panel
 * route is limited to project owners, and on the public services route the end user's security
 * context governs execution. POST builds a query plan from the target object in the path and the
 * JSON body, and PUT builds a function execution plan the same way. The ObjectQueryExecutor then
 * writes the result into the response writer. Both handlers follow the same order: authorize, read
 * a size-limited body, translate, then execute, with public requests running inside the scope
 * returned by the provider's setFor.
 */
package oracle.dbtools.baas.sqlexec.servlets;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.SQLErrorCode;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.eusc.BAASEndUserSecurityContextProvider;
import oracle.dbtools.baas.sqlexec.utils.FunctionExecutionTranslator;
import oracle.dbtools.baas.sqlexec.utils.ObjectQueryExecutor;
import oracle.dbtools.baas.sqlexec.utils.ObjectQueryTranslator;
import oracle.dbtools.baas.sqlexec.utils.QueryPlan;
import oracle.dbtools.baas.sqlexec.utils.QueryRequestException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(value = { 
    @PathTemplate(value="/_/baas-panel/database/:project_id/:apiversion/executions/:object", name = "AdminObjectQuery"),
    @PathTemplate(value="/_/baas-services/database/:project_id/:apiversion/executions/:object", name = "ObjectQuery")})
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class DBObjectExecServlet extends BAASOperationServlet {

    private final ObjectQueryExecutor queryExecutor;
    private final ObjectQueryTranslator queryTranslator;
    private final FunctionExecutionTranslator functionTranslator;
    private final BAASEndUserSecurityContextProvider securityContextProvider;

    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
    // 64 * 1024 = 65536 bytes; larger bodies are rejected with 413 before any translation.
    private static final int MAX_QUERY_BODY_BYTES = 64 * 1024;

    @Inject
    public DBObjectExecServlet(Connection conn, Log log, PathTemplates pathTemplates,
            ObjectQueryExecutor queryExecutor, ObjectQueryTranslator queryTranslator,
            FunctionExecutionTranslator functionTranslator,
            @Optional BAASEndUserSecurityContextProvider securityContextProvider) {
        super(conn, log, pathTemplates);
        this.queryExecutor = queryExecutor;
        this.queryTranslator = queryTranslator;
        this.functionTranslator = functionTranslator;
        this.securityContextProvider = securityContextProvider;
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        // The matched template name decides the whole authorization path: AdminObjectQuery checks
        // the owner role, and any other match must build an end-user security context.
        boolean isAdminInvocation = "AdminObjectQuery".equals(matched.name());

        if (isAdminInvocation) {
            if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
                return;
            }
        } else {
            try {
                // A missing provider yields 500 with the internal message. Any failure when a
                // provider is present yields 401 with a fixed text, so token details are not
                // echoed.
                prepareSecurityContext(req);
            } catch (Exception e) {
                BAAS.Response.onError(resp,
                    securityContextProvider == null ?
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR :
                        HttpServletResponse.SC_UNAUTHORIZED,
                    securityContextProvider == null ?
                        e.getMessage() :
                        "Invalid authorization token");
                return;
            }
        }

        JsonObject request;
        try {
            // Oversized bodies get 413, and parse failures reported as JsonException or
            // IllegalStateException get 400.
            request = BAAS.Request.safeReadBody(req, MAX_QUERY_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
            return;
        } catch (JsonException | IllegalStateException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON body");
            return;
        }
        try {
            // PUT is the function (RPC) path, matching the rpc operation name given to the
            // security context.
            QueryPlan plan = createFunctionPlan(req, request);
            // The content type is set before the executor writes, since writing through the writer
            // can commit the response headers.
            resp.setContentType("application/json");
            if (isAdminInvocation) {
                execute(plan, resp.getWriter());
            } else {
                // The provider is non-null here because prepareSecurityContext throws when it is
                // missing. The returned resource is closed after execution, even when execution
                // throws.
                try (var ignored = securityContextProvider.setFor(conn)) {
                    execute(plan, resp.getWriter());
                }
            }
        } catch (QueryRequestException e) {
            // Request and translation errors carry their own status code, while SQL errors are
            // logged and mapped to a response through SQLErrorCode.
            BAAS.Response.onError(resp, e.statusCode(), e.getMessage());
        } catch (SQLException e) {
            log.warning("Unable to execute BAAS RPC function");
            log.warning(e.getMessage());
            BAAS.Response.onError(resp, SQLErrorCode.from(e));
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        boolean isAdminInvocation = "AdminObjectQuery".equals(matched.name());

        if (isAdminInvocation) {
            if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
                return;
            }
        } else {
            try {
                prepareSecurityContext(req);
            } catch (Exception e) {
                BAAS.Response.onError(resp,
                    securityContextProvider == null ?
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR :
                        HttpServletResponse.SC_UNAUTHORIZED,
                    securityContextProvider == null ?
                        e.getMessage() :
                        "Invalid authorization token");
                return;
            }
        }

        JsonObject request;
        try {
            request = BAAS.Request.safeReadBody(req, MAX_QUERY_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
            return;
        } catch (JsonException | IllegalStateException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON body");
            return;
        }
        try {
            // POST is the object query path, paired with the select operation name in the security
            // context.
            QueryPlan plan = createQueryPlan(req, request);
            resp.setContentType("application/json");
            if (isAdminInvocation) {
                execute(plan, resp.getWriter());
            } else {
                try (var ignored = securityContextProvider.setFor(conn)) {
                    execute(plan, resp.getWriter());
                }
            }
        } catch (QueryRequestException e) {
            BAAS.Response.onError(resp, e.statusCode(), e.getMessage());
        } catch (SQLException e) {
            log.warning("Unable to execute BAAS object query");
            log.warning(e.getMessage());
            BAAS.Response.onError(resp, SQLErrorCode.from(e));
        }
    }

    private QueryPlan createQueryPlan(HttpServletRequest httpRequest, JsonObject request)
            throws SQLException, QueryRequestException {
        return queryTranslator.translate(pathObject(httpRequest), request);
    }

    private QueryPlan createFunctionPlan(HttpServletRequest httpRequest, JsonObject request)
            throws SQLException, QueryRequestException {
        return functionTranslator.translate(pathObject(httpRequest), request);
    }

    // Reads the object parameter from the matched template; both templates declare it, so the same
    // lookup serves admin and public calls.
    private String pathObject(HttpServletRequest request) {
        PathTemplateMatch template = pathTemplates.matchedTemplate(request);
        return template.parameters().get("object");
    }

    @Override
    protected boolean runAnnotatedVerifiers(PathTemplateMatch matched) {
        // API key and app check verifiers apply only to the public ObjectQuery route; admin calls
        // and a null match skip them.
        return matched != null && "ObjectQuery".equals(matched.name());
    }

    private void execute(QueryPlan plan, Writer writer) throws SQLException {
        queryExecutor.execute(plan, writer);
    }

    // Throws when no provider is injected, so callers can tell a configuration failure from bad
    // credentials. POST maps to operation select and PUT to rpc. When there is no valid auth
    // payload, authObject stays null. Projects with auth type e-idcs also pass the request's
    // bearer token to the provider.
    private void prepareSecurityContext(HttpServletRequest req) throws Exception {
        if (securityContextProvider == null) {
            throw new Exception("Failed to initialize request context");
        }
        String operation = "POST".equals(req.getMethod()) ? "select" : "rpc";
        InputStream authStream = BAAS.Request.getAuthIfValid(conn, log, req);
        JsonObject authObject = authStream == null ? null : BAAS.Request.readBody(authStream).getJsonObject("auth");
        JsonObject opObject = Json.createObjectBuilder()
                .add("service", "db")
                .add("operation", operation)
                .build();
        if ("e-idcs".equals(project.getAuthType())) {
            securityContextProvider.prepareAttributes(project,
                    BAAS.Request.getBearerToken(req), authObject, opObject);
        } else {
            securityContextProvider.prepareAttributes(project, authObject, opObject);
        }
    }
}
