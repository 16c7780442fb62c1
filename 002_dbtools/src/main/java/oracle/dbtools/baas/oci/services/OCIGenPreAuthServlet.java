/*
 * Issues pre-authenticated (signed) URLs for reading or writing objects in a project's storage
 * bucket, served over three POST routes. doPost dispatches on the matched template name. The
 * resources route goes through resourcesPost, which checks persisted CEL security rules before
 * asking OCIBucket for a download PAR or a multipart upload. The common and commonAdmin routes go
 * through commonPost, which authenticates, canonicalizes the path and branches to an upload or
 * download handler; the common route runs its gateway calls inside an end-user security scope set
 * up by prepareSecurityContext. Shared state is the inherited connection, project and log, plus
 * the injected crypto agent, HTTP clients and optional security context provider.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.BAASServiceDocumentCelAuthorizer;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.eusc.BAASEndUserSecurityContextProvider;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.baas.oci.ObjectStoreGateway;
import oracle.dbtools.cel.CelDAO;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.oci.OCIBucket;
import oracle.dbtools.oci.OCIException;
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
 * Generate OCI Pre Authenticated requests to access an Object Storage bucket
 */
@Dispatches({
    // Template names are the keys that doPost, runAnnotatedVerifiers and commonPost compare as
    // string literals, so renaming one here means changing each of those literals too. The bucket
    // path parameter exists only on the two storage routes; the resources route reads the bucket
    // name from the request body instead.
    @PathTemplate(name="resources", value="/_/baas-services/oci-objs/:project_id/genpreauth"),
    @PathTemplate(name="common", value="/_/baas-services/storage/:project_id/b/:bucket/par"),
    @PathTemplate(name="commonAdmin", value="/_/baas-panel/storage/:project_id/b/:bucket/par")
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class OCIGenPreAuthServlet extends BAASOperationServlet {
    
    // Used together with the HTTP clients each time an OCIBucket is built, both on the resources
    // route and in the OCI branch of common downloads.
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;
    // May be null because the dependency is optional. prepareSecurityContext throws when it is
    // null, and each setFor call below is reached only after prepareSecurityContext has succeeded
    // on the common route, so setFor is never called on a null provider.
    private final BAASEndUserSecurityContextProvider securityContextProvider;
    // Operation names handed to prepareSecurityContext, which places them under the objs service
    // in the operation object given to the end-user security context.
    private static final String DOWNLOAD_SERVICE_OPERATION = "create-signed-url";
    private static final String UPLOAD_SERVICE_OPERATION = "create-upload-signed-url";
    // Error text for the 403 sent when a commonAdmin caller lacks DEVELOPER access to the project.
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
    private static final long serialVersionUID = -7147812646598104520L;

    /**
     * @param log logger
     * @param conn database connection
     * @param pathTemplates servlet path templates
     * @param crypto crypto agent
     * @param httpClients HTTP clients
     * @param securityContextProvider end user security context provider, may be null
     */
    @Inject
    OCIGenPreAuthServlet(Log log,
            Connection conn, PathTemplates pathTemplates,
            CryptoAgent crypto, BAASHttpClients httpClients, @Optional BAASEndUserSecurityContextProvider securityContextProvider) {
        // The project, conn and log fields read throughout this class come from
        // BAASOperationServlet, not from this constructor.
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
        this.securityContextProvider = securityContextProvider;
        log.fine("OCIGenPreAuthServlet constructor initialized");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        log.fine("BaaS OCIGenPreAuthServlet doPost");
        // The matched template alone decides the flow. common and commonAdmin share commonPost,
        // which reads the template name again to decide whether the end-user security context
        // applies.
        PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
        switch(matched.name()) {
            case "resources":
                this.resourcesPost(req, resp);
                break;
            case "common":
            case "commonAdmin":
                this.commonPost(req, resp);
        }
    }

    // The annotated API key and app check verifiers run for the resources and common routes but
    // are skipped for commonAdmin, whose access is checked by the DEVELOPER role in authenticate
    // instead. A null match also skips them.
    @Override
    protected boolean runAnnotatedVerifiers(PathTemplateMatch matched) {
        return matched != null && !"commonAdmin".equals(matched.name());
    }

    /**
     * @param req HTTP Servlet Request
     * @param resp HTTP Servlet Response
     * @throws ServletException
     * @throws IOException
     */
    private void resourcesPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Captured once so that every CEL rule evaluated for this request sees the same timestamp.
        String requestTime = Instant.now().toString();
        JsonObject celAuth;
        // A request without auth yields a null stream and so a null CEL auth payload, which is
        // still passed on to the rules. Any failure while validating or reading the auth answers
        // 401 before the body is even read.
        try (InputStream authStream = BAAS.Request.getAuthIfValid(this.conn, this.log, req)) {
            celAuth = authStream == null ? null : BAAS.Request.readBody(authStream);
        } catch (Exception e) {
            BAAS.Response.onError(resp, 401, "Invalid authorization token");
            return;
        }
        JsonObject reqBody;
        OCIBucket bucket;
        try {
            // The body must name a bucket, and the bucket is built from project secrets. A secret
            // lookup failure is answered with that exception's own status code, while an invalid
            // bucket configuration is answered with 500.
            reqBody = BAAS.Request.readBody(req.getInputStream());
            String bucketName = reqBody.getString("bucket");
            bucket = new OCIBucket.Builder(this.project, this.log, this.crypto, this.httpClients).build(bucketName);
        } catch (BAASSecretHandlerProvider.GetException e) {
            this.log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
            return;
        } catch (IllegalArgumentException e) {
            this.log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
            return;
        }
        // A non-string access_type is treated as absent. Only ObjectRead and ObjectWrite are
        // accepted: for example, an access_type of ObjectWrite starts a multipart upload, while an
        // unknown value or a missing one falls through to 400.
        JsonString accessType = reqBody.get("access_type") instanceof JsonString ? (JsonString) reqBody.get("access_type") : null;
        if (accessType != null && ("ObjectRead".equals(accessType.getString()) || "ObjectWrite".equals(accessType.getString()))) {
            if ("ObjectRead".equals(accessType.getString())) {
                createDownloadURL(bucket, reqBody, celAuth, requestTime, resp);
                return;
            }
            // Only ObjectWrite reaches this call, since ObjectRead returned above.
            createMultipartUploadRequest(bucket, reqBody, celAuth, requestTime, resp);
            return;
        }
        BAAS.Response.onError(resp, 400, "Invalid Request Body!");
    }

    /**
     * @param bucket instance of {@link OCIBucket}
     * @param reqBody request body as {@link JsonObject}
     * @param celAuth CEL authorization payload of the request
     * @param requestTime request timestamp
     * @param resp HTTP Servlet Response
     * @throws IOException
     */
    private void createDownloadURL(OCIBucket bucket, JsonObject reqBody, JsonObject celAuth, String requestTime, HttpServletResponse resp) throws IOException {
        // A missing path makes getString throw NullPointerException, and a path that
        // canonicalizeObjectPath rejects throws IllegalArgumentException. Both are answered with
        // 400 through sendError, not through the JSON error helper used elsewhere.
        String canonicalObjectPath;
        try {
            canonicalObjectPath = OCIBucket.canonicalizeObjectPath(reqBody.getString("path"));
        } catch (NullPointerException | IllegalArgumentException e) {
            resp.sendError(400, "Invalid Request Body");
            return;
        }
        JsonObject preAuthReqBody;
        try {
            // The stored object's metadata is fetched first so the rules can inspect the existing
            // resource. An OCI error here is relayed with OCI's own status and client message.
            JsonObject secResponse = bucket.getMetadata(canonicalObjectPath);
            // The canonical path replaces the client's path both in the rule input and in the
            // later PAR request, so the rules and OCI act on the same object name.
            preAuthReqBody = Json.createObjectBuilder(reqBody).add("path", canonicalObjectPath).build();
            // false marks a read, which selects the read rule set and the get method name inside
            // authorizePreAuthRequest.
            boolean allowedBySecRule = authorizePreAuthRequest(celAuth, canonicalObjectPath, preAuthReqBody, secResponse, false, requestTime);
            if (!allowedBySecRule) {
                BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
                return;
            }
        } catch (IllegalArgumentException e) {
            resp.sendError(400, "Invalid Request Body");
            return;
        } catch (OCIException e) {
            this.log.warning(e.getLogMessage());
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
            return;
        } catch (SignatureException e) {
            this.log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, 500, "Could not process credentials");
            return;
        } catch (InterruptedException | IOException e) {
            this.log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
            return;
        }
        try {
            // The PAR is created only after authorization passes, in its own try block, so a
            // denied request never reaches the OCI call.
            JsonObject opResponse = bucket.genPreAuthenticatedRequest(preAuthReqBody);
            BAAS.Response.onSuccess(resp, opResponse);
        } catch (OCIException e) {
            this.log.warning(e.getLogMessage());
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
        } catch (SignatureException e) {
            this.log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, 500, "Could not process credentials");
        } catch (InterruptedException | IOException e) {
            this.log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
        }
    }

    /**
     * @param bucket instance of {@link OCIBucket}
     * @param reqBody request body as {@link JsonObject}
     * @param celAuth CEL authorization payload of the request
     * @param requestTime request timestamp
     * @param resp HTTP Servlet Response
     * @throws IOException
     */
    private void createMultipartUploadRequest(OCIBucket bucket, JsonObject reqBody, JsonObject celAuth, String requestTime, HttpServletResponse resp) throws IOException {
        // An upload needs a path, a bucket and a metadata object in the body. A missing field, a
        // non-object metadata value or a rejected path is answered with 400.
        String canonicalObjectPath;
        String bucketName;
        JsonObject metadata;
        try {
            canonicalObjectPath = OCIBucket.canonicalizeObjectPath(reqBody.getString("path"));
            bucketName = reqBody.getString("bucket");
            metadata = reqBody.getJsonObject("metadata");
            if (metadata == null) {
                throw new IllegalArgumentException("Missing upload metadata");
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            resp.sendError(400, "Invalid Request: path/bucket/metadata missing");
            return;
        }
        // The file name is the last path segment; for example, the canonical path docs/img/a.png
        // gives a.png. It is added to the client metadata along with the bucket name to form the
        // request resource the rules see.
        String[] pathTokens = canonicalObjectPath.split("/");
        String fileName = pathTokens[pathTokens.length - 1];
        JsonObject requestMetadata = Json.createObjectBuilder(metadata)
                .add("name", fileName)
                .add("bucket", bucketName)
                .build();
        // The resource argument is an empty JSON object because no stored object is fetched for an
        // upload. true selects the write rule set and the create method name.
        boolean allowedBySecRule = authorizePreAuthRequest(celAuth, canonicalObjectPath, requestMetadata, Json.createObjectBuilder().build(), true, requestTime);
        if (!allowedBySecRule) {
            BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
            return;
        }
        // The canonical path is written back into the body sent to startMultipartUpload, replacing
        // whatever path the client supplied.
        JsonObject canonicalReqBody = Json.createObjectBuilder(reqBody).add("path", canonicalObjectPath).build();
        try {
            JsonObject opResponse = bucket.startMultipartUpload(canonicalReqBody);
            BAAS.Response.onSuccess(resp, opResponse);
        } catch (OCIException e) {
            this.log.warning(e.getLogMessage());
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
        } catch (SignatureException e) {
            this.log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, 500, "Could not process credentials");
        } catch (InterruptedException | IOException e) {
            this.log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
        }
    }

    /**
     * @param auth CEL authorization payload of the request
     * @param canonicalObjectPath canonical object path
     * @param requestResource incoming request resource
     * @param resource originating resource metadata
     * @param writeOperation true for upload operations
     * @param requestTime request timestamp
     * @return true if authorized
     */
    private boolean authorizePreAuthRequest(JsonObject auth, String canonicalObjectPath, JsonObject requestResource, JsonObject resource, boolean writeOperation, String requestTime) {
        // Splits the canonical path into a JSON array of segments; for example, a/b/c becomes [a,
        // b, c]. The array is used both to select rules and as the path inside the CEL context.
        JsonArrayBuilder pathBuilder = Json.createArrayBuilder();
        for (String segment : canonicalObjectPath.split("/")) {
            pathBuilder.add(segment);
        }
        JsonArray actualPath = pathBuilder.build();
        String projectId = this.project.getProjectId();
        List<HashMap<String, Object>> rules;
        String operationName;
        try {
            // Rules are loaded for this project and path array. The last argument is 4 for writes
            // and 3 for reads, and the CEL method name is create or get to match.
            rules = new CelDAO(this.log).execSecRuleGet(this.conn, projectId, 2, actualPath, writeOperation ? 4 : 3);
            operationName = writeOperation ? "create" : "get";
        } catch (SQLException e) {
            // Only the SQLState and vendor code are logged. The failure then surfaces as an
            // internal server error instead of a denial.
            this.log.warning("Error fetching OCI preauthenticated request CEL rules: SQLState=" + e.getSQLState() + ", vendorCode=" + e.getErrorCode());
            throw new InternalServerException(e);
        }
        final String method = operationName;
        // Rules are OR-ed: the first rule whose program evaluates true grants access. Rules
        // without a serialized AST are skipped, and when no rule grants access, including when
        // none are found, the result is false.
        for (HashMap<String, Object> rule : rules) {
            byte[] serializedAst = (byte[]) rule.get("result");
            if (serializedAst == null || serializedAst.length == 0) {
                continue;
            }
            String payload = (String) rule.get("payload");
            try {
                // Each rule is rebuilt from its persisted AST and payload, under a name derived
                // from the method.
                BAASServiceDocumentCelAuthorizer authorizer = BAASServiceDocumentCelAuthorizer.fromSerializedAst(
                        this.conn,
                        "persisted-genpreauth-" + method,
                        payload,
                        serializedAst
                );
                Map<String, Object> context = BAASServiceDocumentCelAuthorizer.buildContextWithRawRequestAndResource(
                        auth,
                        requestResource,
                        resource,
                        payload,
                        actualPath,
                        method,
                        requestTime
                );
                if (BAASServiceDocumentCelAuthorizer.evaluateProgram(authorizer.program(projectId), context)) {
                    return true;
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                this.log.warning("Invalid persisted CEL rule for OCI preauthenticated request");
            }
        }
        return false;
    }

    /**
     * @param req HTTP Servlet Request
     * @param resp HTTP Servlet Response
     * @throws ServletException
     * @throws IOException
     */
    private void commonPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The bucket comes from the URL path, not the body, and it overwrites any bucket field the
        // body supplies.
        PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
        String bucketName = matched.parameters().get("bucket");
        // Only the common route uses the end-user security context; commonAdmin relies on the
        // project role check instead.
        boolean enforceSecurityContext = "common".equals(matched.name());
        if (!this.authenticate(req, resp, enforceSecurityContext)) {
            return;
        }
        JsonObject reqBody;
        try {
            // Runtime failures while parsing the body are answered with 400.
            reqBody = BAAS.Request.readBody(req.getInputStream());
        } catch (RuntimeException e) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body!");
            return;
        }
        boolean objectWrite;
        JsonObject gatedReqBody;
        try {
            // A missing path or access_type throws and gives 400. Any access_type other than
            // ObjectWrite, including ObjectRead or an unknown value, takes the download branch.
            String path = OCIBucket.canonicalizeObjectPath(reqBody.getString("path"));
            objectWrite = "ObjectWrite".equals(reqBody.getString("access_type"));
            gatedReqBody = Json.createObjectBuilder(reqBody).add("path", path).add("bucket", bucketName).build();
        } catch (NullPointerException | IllegalArgumentException e) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body!");
            return;
        }
        if (objectWrite) {
            createCommonUploadURL(gatedReqBody, req, resp, enforceSecurityContext);
        } else {
            createCommonDownloadURL(gatedReqBody, req, resp, enforceSecurityContext);
        }
    }

    /**
     * @param reqBody request body {@link JsonObject}
     * @param req HTTP Servlet Request
     * @param resp HTTP Servlet Response
     * @throws IOException
     */
    private void createCommonUploadURL(JsonObject reqBody, HttpServletRequest req, HttpServletResponse resp, boolean enforceSecurityContext) throws IOException {
        JsonObject localRecord;
        String resourcePath = reqBody.getString("path");
        // A random UUID serves as the PAR id. The URL is the request URL with /parId/o/path
        // appended; for example, a request to …/b/photos/par for path docs/a.png yields
        // …/b/photos/par/<uuid>/o/docs/a.png.
        String parId = UUID.randomUUID().toString();
        String resourceUrl = req.getRequestURL().append('/').append(parId).append("/o/").append(resourcePath).toString();
        ObjectStoreGateway gateway = new ObjectStoreGateway(this.project, this.log);
        try {
            // The local record holds the body plus the id, the URL and an expiry taken from the
            // body or the default. It is built before the gateway calls so that the signed-URL
            // record carries all three values.
            localRecord = Json.createObjectBuilder(reqBody).add("parId", parId).add("resourceUrl", resourceUrl).add("timeExpires", OCIBucket.resolvePreAuthenticatedRequestExpiry(reqBody, OCIBucket.defaultPreAuthenticatedRequestExpiry())).build();
            // The security context must be prepared before the scope is opened. A missing provider
            // throws here and ends as a 500 through the generic catch below.
            if (enforceSecurityContext) {
                this.prepareSecurityContext(req, UPLOAD_SERVICE_OPERATION);
            }
            // On the common route the gateway calls run inside the end-user scope, which closes
            // when the try block ends. On commonAdmin the resource is null, so nothing is opened
            // or closed.
            try (BAASEndUserSecurityContextProvider.EndUserScope ignored = enforceSecurityContext ? this.securityContextProvider.setFor(this.conn) : null) {
                // The upload permission check runs before URL generation. Each gateway step ends
                // the method when sendFailureIfNotOk returns true, so the success body is written
                // only after both steps pass.
                if (ObjectStoreGateway.sendFailureIfNotOk(gateway.checkUploadAllowed(resourcePath), resp)) {
                    return;
                }
                if (ObjectStoreGateway.sendFailureIfNotOk(gateway.generateSignedUrl(resourcePath, localRecord), resp)) {
                    return;
                }
                // Returns only the PAR id and URL, not the full local record.
                BAAS.Response.onSuccess(resp, Json.createObjectBuilder().add("PAR_ID", parId).add("URL", resourceUrl).build());
            }
        } catch (SQLException e) {
            throw new InternalServerException(e);
        } catch (OCIException e) {
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
        } catch (Exception e) {
            this.log.warning(e.getMessage());
            BAAS.Response.onError(resp, 500, "Unknown Server State!");
        }
    }

    /**
     * @param reqBody request body {@link JsonObject}
     * @param req HTTP Servlet Request
     * @param resp HTTP Servlet Response
     * @throws IOException
     */
    private void createCommonDownloadURL(JsonObject reqBody, HttpServletRequest req, HttpServletResponse resp, boolean enforceSecurityContext) throws IOException {
        // Bucket and path were already set or canonicalized by commonPost, so they are read
        // without further checks.
        String bucketName = reqBody.getString("bucket");
        String resourcePath = reqBody.getString("path");

        /* Base Storage pre-authenticated access */
        ObjectStoreGateway baseGateway = new ObjectStoreGateway(this.project, this.log);
        // Base storage projects sign URLs locally through the gateway alone. Other projects create
        // a real OCI PAR and then record it locally.
        if (baseGateway.isBaseStorage()) {
            // Builds the id and URL the same way as the upload route.
            String parId = UUID.randomUUID().toString();
            String resourceUrl = req.getRequestURL().append('/').append(parId).append("/o/").append(resourcePath).toString();
            try {
                if (enforceSecurityContext) {
                    this.prepareSecurityContext(req, DOWNLOAD_SERVICE_OPERATION);
                }
                try (BAASEndUserSecurityContextProvider.EndUserScope ignored = enforceSecurityContext ? this.securityContextProvider.setFor(this.conn) : null) {
                    // The object must first be readable through the gateway under the caller's
                    // scope; a failure here stops the method before any URL is issued.
                    if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getObject(resourcePath), resp)) {
                        return;
                    }
                    // Unlike uploads, the expiry is resolved only after the read succeeds, and the
                    // response returns the whole local record with PAR_ID and URL added.
                    JsonObject localRecord = Json.createObjectBuilder(reqBody).add("parId", parId).add("resourceUrl", resourceUrl).add("timeExpires", OCIBucket.resolvePreAuthenticatedRequestExpiry(reqBody, OCIBucket.defaultPreAuthenticatedRequestExpiry())).build();
                    if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.generateSignedUrl(resourcePath, localRecord), resp)) {
                        return;
                    }
                    BAAS.Response.onSuccess(resp, Json.createObjectBuilder(localRecord).add("PAR_ID", parId).add("URL", resourceUrl).build());
                }
            } catch (SQLException e) {
                throw new InternalServerException(e);
            } catch (OCIException e) {
                BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
            } catch (Exception e) {
                // In this branch any other failure is rethrown as an internal server error, not
                // answered with a 500 body as on the upload route.
                throw new InternalServerException(e);
            }
            return;
        }

        /* Oracle Cloud Infrastructure Object Storage pre-authenticated access */
        OCIBucket bucket;
        try {
            // Bucket build failures are mapped as on the resources route: the secret lookup
            // status, or 500 for an invalid configuration.
            bucket = this.bucket(bucketName);
        } catch (BAASSecretHandlerProvider.GetException e) {
            this.log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
            return;
        } catch (IllegalArgumentException e) {
            this.log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
            return;
        }
        // The context is prepared before the scope opens. A failure here returns 500 without any
        // OCI or gateway call.
        if (enforceSecurityContext) {
            try {
                this.prepareSecurityContext(req, DOWNLOAD_SERVICE_OPERATION);
            } catch (Exception e) {
                this.log.warning(e.getMessage());
                BAAS.Response.onError(resp, 500, "Unknown Server State!");
                return;
            }
        }
        ObjectStoreGateway gateway = new ObjectStoreGateway(this.project, this.log);
        try {
            try (BAASEndUserSecurityContextProvider.EndUserScope ignored = enforceSecurityContext ? this.securityContextProvider.setFor(this.conn) : null) {
                try {
                    // The gateway read runs under the end-user scope before any OCI call, so a
                    // failed read never creates a PAR.
                    if (ObjectStoreGateway.sendFailureIfNotOk(gateway.getObject(reqBody.getString("path")), resp)) {
                        return;
                    }
                    // The expiry is resolved once, and the same request goes both to OCI and into
                    // the local record, so the two expiries match.
                    JsonObject parRequest = Json.createObjectBuilder(reqBody).add("timeExpires", OCIBucket.resolvePreAuthenticatedRequestExpiry(reqBody, OCIBucket.defaultPreAuthenticatedRequestExpiry())).build();
                    JsonObject opResponse = bucket.genPreAuthenticatedRequest(parRequest);
                    // OCI's PAR_ID and URL are stored as parId and resourceUrl. The OCI response
                    // is sent only if recording the signed URL succeeds.
                    JsonObject localRecord = Json.createObjectBuilder(parRequest).add("parId", opResponse.getString("PAR_ID")).add("resourceUrl", opResponse.getString("URL")).build();
                    if (!ObjectStoreGateway.sendFailureIfNotOk(gateway.generateSignedUrl(reqBody.getString("path"), localRecord), resp)) {
                        BAAS.Response.onSuccess(resp, opResponse);
                    }
                } catch (OCIException e) {
                    // Before each OCI-side error response, the gateway's rollback runs on the
                    // shared connection.
                    ObjectStoreGateway.rollbackAfterOCIFailure(this.conn, this.log);
                    this.log.warning(e.getLogMessage());
                    BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
                } catch (SignatureException e) {
                    ObjectStoreGateway.rollbackAfterOCIFailure(this.conn, this.log);
                    this.log.warning("OCI credential processing failed");
                    BAAS.Response.onError(resp, 500, "Could not process credentials");
                } catch (InterruptedException | IOException e) {
                    ObjectStoreGateway.rollbackAfterOCIFailure(this.conn, this.log);
                    this.log.warning("OCI ObjectStore request failed");
                    BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
                }
            }
        } catch (SQLException e) {
            // A SQLException leaving the scoped block is logged as a security context failure and
            // rethrown as an internal server error.
            this.log.warning("Unable to manage End User Security context!");
            throw new InternalServerException(e);
        }
    }

    /**
     * @param req HTTP Servlet Request
     * @param resp HTTP Servlet Response
     * @param enforceSecurityContext true when caller should use end-user security context
     * @return true when request is authenticated
     * @throws IOException
     */
    private boolean authenticate(HttpServletRequest req, HttpServletResponse resp, boolean enforceSecurityContext) throws IOException {
        // commonAdmin callers need DEVELOPER access to the project; otherwise the method answers
        // 403 and returns false.
        if (!enforceSecurityContext) {
            if (!BAASProjectRoleAccess.canAccess(this.project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
                BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
                return false;
            }
            return true;
        }
        // On the common route this only requires that getAuthIfValid does not throw. The stream is
        // closed unread, and prepareSecurityContext reads the auth again later.
        try (InputStream authStream = BAAS.Request.getAuthIfValid(this.conn, this.log, req)) {
            return true;
        } catch (Exception e) {
            BAAS.Response.onError(resp, 401, "Invalid authorization token");
            return false;
        }
    }

    /**
     * Get instance of {@link OCIBucket}
     * @param bucketName Bucket name
     * @return instance of {@link OCIBucket}
     * @throws BAASSecretHandlerProvider.GetException secret cannot be found
     */
    private OCIBucket bucket(String bucketName) throws BAASSecretHandlerProvider.GetException {
        // Builds a fresh bucket from project secrets on each call; nothing is cached between
        // requests.
        return new OCIBucket.Builder(this.project, this.log, this.crypto, this.httpClients).build(bucketName);
    }

    /**
     * @param req HTTP Servlet Request
     * @param operation service operation
     * @throws Exception
     */
    private void prepareSecurityContext(HttpServletRequest req, String operation) throws Exception {
        // With no provider there is no end-user context to set. Each caller turns this exception
        // into a 500 or an internal server error.
        if (this.securityContextProvider == null) {
            throw new Exception("Failed to initialize request context");
        }
        JsonObject auth;
        try (InputStream authStream = BAAS.Request.getAuthIfValid(this.conn, this.log, req)) {
            // Only the auth member of the validated token body is passed on. With no token, auth
            // stays null.
            auth = authStream == null ? null : BAAS.Request.readBody(authStream).getJsonObject("auth");
        }
        JsonObject opObject = Json.createObjectBuilder()
                .add("service", "objs")
                .add("operation", operation)
                .build();

        // e-idcs projects also pass the raw bearer token from the request; all other auth types
        // pass only the decoded auth and the operation object.
        if ("e-idcs".equals(this.project.getAuthType())) {
            this.securityContextProvider.prepareAttributes(this.project, BAAS.Request.getBearerToken(req), auth, opObject);
        } else {
            this.securityContextProvider.prepareAttributes(this.project, auth, opObject);
        }
    }
}
