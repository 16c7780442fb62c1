/*
 * Handles HTTP writes against a named database object: POST inserts rows, or upserts them with
 * upsert=true, and PUT updates rows, or deletes them with delete=true. Both handlers follow the
 * same order. They validate the mode parameter, then authorize by which path template matched,
 * then read the JSON body under a size cap. A translator then turns the object name and body into
 * a WritePlan, and ObjectWriteExecutor runs it and writes JSON to the response. On the public
 * services path the end-user security context is prepared first, and the plan runs inside a scope
 * opened on the inherited connection.
 */
package oracle.dbtools.baas.sqlexec.servlets;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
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
import oracle.dbtools.baas.sqlexec.utils.ObjectDeleteTranslator;
import oracle.dbtools.baas.sqlexec.utils.ObjectInsertTranslator;
import oracle.dbtools.baas.sqlexec.utils.ObjectUpdateTranslator;
import oracle.dbtools.baas.sqlexec.utils.ObjectUpsertTranslator;
import oracle.dbtools.baas.sqlexec.utils.ObjectWriteExecutor;
import oracle.dbtools.baas.sqlexec.utils.QueryRequestException;
import oracle.dbtools.baas.sqlexec.utils.WritePlan;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The two templates share the :object parameter; only the template name tells the panel path
 * (AdminObjectDML) from the public services path (ObjectDML).
 */
@Dispatches({
        @PathTemplate(name = "AdminObjectDML", value ="/_/baas-panel/database/:project_id/:apiversion/objects/:object"),
        @PathTemplate(name = "ObjectDML", value ="/_/baas-services/database/:project_id/:apiversion/objects/:object")
})
@Provides(HttpServletBase.class)
@EnabledBy(value = "feature.fusabase")
@Verifiers({
        // These verifiers run only when runAnnotatedVerifiers returns true, which limits them to
        // the ObjectDML template.
        BAASApiKeyVerifier.class,
        BAASAppCheckVerifier.class
})
public class DBObjectOperationServlet extends BAASOperationServlet {
    // Query parameter names read by upsertMode and deleteMode; prepareSecurityContext reads them
    // again to name the operation.
    public static final String UPSERT_PARAMETER = "upsert";
    public static final String DELETE_PARAMETER = "delete";
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    // Each translator maps an object name plus JSON body to a WritePlan; the handlers pick one per
    // request from the method and the mode flag.
    private final ObjectInsertTranslator insertTranslator;
    private final ObjectUpsertTranslator upsertTranslator;
    private final ObjectUpdateTranslator updateTranslator;
    private final ObjectDeleteTranslator deleteTranslator;
    private final ObjectWriteExecutor writeExecutor;
    // May be null because of @Optional; then every public-path request stops in
    // prepareSecurityContext with a 500, so setFor is reached only when a provider exists.
    private final BAASEndUserSecurityContextProvider securityContextProvider;

    // 16 * 1024 * 1024 = 16,777,216 bytes; a larger body gets a 413 from the BodyTooLargeException
    // branch.
    private static final int MAX_REQUEST_SIZE = 16 * 1024 * 1024; // 16 MiB

    @Inject
    public DBObjectOperationServlet(Connection conn, Log log, PathTemplates pathTemplates,
                                    ObjectInsertTranslator insertTranslator,
                                    ObjectUpsertTranslator upsertTranslator,
                                    ObjectUpdateTranslator updateTranslator,
                                    ObjectDeleteTranslator deleteTranslator,
                                    ObjectWriteExecutor writeExecutor,
                                    @Optional BAASEndUserSecurityContextProvider securityContextProvider) {
        super(conn, log, pathTemplates);
        this.insertTranslator = insertTranslator;
        this.upsertTranslator = upsertTranslator;
        this.updateTranslator = updateTranslator;
        this.deleteTranslator = deleteTranslator;
        this.writeExecutor = writeExecutor;
        this.securityContextProvider = securityContextProvider;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Null means the parameter was sent blank or with a value other than true/false; this is
        // rejected before any authorization or body reading.
        Boolean upsertMode = upsertMode(request);
        if (upsertMode == null) {
            BAAS.Response.onError(response, 400, "Invalid upsert parameter");
            return;
        }
        PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        // Admin-ness comes only from which template matched, not from any request header or
        // parameter.
        boolean isAdminInvocation = "AdminObjectDML".equals(matched.name());
        if (isAdminInvocation) {
            // The panel path needs OWNER permission on the inherited project; the public path is
            // instead authorized through the end-user context below.
            if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
                BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
                return;
            }
        } else {
            try {
                prepareSecurityContext(request);
            } catch (Exception e) {
                // With no provider the 500 carries the exception message; with a provider any
                // failure becomes a generic 401 so the cause is not echoed to the caller.
                BAAS.Response.onError(response, securityContextProvider == null ? 500 : 401, securityContextProvider == null ? e.getMessage() : "Invalid authorization token");
                return;
            }
        }

        // The body is read only after authorization succeeds, so rejected requests never have
        // their body parsed.
        JsonObject body;
        try {
            body = BAAS.Request.safeReadBody(request, MAX_REQUEST_SIZE);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(response, 413, e.getMessage());
            return;
        } catch (JsonException | IllegalStateException e) {
            BAAS.Response.onError(response, 400, "Invalid JSON body");
            return;
        }
        try {
            String objectName = pathObject(request);
            // Unboxing upsertMode is fine here because the null case already returned with a 400.
            WritePlan plan = upsertMode ? upsertTranslator.translate(objectName, body)
                    : insertTranslator.translate(objectName, body);
            // Set before the executor starts writing, since the content type must precede output
            // on the writer.
            response.setContentType("application/json");
            if (isAdminInvocation) {
                writeExecutor.execute(plan, response.getWriter());
            } else {
                // The try-with-resources closes the end-user scope on the shared connection after
                // execution, including when execute throws.
                try (BAASEndUserSecurityContextProvider.EndUserScope ignored = securityContextProvider.setFor(conn)) {
                    writeExecutor.execute(plan, response.getWriter());
                }
            }
        } catch (QueryRequestException e) {
            // A translation or execution problem carries its own status code and message, for
            // example the onConflict errors raised by ConflictSpec.
            BAAS.Response.onError(response, e.statusCode(), e.getMessage());
        } catch (SQLException e) {
            log.warning("Unable to execute BAAS object write");
            log.warning(e.getMessage());
            // SQL failures are logged as warnings and the client gets the status that SQLErrorCode
            // derives from the SQLException.
            BAAS.Response.onError(response, SQLErrorCode.from(e));
        }
    }

    // Mirrors doPost step for step; only the mode parameter, the translator choice and the log
    // text differ.
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Boolean deleteMode = deleteMode(request);
        if (deleteMode == null) {
            BAAS.Response.onError(response, 400, "Invalid delete parameter");
            return;
        }
        PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        boolean isAdminInvocation = "AdminObjectDML".equals(matched.name());
        if (isAdminInvocation) {
            if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
                BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
                return;
            }
        } else {
            try {
                prepareSecurityContext(request);
            } catch (Exception e) {
                BAAS.Response.onError(response, securityContextProvider == null ? 500 : 401, securityContextProvider == null ? e.getMessage() : "Invalid authorization token");
                return;
            }
        }

        JsonObject body;
        try {
            body = BAAS.Request.safeReadBody(request, MAX_REQUEST_SIZE);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(response, 413, e.getMessage());
            return;
        } catch (JsonException | IllegalStateException e) {
            BAAS.Response.onError(response, 400, "Invalid JSON body");
            return;
        }
        try {
            String objectName = pathObject(request);
            // delete=true picks the delete translator; an absent parameter or false picks update.
            WritePlan plan = deleteMode ? deleteTranslator.translate(objectName, body)
                    : updateTranslator.translate(objectName, body);
            response.setContentType("application/json");
            if (isAdminInvocation) {
                writeExecutor.execute(plan, response.getWriter());
            } else {
                try (BAASEndUserSecurityContextProvider.EndUserScope ignored = securityContextProvider.setFor(conn)) {
                    writeExecutor.execute(plan, response.getWriter());
                }
            }
        } catch (QueryRequestException e) {
            BAAS.Response.onError(response, e.statusCode(), e.getMessage());
        } catch (SQLException e) {
            // The warning text names the attempted operation, so delete and update failures can be
            // told apart in logs.
            log.warning(deleteMode ? "Unable to execute BAAS object delete" : "Unable to execute BAAS object update");
            log.warning(e.getMessage());
            BAAS.Response.onError(response, SQLErrorCode.from(e));
        }
    }

    // Matches the request against the templates again and returns the :object path segment; both
    // templates define it.
    private String pathObject(HttpServletRequest request) {
        PathTemplateMatch template = pathTemplates.matchedTemplate(request);
        return template.parameters().get("object");
    }

    // Returns false for a null match, so verifiers are skipped when no template matched.
    @Override
    protected boolean runAnnotatedVerifiers(PathTemplateMatch matched) {
        // annotated verifiers run only for the public endpoint
        return matched != null && "ObjectDML".equals(matched.name());
    }

    // Throws when no provider is configured, which callers turn into a 500; otherwise registers
    // attributes describing the caller and the operation. The attributes are used later by setFor.
    private void prepareSecurityContext(HttpServletRequest req) throws Exception {
        if (securityContextProvider == null) {
            throw new Exception("Failed to initialize request context");
        }
        // Rebuilds the operation name from the method and flags: POST with upsert=true gives
        // "upsert", and PUT with delete=true gives "delete". Callers have already rejected null
        // flags, so unboxing sees only TRUE or FALSE.
        String operation = "POST".equals(req.getMethod()) ?
                (upsertMode(req) ? "upsert" : "insert") :
                (deleteMode(req) ? "delete" : "update");
        InputStream authStream = BAAS.Request.getAuthIfValid(conn, log, req);
        // A null auth stream leaves authObject null; otherwise the stream's JSON is parsed and
        // only its "auth" member is kept.
        JsonObject authObject = authStream == null ?
                null :
                BAAS.Request.readBody(authStream).getJsonObject("auth");
        // The operation descriptor passed to the provider, e.g.
        // {"service":"db","operation":"update"} for a plain PUT.
        JsonObject opObject = Json.createObjectBuilder()
                .add("service", "db")
                .add("operation", operation)
                .build();
        // Projects with auth type "e-idcs" also pass the request's bearer token; every other auth
        // type uses the three-argument overload.
        if ("e-idcs".equals(project.getAuthType())) {
            securityContextProvider.prepareAttributes(project, BAAS.Request.getBearerToken(req), authObject, opObject);
        } else {
            securityContextProvider.prepareAttributes(project, authObject, opObject);
        }
    }

    private static Boolean upsertMode(HttpServletRequest request) {
        String parameter = request.getParameter(UPSERT_PARAMETER);
        return booleanParameter(parameter);
    }

    private static Boolean deleteMode(HttpServletRequest request) {
        String parameter = request.getParameter(DELETE_PARAMETER);
        return booleanParameter(parameter);
    }

    // Three-way parse: an absent parameter gives FALSE, and blank text such as "  " gives null. "
    // TRUE " gives TRUE because the value is stripped and compared case-insensitively. Anything
    // else, such as "yes" or "1", gives null, which the handlers answer with a 400.
    private static Boolean booleanParameter(String parameter) {
        if (parameter == null)
            return Boolean.FALSE;
        if (parameter.isBlank())
            return null;
        if ("true".equalsIgnoreCase(parameter.strip()))
            return Boolean.TRUE;
        if ("false".equalsIgnoreCase(parameter.strip()))
            return Boolean.FALSE;
        return null;
    }
}
