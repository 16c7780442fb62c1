/*
 * Serves GET requests for the metadata of one object in an OCI Object Storage bucket, and returns
 * that metadata only when a persisted CEL security rule allows it. doGet reads the optional auth
 * token and takes the object path from the JSON in the x-object-path header. It then builds an
 * OCIBucket from the project's stored secrets and fetches the metadata. Rules are loaded for the
 * object name that OCI returns and are evaluated against a context built from the auth, the
 * metadata, the path and the request time. Each failure stage maps to its own HTTP status.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASServiceDocumentCelAuthorizer;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.cel.CelDAO;
import oracle.dbtools.http.errors.InternalServerException;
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

/**
 * Only the bucket name comes from the URL; the object path travels in the x-object-path header, so
 * object names with slashes need no URL encoding.
 */
@Dispatches(@PathTemplate(name = "resources", methods = "GET", value = "/_/baas-services/oci-objs/:project_id/getmetadata/b/:bucket"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({ BAASApiKeyVerifier.class, BAASAppCheckVerifier.class })
public class OCIObjectGetMetadataServlet extends BAASOperationServlet {

    // Both collaborators are handed to OCIBucket.Builder on every request; the servlet itself
    // never uses them directly.
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;
    private static final long serialVersionUID = -7147812646598104520L;

    @Inject
    OCIObjectGetMetadataServlet(
            Log log,
            Connection conn,
            PathTemplates pathTemplates,
            CryptoAgent crypto,
            BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    // If the header is absent, getHeader returns null and the StringReader constructor throws
    // NullPointerException, which doGet turns into a 400.
    private JsonObject parseHeadertoJsonObject(HttpServletRequest req, String headerName) {
        String objectLocation = req.getHeader(headerName);

        try (JsonReader reader = Json.createReader(new StringReader(objectLocation))) {
            return reader.readObject();
        }
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        log.fine("BaaS GetObjectMetadataServlet doGet");

        JsonObject authObject;

        // Any exception while reading the token becomes a 401, not just a bad signature. A null
        // stream means no token was sent: authObject stays null and the rules still run, so they
        // decide about anonymous callers.
        try {
            InputStream authStream = BAAS.Request.getAuthIfValid(conn, log, req);
            authObject = (authStream == null) ? null : BAAS.Request.readBody(authStream);
        } catch(Exception e) {
            BAAS.Response.onError(resp, 401, "Invalid authorization token");
            return;
        }

        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        String bucketName = matched.parameters().get("bucket");

        JsonObject objectLocator;
        String filePath;
        try {
            // For example, the header value {"path":"docs/a.txt"} yields "docs/a.txt" before
            // canonicalization; a missing "path" key makes getString throw NullPointerException,
            // also reported as 400.
            objectLocator = parseHeadertoJsonObject(req, "x-object-path");
            filePath = OCIBucket.canonicalizeObjectPath(objectLocator.getString("path"));

        } catch (NullPointerException | IllegalArgumentException e) {
            BAAS.Response.onError(resp, 400, "Invalid Request Arguments");
            return;
        }

        OCIBucket bucket;
        try {
            // A secret lookup failure is reported as 404, as if the bucket were unknown, while a
            // bucket config the builder rejects is a 500.
            bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);

        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, 404, "Failed to fetch OCI Bucket instance");
            return;

        } catch (IllegalArgumentException e) {
            log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
            return;
        }

        try {
            JsonObject opResponse = bucket.getMetadata(filePath);

            // The rule path is taken from the "name" in OCI's response, falling back to the
            // requested path, so rules match the name OCI reports. For example, "docs/a.txt"
            // becomes ["docs","a.txt"].
            JsonArray actualPath = objectPath(opResponse.getString("name", filePath));
            String requestTime = Instant.now().toString();
            // Fetch the persisted getMetadata rules for this path; only rules
            // with a compiled AST are kept.
            List<PersistedCelRule> persistedRules = fetchPersistedCelRule(
                    project.getProjectId(), actualPath, "getMetadata", 2);
            // With no matching rules, access is denied by default rather than allowed.
            if (persistedRules.isEmpty()) {
                BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
                return;
            }

            // Rules are evaluated in memory from their serialized ASTs;
            // access is granted if any rule allows it.
            boolean ruleAllowed = evaluatePersistedCelRules(project.getProjectId(),
                    "persisted-getMetadata", persistedRules,
                    opResponse,
                    persistedRule -> BAASServiceDocumentCelAuthorizer.buildContextWithRawResource(
                            authObject, null, opResponse, persistedRule.payload(),
                            actualPath, "get", requestTime));
            // The metadata is sent to the client only after a rule has passed.
            if (!ruleAllowed) {
                BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
                return;
            }
            BAAS.Response.onSuccess(resp, opResponse);

        } catch (OCIException e) {
            // OCIException carries a separate log message and client message, so internal detail
            // is logged while the client sees only the message and status chosen by the exception.
            log.warning(e.getLogMessage());
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());

        } catch (SignatureException e) {
            log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, 500, "Could not process credentials");

        } catch (InterruptedException | IOException e) {
            // Transport failures and interruptions while talking to the object store are reported
            // as a gateway error, 502.
            log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
        }
    }

    // The DAO turns the operation name, the path depth and the rule type into a method code, then
    // queries rules for that project and path. SQL failures are logged with state and vendor code
    // only, then rethrown unchecked, so they bypass doGet's catch blocks.
    private List<PersistedCelRule> fetchPersistedCelRule(
            String projectId, JsonArray path, String operation, int stype) {
        try {
            CelDAO dao = new CelDAO(log);
            int smethod = dao.secRuleGetMethodCode(operation, path.size(), false, stype);
            List<HashMap<String, Object>> daoResult = dao.execSecRuleGet(conn, projectId, stype, path, smethod);
            ArrayList<PersistedCelRule> persistedRules = new ArrayList<PersistedCelRule>();
            for (HashMap<String, Object> row : daoResult) {
                // Rows without a compiled AST are skipped. The result can therefore be empty even
                // when rule rows exist, and doGet then denies access.
                byte[] serializedAst = (byte[]) row.get("result");
                if (serializedAst == null || serializedAst.length == 0) {
                    continue;
                }
                persistedRules.add(new PersistedCelRule(
                        (String) row.get("path"),
                        (String) row.get("payload"),
                        (String) row.get("ruleExpr"),
                        serializedAst));
            }
            return persistedRules;
        } catch (SQLException e) {
            log.warning("Error fetching persisted CEL rule: SQLState="
                    + e.getSQLState() + ", vendorCode=" + e.getErrorCode());
            throw new InternalServerException(e);
        }
    }

    // Each rule's AST is deserialized and given its own context on each call. The loop returns
    // true at the first rule that allows access, so rule order matters only for cost. An empty
    // list yields false.
    private boolean evaluatePersistedCelRules(
            String projectId,
            String ruleName,
            List<PersistedCelRule> persistedRules,
            JsonObject resourceBody,
            PersistedCelRuleContextBuilder contextBuilder) {
        for (PersistedCelRule persistedRule : persistedRules) {
            BAASServiceDocumentCelAuthorizer authorizer = BAASServiceDocumentCelAuthorizer.fromSerializedAst(
                    conn, ruleName, persistedRule.payload(), persistedRule.serializedAst());
            // The context is built per rule because each rule's payload is part of its context.
            Map<String, Object> celContext = contextBuilder.build(persistedRule);
            boolean ruleAllowed = BAASServiceDocumentCelAuthorizer.evaluateProgram(
                    authorizer.program(projectId), celContext);
            if (ruleAllowed) {
                return true;
            }
        }
        return false;
    }

    // Splits on '/' and drops empty segments, so leading, trailing and doubled slashes are
    // ignored. For example, "/a//b/" becomes ["a","b"]. Null or blank input throws JsonException;
    // a path of only slashes yields an empty array.
    private static JsonArray objectPath(String objectPath) {
        if (objectPath == null || objectPath.isBlank()) {
            throw new JsonException("OCI object path is invalid");
        }

        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (String segment : objectPath.split("/")) {
            if (!segment.isEmpty()) {
                builder.add(segment);
            }
        }
        return builder.build();
    }

    // Holds one security-rule row from the DAO, together with the compiled AST bytes used to
    // rebuild its authorizer.
    private record PersistedCelRule(
            String path,
            String payload,
            String ruleExpr,
            byte[] serializedAst) {
    }

    // Lets doGet supply the CEL context for each rule, so that the auth, the resource and the
    // request time captured in doGet are bound into every rule's evaluation.
    @FunctionalInterface
    private interface PersistedCelRuleContextBuilder {
        Map<String, Object> build(PersistedCelRule rule);
    }

}
