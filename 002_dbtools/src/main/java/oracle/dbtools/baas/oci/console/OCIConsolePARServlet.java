/*
 * Lists and revokes pre-authenticated requests (PARs) for a project's storage. GET needs VIEWER
 * role and DELETE needs DEVELOPER role. COLLECTION projects use an OCIBucket directly. Other
 * projects list through ObjectStoreGateway's signed-URL records. When revoking on non-base
 * storage, the gateway record is deleted first and the PAR is then revoked in OCI, with
 * rollbackAfterOCIFailure called on the shared connection if that OCI call fails. buildBucket
 * centralises bucket creation: it returns null once an error has been written.
 */
package oracle.dbtools.baas.oci.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.security.SignatureException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.baas.oci.ObjectStoreGateway;
import oracle.dbtools.oci.OCIBucket;
import oracle.dbtools.oci.OCIException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches (value = {
        @PathTemplate(name="OCIConsolePARList",value = "/_/baas-panel/storage/:project_id/par", methods = "GET"),
        @PathTemplate(name="OCIConsolePARItem",value = "/_/baas-panel/storage/:project_id/par/:par_id", methods = "DELETE")
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class OCIConsolePARServlet extends BAASOperationServlet {
    // Used only by buildBucket to create the OCIBucket for COLLECTION projects and non-base
    // storage revocation.
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;

    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    private static final long serialVersionUID = -7147812646598104520L;

    @Inject
    OCIConsolePARServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    /**
     * return 200 response containing an array of PAR metadata
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIConsolePARServlet doGet: ListPARs");
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        // COLLECTION projects list PARs from OCI using `prefix`, `rows` and `token`, while the
        // gateway path below reads `prefix`, `limit` and `pageToken`.
        if ("COLLECTION".equals(project.getProjectInfo().getString("project_tag"))) {
            resourcesGet(req, resp);
            return;
        }

        final Integer limit;
        // limit throws NumberFormatException both for unparsable text and for values of zero or
        // less, so either case gives a 400.
        try {
            limit = limit(req);
        } catch (NumberFormatException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid limit");
            return;
        }

        // The gateway reply is forwarded with its own status, whether or not it succeeded.
        PLSQLResponse response = new ObjectStoreGateway(project, log).listSignedUrls(objectNamePrefix(req), limit, pageToken(req));
        BAAS.Response.sendResponse(resp, response);
    }

    private void resourcesGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A null bucket means buildBucket has already sent the error response.
        final OCIBucket bucket = buildBucket(resp);
        if (bucket == null)
            return;

        try {
            // These parameters are passed raw, so empty strings reach OCI, and `rows` is not
            // range-checked here.
            String objectNamePrefix = req.getParameter("prefix");
            String rows = req.getParameter("rows");
            String page = req.getParameter("token");
            Integer limit = null;
            if (rows != null)
                limit = Integer.decode(rows);

            JsonObject opResponse = bucket.listPreAuthenticatedRequests(objectNamePrefix, limit, page);
            BAAS.Response.onSuccess(resp, opResponse);
        } catch (NumberFormatException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid limit");
        } catch (OCIException e) {
            log.warning(e.getLogMessage());
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
        } catch (SignatureException e) {
            log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
        } catch (InterruptedException | IOException e) {
            log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY, "Gate Error contacting ObjectStore!");
        }
    }

    /**
     * Revokes a PAR; returns {"success":1} when done
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIConsolePARServlet doDelete: RevokePAR");
        // Revoking needs DEVELOPER role, which is a stricter check than the VIEWER role that
        // listing needs.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        if ("COLLECTION".equals(project.getProjectInfo().getString("project_tag"))) {
            resourcesDelete(req, resp);
            return;
        }

        final PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
        final String parId = matched.parameters().get("par_id");

        final ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);
        // On base storage the gateway deletion is the whole revocation, and no OCI bucket is
        // built.
        if (gateway.isBaseStorage()) {
            if (ObjectStoreGateway.sendFailureIfNotOk(gateway.deleteSignedUrl(parId), resp)) {
                return;
            }

            BAAS.Response.onSuccess(resp, "{\"success\":1}");
            return;
        }

        // The bucket is built before the gateway deletion, so a bucket configuration error leaves
        // the gateway record untouched.
        final OCIBucket bucket = buildBucket(resp);
        if (bucket == null) {
            return;
        }

        // Deletes the gateway's signed-URL record first. The OCI revoke runs only if that deletion
        // reports OK.
        if (ObjectStoreGateway.sendFailureIfNotOk(gateway.deleteSignedUrl(parId), resp)) {
            return;
        }

        try {
            bucket.revokePreAuthenticatedRequest(parId);
            BAAS.Response.onSuccess(resp, "{\"success\":1}");
        } catch (OCIException e) {
            // Each failure branch calls rollbackAfterOCIFailure with the servlet's connection,
            // because the gateway deletion above already ran before the OCI revoke failed.
            ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
            log.warning(e.getLogMessage());
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
        } catch (SignatureException e) {
            ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
            log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
        } catch (InterruptedException | IOException e) {
            ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
            log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY, "Gate Error contacting ObjectStore!");
        }
    }

    // For COLLECTION projects only OCI is called, and there is no gateway record to delete or roll
    // back.
    private void resourcesDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final OCIBucket bucket = buildBucket(resp);
        if (bucket == null) {
            return;
        }

        final PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
        final String parId = matched.parameters().get("par_id");

        try {
            bucket.revokePreAuthenticatedRequest(parId);
            BAAS.Response.onSuccess(resp, "{\"success\":1}");
        } catch (OCIException e) {
            log.warning(e.getLogMessage());
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
        } catch (SignatureException e) {
            log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
        } catch (InterruptedException | IOException e) {
            log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY, "Gate Error contacting ObjectStore!");
        }
    }

    // Writes the error response itself and returns null on failure. Callers must stop when they
    // get null, or they would write a second response.
    private OCIBucket buildBucket(HttpServletResponse resp) throws IOException {
        final OCIBucket bucket;
        try {
            bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
            return null;
        } catch (IllegalArgumentException e) {
            log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process OCI Bucket instance");
            return null;
        }

        return bucket;
    }

    // An empty `prefix` is treated as absent, so all PARs are listed.
    private static String objectNamePrefix(HttpServletRequest req) {
        String prefix = req.getParameter("prefix");
        if (prefix == null || prefix.isEmpty()) {
            return null;
        }

        return prefix;
    }

    // The gateway path reads `pageToken`, whereas resourcesGet reads `token`.
    private static String pageToken(HttpServletRequest req) {
        final String token = req.getParameter("pageToken");
        if (token == null || token.isEmpty()) {
            return null;
        }

        return token;
    }

    // Reads `limit` rather than `rows`. Integer.decode takes forms like "0x20" (32), and a value
    // of zero or less raises the same exception as bad text, so doGet turns both into a 400.
    private static Integer limit(HttpServletRequest req) {
        final String value = req.getParameter("limit");
        if (value == null || value.isBlank()) {
            return null;
        }

        final int limit = Integer.decode(value);
        if (limit <= 0) {
            throw new NumberFormatException("Invalid limit");
        }

        return limit;
    }
}
