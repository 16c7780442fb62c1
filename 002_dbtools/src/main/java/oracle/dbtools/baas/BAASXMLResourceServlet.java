/*
 * Serves four route templates under /_/baas-services/ for the database, on-prem identity,
 * DBFS_PARequests and DBFS services, and only while feature.fusabase is enabled. For each request,
 * service resolves the project from the project_id path parameter and demands access and owner
 * rights. It then runs the checks the matched route needs: API key, app check and, for useradd
 * paths, a rate limit. BAASDelegatedRequestBuilder rebuilds the request, which then goes to one
 * resource-module delegate loaded from bundled XML files, with the base servlet as fallback.
 * runQuery calls go through a separate builder path that caps the body size.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.JsonException;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

@Provides
@Dispatches({
        @PathTemplate(name = "DBService", value = "/_/baas-services/database/:project_id/:resourcePath*",
                methods = {"GET", "POST", "PUT", "DELETE"}),
        @PathTemplate(name = "OnPremAuthService", value = "/_/baas-services/idm/onprem/:project_id/:resourcePath*",
                methods = {"GET", "POST", "PUT", "DELETE"}, dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas"),
        @PathTemplate(name = "DBFS_PARequests", value = "/_/baas-services/dbfs/par/:project_id/:resourcePath*",
                methods = {"GET", "POST", "PUT", "DELETE"}),
        @PathTemplate(name = "DBFSService", value = "/_/baas-services/dbfs/:project_id/:resourcePath*",
                methods = {"GET", "POST", "PUT", "DELETE"})
})
@EnabledBy(BAASSettings.BAAS_FEATURE)
public class BAASXMLResourceServlet extends HttpServletBase {

    // Loaded once in the constructor into a single delegate that serves every route.
    private static final String[] DELEGATE_XMLS = {
            "META-INF/modules/baas/sdk-services/baas_auth_onprem.xml",
            "META-INF/modules/baas/sdk-services/baas_dbfs_par.xml",
            "META-INF/modules/baas/sdk-services/baas_dbfs_service.xml",
            "META-INF/modules/baas/sdk-services/baas_db_service.xml"
    };

    private static final String INVALID_JSON_BODY = "Invalid JSON body";
    // 64 × 1024 = 65,536 bytes. A runQuery body over this cap is answered with 413.
    private static final int MAX_RUN_QUERY_BODY_BYTES = 64 * 1024;

    private final Connection conn;
    private final Log log;
    private final PathTemplates pathTemplates;
    private final ResourceModuleDelegate delegate;
    private final BAASDelegatedRequestBuilder delegatedRequestBuilder;
    private final CryptoAgent crypto;

    @Inject
    BAASXMLResourceServlet(Connection conn, Log log, PathTemplates pathTemplates,
            ResourceModuleDelegates resourceModules, HttpRequests requests,
            CryptoAgent crypto) {
        this.conn = conn;
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.delegatedRequestBuilder = new BAASDelegatedRequestBuilder(conn, log, requests);
        this.crypto = crypto;
        // An IOException from loading the modules becomes InternalServerException, so the servlet
        // cannot be constructed without its delegate.
        try {
            this.delegate = resourceModules.using(DELEGATE_XMLS);
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {

        // Only the request type is checked; the response cast below assumes the response is HTTP
        // as well.
        if (!(req instanceof HttpServletRequest)) {
            throw new ServletException("non-HTTP request or response");
        }
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        PathTemplateMatch template = pathTemplates.matchedTemplate(request);
        log.finer("Template matched: " + template.name());
        log.finer("Request URI: " + request.getRequestURI());
        String projectId = template.parameters().get("project_id");
        BAAS.Project project = new BAAS.Project(conn, log, projectId);
        // A missing project and missing owner permission both answer 404 with the same text, so a
        // caller without owner rights gets the same reply as for an unknown project id.
        if (!project.checkAccess()) {
            BAAS.Response.onError(response, 404, "ProjectId: %s not found".formatted(projectId));
            return;
        }
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
            BAAS.Response.onError(response, 404, "ProjectId: %s not found".formatted(projectId));
            return;
        }
        // Stored before any verifier or the delegate receives the request.
        request.setAttribute(BAAS.Project.REQUEST_ATTRIBUTE, project);
        boolean useraddRequest = false;
        boolean readRequest = false;
        boolean requiresApiKey = false;
        boolean requiresAppCheck = false;
        String requestedApiVersion = null;
        var requestName = template.name();
        String resourcePath = template.parameters().get("resourcePath");
        // The database route falls through to share the API-key, app-check and useradd handling.
        // runQuery and useradd are substring tests, so either word anywhere in the resource path
        // counts. DBFS_PARequests and any other name skip all three checks.
        switch (requestName) {
            case "DBService":
                readRequest = resourcePath.contains("runQuery");
                requestedApiVersion = requestedApiVersion(resourcePath);
                // falls through: database requests need the same verification as the other services
            case "DBFSService":
            case "OnPremAuthService":
                requiresApiKey = true;
                requiresAppCheck = true;
                useraddRequest = resourcePath.contains("useradd");
                break;
            case "DBFS_PARequests":
            default:
                break;
        }
        // Set only when the path starts with a v1 or v2 segment, under the attribute name defined
        // by BAASApiKeyVerifier.
        if (requestedApiVersion != null) {
            request.setAttribute(BAASApiKeyVerifier.REQUESTED_API_VERSION_ATTRIBUTE,
                    requestedApiVersion);
        }
        // The checks run in order: API key, then app check, then rate limit. The first failure
        // writes the verifier's status code and client message and stops, so the rate limit
        // verifier is reached only by requests that passed the other two.
        if (requiresApiKey) {
            try {
                new BAASApiKeyVerifier(conn, log).verify(request);
            } catch (BAASVerifier.Exception e) {
                BAAS.Response.onError(response, e.statusCode, e.clientMessage());
                return;
            }
        }
        if (requiresAppCheck) {
            try {
                new BAASAppCheckVerifier(conn, log, crypto).verify(request);
            } catch (BAASVerifier.Exception e) {
                BAAS.Response.onError(response, e.statusCode, e.clientMessage());
                return;
            }
        }
        if (useraddRequest) {
            try {
                new BAASRateLimitVerifier(conn, log).verify(request);
            } catch (BAASVerifier.Exception e) {
                BAAS.Response.onError(response, e.statusCode, e.clientMessage());
                return;
            }
        }
        HttpServletRequest delegatedRequest;
        // Every request except a database runQuery takes this path. A malformed JSON body gives
        // 400, and a null from prepare ends handling with nothing more written here.
        if (!readRequest) {
            try {
                delegatedRequest = delegatedRequestBuilder.prepare(request,
                        response, requestName, projectId, resourcePath);
            } catch (JsonException e) {
                BAAS.Response.onError(response, 400, INVALID_JSON_BODY);
                return;
            }
            if (delegatedRequest == null) {
                return;
            }
            // When the delegate reports that it did not handle the rebuilt request, the base
            // servlet's service receives the same request and response.
            if (!delegate.service(delegatedRequest, resp)) {
                log.info("BAASXMLResourceServlet: XMLResource failed to parse the request");
                super.service(delegatedRequest, resp);
            }
            return;
        }
        // Only database-route runQuery requests reach here. The body is limited to
        // MAX_RUN_QUERY_BODY_BYTES. Only the too-large case is caught, and it is answered with 413
        // and the exception message.
        try {
            delegatedRequest = delegatedRequestBuilder.prepareRunQueryRequest(request,
                    response, projectId, resourcePath, MAX_RUN_QUERY_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(response, 413, e.getMessage());
            return;
        }
        if (delegatedRequest == null) {
            return;
        }

        if (!delegate.service(delegatedRequest, resp)) {
            log.info("BAASXMLResourceServlet: XMLResource failed to parse the cached request");
            super.service(delegatedRequest, resp);
        }
    }

    public static final String SERVICE_URI = "/_/baas-services/";
    public static final String CONSOLE_URI = "/_/baas-panel/";

    // Returns the first path segment only when it is exactly v1 or v2. For example, v2/tables/x
    // gives v2 and v1 gives v1, while v3/x, V1/x or an empty path give null.
    private static String requestedApiVersion(String resourcePath) {
        if (resourcePath == null) {
            return null;
        }
        int separator = resourcePath.indexOf('/');
        String firstSegment = separator < 0 ? resourcePath : resourcePath.substring(0, separator);
        return "v1".equals(firstSegment) || "v2".equals(firstSegment) ? firstSegment : null;
    }
}
