/*
 * Serves the three steps of a multipart object upload for a project's storage. PUT adds one part,
 * POST commits the upload and DELETE aborts it. Each request first passes authenticate, which
 * picks a check by the matched route. It then goes either to the project's base storage, where
 * ObjectStoreGateway alone keeps the parts, or to an OCI bucket, where the part goes to Object
 * Storage and the gateway records its metadata. Public-route requests run their gateway calls
 * inside an end-user security scope built by prepareSecurityContext, while PAR and admin routes
 * skip that scope and use the WithoutEusc helpers.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.eusc.BAASEndUserSecurityContextProvider;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.baas.oci.ObjectStoreGateway;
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
 * Three routes share one handler: the admin panel route, the public services route, and a
 * pre-authenticated request route that also carries par_id. The trailing resourcePath* takes the
 * rest of the path as the object name. authenticate, isPARControlRequest, isAdminControlRequest
 * and runAnnotatedVerifiers all compare against these template names, so renaming a template means
 * changing those strings too.
 */
@Dispatches(
        {
                @PathTemplate(name = "controlUploadAdmin", value = "/_/baas-panel/storage/:project_id/b/:bucket/u/:resourcePath*", methods = {"POST", "PUT", "DELETE"}),
                @PathTemplate(name = "controlUpload", value = "/_/baas-services/storage/:project_id/b/:bucket/u/:resourcePath*", methods = {"POST", "PUT", "DELETE"}),
                @PathTemplate(name = "controlUploadPAR", value = "/_/baas-services/storage/:project_id/b/:bucket/par/:par_id/u/:resourcePath*", methods = {"POST", "PUT", "DELETE"})
        }
)
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class OCIObjectMultipartServlet extends BAASOperationServlet {
    // Set by authenticate only on the public route and read by prepareSecurityContext later in the
    // same request. PAR and admin routes never assign it, and they never call
    // prepareSecurityContext either.
    private InputStream authStream;
    private final CryptoAgent crypto;
    // crypto and httpClients are used only to build the OCIBucket in bucket.
    private final BAASHttpClients httpClients;
    // May be null because it is injected as optional. prepareSecurityContext then throws, and the
    // handlers turn that into a 500.
    private final BAASEndUserSecurityContextProvider securityContextProvider;
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    private static final long serialVersionUID = -7147812646598104520L;

    @Inject
    OCIObjectMultipartServlet(Log log, Connection conn, PathTemplates pathTemplates,
                              CryptoAgent crypto, BAASHttpClients httpClients,
                              @Optional BAASEndUserSecurityContextProvider securityContextProvider) {
        // conn, log and pathTemplates are handed to the base class, and the handlers read them,
        // and project, from there.
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
        this.securityContextProvider = securityContextProvider;
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIObjectMultipartServlet doPut");
        // When authenticate returns false it has already written the error response, so the
        // handler only stops.
        if (!authenticate(req, resp)) return;

        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        String objectPath = matched.parameters().get("resourcePath");
        String uploadId;
        int partNumber;
        try {
            // Both parameters are parsed in one try, so any bad value becomes a 400 carrying the
            // thrown message. A non-numeric part such as "abc" makes Integer.parseInt throw
            // NumberFormatException, which is an IllegalArgumentException, so it lands here too.
            uploadId = uploadId(req.getParameter("uploadId"));
            partNumber = partNumber(req.getParameter("part"));
        } catch (IllegalArgumentException ex) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
            return;
        }

        byte[] body;
        try {
            // Caps a part at 16 * 1024 * 1024 = 16,777,216 bytes. A larger body is answered with
            // 413 before any storage call.
            body = BAAS.Request.readBodyBytes(req, 16 * 1024 * 1024);
        } catch (BAAS.Request.BodyTooLargeException ex) {
            BAAS.Response.onError(resp, 413, ex.getMessage());
            return;
        }

        ObjectStoreGateway baseGateway = new ObjectStoreGateway(project, log);
        // The body is checked against the content-md5 header before anything is stored, so a part
        // that fails the check reaches neither backend.
        if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.validateContentMd5(body, req.getHeader("content-md5")), resp)) {
            return;
        }

        // Base storage keeps parts in the gateway alone and never builds an OCIBucket, so the
        // bucket path parameter is not read on this branch.
        if (baseGateway.isBaseStorage()) {
            // PAR and admin requests were already authorized by authenticate, and they run the
            // gateway calls without an end-user security scope.
            if (isPARControlRequest(req) || isAdminControlRequest(req)) {
                // Confirms that the uploadId is known for this objectPath before a part is
                // written. A failure response ends the request.
                if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
                    return;
                }
                PLSQLResponse response = baseGateway.multipartAdd(uploadId, partNumber, requestMetadata(req), body);
                if (ObjectStoreGateway.sendFailureIfNotOk(response, resp)) {
                    return;
                }
                BAAS.Response.onSuccess(resp, response.getResponse());
                return;
            }
            try {
                // The scope from setFor wraps both gateway calls so they run under the end user's
                // attributes, and try-with-resources closes it on every return. The SQLException
                // catch must stay above the Exception catch, since Java rejects a subtype catch
                // placed after its supertype. Any other failure, including a missing provider,
                // becomes a 500.
                prepareSecurityContext(req, "multipart-add");
                try (BAASEndUserSecurityContextProvider.EndUserScope ignored = securityContextProvider.setFor(conn)) {
                    if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
                        return;
                    }
                    PLSQLResponse response = baseGateway.multipartAdd(uploadId, partNumber, requestMetadata(req), body);
                    if (ObjectStoreGateway.sendFailureIfNotOk(response, resp)) {
                        return;
                    }
                    BAAS.Response.onSuccess(resp, response.getResponse());
                }
            } catch (SQLException ex) {
                throw new InternalServerException(ex);
            } catch (Exception ex) {
                BAAS.Response.onError(resp, 500, "Unknown Server State!");
            }
            return;
        }

        OCIBucket bucket;
        try {
            // The bucket name comes from the path. A GetException from the secret lookup gives
            // 404, and an IllegalArgumentException from the bucket configuration gives 500.
            bucket = bucket(matched.parameters().get("bucket"));
        } catch (BAASSecretHandlerProvider.GetException ex) {
            log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Failed to fetch OCI Bucket instance");
            return;
        } catch (IllegalArgumentException ex) {
            log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
            return;
        }

        if (isPARControlRequest(req) || isAdminControlRequest(req)) {
            // PAR and admin requests skip the security context and go straight to the helper,
            // which performs the same add-part steps.
            multipartAddWithoutEusc(req, resp, baseGateway, bucket, objectPath, uploadId, partNumber, body);
            return;
        }

        // Unlike the base-storage branch, a security-context failure is logged and answered here,
        // before the scope is opened. The outer SQLException catch therefore covers only the scope
        // block.
        try {
            prepareSecurityContext(req, "multipart-add");
        } catch (Exception ex) {
            log.warning(ex.getMessage());
            BAAS.Response.onError(resp, 500, "Unknown Server State!");
            return;
        }
        try (BAASEndUserSecurityContextProvider.EndUserScope ignored = securityContextProvider.setFor(conn)) {
            if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
                return;
            }
            try {
                // The part goes to Object Storage first, because the metadata recorded next is
                // built from OCI's reply to this upload.
                JsonObject response = bucket.uploadMultipartPart(objectPath, uploadId, partNumber, body, requestHeaders(req));
                // Starts from OCI's reply and adds the filtered request headers, and a header
                // whose name equals a reply key replaces that value. Example: OCI returns
                // {"etag":"a"} and the request sends Content-Type text/plain, so
                // {"etag":"a","content-type":"text/plain"} is recorded.
                JsonObjectBuilder partMetadata = Json.createObjectBuilder(response);
                requestMetadata(req).forEach(partMetadata::add);
                if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.multipartAdd(uploadId, partNumber, partMetadata.build(), body), resp)) {
                    return;
                }
                // The client gets only OCI's reply, not the merged metadata.
                BAAS.Response.onSuccess(resp, response);
            } catch (OCIException ex) {
                log.warning(ex.getLogMessage());
                BAAS.Response.onError(resp, ex.getStatusCode(), ex.getClientMessage());
            } catch (SignatureException ex) {
                log.warning("OCI credential processing failed");
                BAAS.Response.onError(resp, 500, "Could not process credentials");
            } catch (InterruptedException | IOException ex) {
                log.warning("OCI ObjectStore request failed");
                BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
            }
        } catch (SQLException ex) {
            log.warning("Unable to manage End User Security context!");
            throw new InternalServerException(ex);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIObjectMultipartServlet doPost");
        if (!authenticate(req, resp)) return;

        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        String objectPath = matched.parameters().get("resourcePath");
        String uploadId;
        try {
            // Commit needs only uploadId; no part number is parsed.
            uploadId = uploadId(req.getParameter("uploadId"));
        } catch (IllegalArgumentException ex) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
            return;
        }

        // No body is read on commit, so there is no content-md5 check here.
        ObjectStoreGateway baseGateway = new ObjectStoreGateway(project, log);
        if (baseGateway.isBaseStorage()) {
            if (isPARControlRequest(req) || isAdminControlRequest(req)) {
                if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
                    return;
                }
                // Base storage commits through the gateway alone. The gateway's full PLSQLResponse
                // goes back through sendResponse rather than onSuccess.
                PLSQLResponse response = baseGateway.multipartCommitBase(uploadId);
                if (ObjectStoreGateway.sendFailureIfNotOk(response, resp)) {
                    return;
                }
                BAAS.Response.sendResponse(resp, response);
                return;
            }
            try {
                prepareSecurityContext(req, "multipart-commit");
                try (BAASEndUserSecurityContextProvider.EndUserScope ignored = securityContextProvider.setFor(conn)) {
                    if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
                        return;
                    }
                    PLSQLResponse response = baseGateway.multipartCommitBase(uploadId);
                    if (ObjectStoreGateway.sendFailureIfNotOk(response, resp)) {
                        return;
                    }
                    BAAS.Response.sendResponse(resp, response);
                }
            } catch (SQLException ex) {
                throw new InternalServerException(ex);
            } catch (Exception ex) {
                BAAS.Response.onError(resp, 500, "Unknown Server State!");
            }
            return;
        }

        OCIBucket bucket;
        try {
            bucket = bucket(matched.parameters().get("bucket"));
        } catch (BAASSecretHandlerProvider.GetException ex) {
            log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Failed to fetch OCI Bucket instance");
            return;
        } catch (IllegalArgumentException ex) {
            log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
            return;
        }

        if (isPARControlRequest(req) || isAdminControlRequest(req)) {
            // Same commit steps as below, but without an end-user scope, for requests authorized
            // by PAR or admin role.
            multipartCommitWithoutEusc(req, resp, baseGateway, bucket, objectPath, uploadId);
            return;
        }

        try {
            prepareSecurityContext(req, "multipart-commit");
        } catch (Exception ex) {
            log.warning(ex.getMessage());
            BAAS.Response.onError(resp, 500, "Unknown Server State!");
            return;
        }
        try (BAASEndUserSecurityContextProvider.EndUserScope ignored = securityContextProvider.setFor(conn)) {
            if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
                return;
            }
            // The part list sent to OCI comes from the locally recorded parts, not from OCI. Only
            // parts that passed multipartAdd are committed.
            PLSQLResponse partsResponse = baseGateway.multipartParts(uploadId);
            if (ObjectStoreGateway.sendFailureIfNotOk(partsResponse, resp)) {
                return;
            }
            JsonArray parts = partsResponse.getResponse().getJsonArray("parts");
            // A missing or empty "parts" array ends with 400 before OCI is called, so an upload
            // with no recorded parts is never committed.
            if (parts == null || parts.isEmpty()) {
                BAAS.Response.onError(resp, 400, "No uploaded multipart parts");
                return;
            }
            try {
                // The OCI commit runs first, so that multipartCommit can be handed OCI's commit
                // reply.
                JsonObject response = bucket.commitMultipartUpload(objectPath, uploadId, parts);
                if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.multipartCommit(uploadId, response), resp)) {
                    return;
                }
                BAAS.Response.onSuccess(resp, response);
            } catch (OCIException ex) {
                log.warning(ex.getLogMessage());
                BAAS.Response.onError(resp, ex.getStatusCode(), ex.getClientMessage());
            } catch (SignatureException ex) {
                log.warning("OCI credential processing failed");
                BAAS.Response.onError(resp, 500, "Could not process credentials");
            } catch (InterruptedException | IOException ex) {
                log.warning("OCI ObjectStore request failed");
                BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
            }
        } catch (SQLException ex) {
            log.warning("Unable to manage End User Security context!");
            throw new InternalServerException(ex);
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIObjectMultipartServlet doDelete");
        if (!authenticate(req, resp)) return;

        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        String objectPath = matched.parameters().get("resourcePath");
        String uploadId;
        try {
            uploadId = uploadId(req.getParameter("uploadId"));
        } catch (IllegalArgumentException ex) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
            return;
        }

        ObjectStoreGateway baseGateway = new ObjectStoreGateway(project, log);
        if (baseGateway.isBaseStorage()) {
            if (isPARControlRequest(req) || isAdminControlRequest(req)) {
                if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
                    return;
                }
                PLSQLResponse response = baseGateway.multipartAbort(uploadId);
                if (ObjectStoreGateway.sendFailureIfNotOk(response, resp)) {
                    return;
                }
                // Abort has no payload to return, so success is reported as {"success":1}.
                BAAS.Response.onSuccess(resp, Json.createObjectBuilder().add("success", 1).build());
                return;
            }
            try {
                prepareSecurityContext(req, "multipart-abort");
                try (BAASEndUserSecurityContextProvider.EndUserScope ignored = securityContextProvider.setFor(conn)) {
                    if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
                        return;
                    }
                    PLSQLResponse response = baseGateway.multipartAbort(uploadId);
                    if (ObjectStoreGateway.sendFailureIfNotOk(response, resp)) {
                        return;
                    }
                    BAAS.Response.onSuccess(resp, Json.createObjectBuilder().add("success", 1).build());
                }
            } catch (SQLException ex) {
                throw new InternalServerException(ex);
            } catch (Exception ex) {
                BAAS.Response.onError(resp, 500, "Unknown Server State!");
            }
            return;
        }

        OCIBucket bucket;
        try {
            bucket = bucket(matched.parameters().get("bucket"));
        } catch (BAASSecretHandlerProvider.GetException ex) {
            log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Failed to fetch OCI Bucket instance");
            return;
        } catch (IllegalArgumentException ex) {
            log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
            return;
        }

        if (isPARControlRequest(req) || isAdminControlRequest(req)) {
            multipartAbortWithoutEusc(req, resp, baseGateway, bucket, objectPath, uploadId);
            return;
        }

        try {
            prepareSecurityContext(req, "multipart-abort");
        } catch (Exception ex) {
            log.warning(ex.getMessage());
            BAAS.Response.onError(resp, 500, "Unknown Server State!");
            return;
        }
        try (BAASEndUserSecurityContextProvider.EndUserScope ignored = securityContextProvider.setFor(conn)) {
            if (ObjectStoreGateway.sendFailureIfNotOk(baseGateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
                return;
            }
            try {
                // OCI is aborted before local cleanup. A 404 means OCI no longer has the upload,
                // so the handler falls through and removes the local state anyway. Any other
                // failure returns early and leaves the local record in place.
                bucket.abortMultipartUpload(objectPath, uploadId);
            } catch (OCIException ex) {
                if (ex.getStatusCode() != HttpServletResponse.SC_NOT_FOUND) {
                    log.warning(ex.getLogMessage());
                    BAAS.Response.onError(resp, ex.getStatusCode(), ex.getClientMessage());
                    return;
                }
                log.fine("OCI multipart upload already absent; cleaning local multipart state");
            } catch (SignatureException ex) {
                log.warning("OCI credential processing failed");
                BAAS.Response.onError(resp, 500, "Could not process credentials");
                return;
            } catch (InterruptedException | IOException ex) {
                log.warning("OCI ObjectStore request failed");
                BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
                return;
            }

            // Reached only after a successful OCI abort or a 404 from it.
            PLSQLResponse cleanup = baseGateway.multipartAbort(uploadId);
            if (ObjectStoreGateway.sendFailureIfNotOk(cleanup, resp)) {
                return;
            }
            BAAS.Response.onSuccess(resp, Json.createObjectBuilder().add("success", 1).build());
        } catch (SQLException ex) {
            log.warning("Unable to manage End User Security context!");
            throw new InternalServerException(ex);
        }
    }

    // Only the public upload route runs the annotated verifiers.
    @Override
    protected boolean runAnnotatedVerifiers(PathTemplateMatch matched) {
        // A null match gives false, so the verifiers are skipped. PAR and admin routes rely on the
        // checks in authenticate instead.
        return matched != null && "controlUpload".equals(matched.name());
    }

    // Same add-part flow as the public OCI branch of doPut, but without a security scope. It
    // serves PAR and admin requests already authorized in authenticate.
    private void multipartAddWithoutEusc(HttpServletRequest req, HttpServletResponse resp,
                                         ObjectStoreGateway gateway, OCIBucket bucket,
                                         String objectPath, String uploadId, int partNumber,
                                         byte[] body) throws IOException {
        if (ObjectStoreGateway.sendFailureIfNotOk(gateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
            return;
        }
        try {
            JsonObject response = bucket.uploadMultipartPart(objectPath, uploadId, partNumber, body, requestHeaders(req));
            JsonObjectBuilder partMetadata = Json.createObjectBuilder(response);
            requestMetadata(req).forEach(partMetadata::add);
            if (ObjectStoreGateway.sendFailureIfNotOk(gateway.multipartAdd(uploadId, partNumber, partMetadata.build(), body), resp)) {
                return;
            }
            BAAS.Response.onSuccess(resp, response);
        } catch (OCIException ex) {
            log.warning(ex.getLogMessage());
            BAAS.Response.onError(resp, ex.getStatusCode(), ex.getClientMessage());
        } catch (SignatureException ex) {
            log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, 500, "Could not process credentials");
        } catch (InterruptedException | IOException ex) {
            log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
        }
    }

    // Commit flow for PAR and admin requests on OCI storage. It checks the upload, reads the
    // locally recorded parts, rejects an empty list with 400, commits in OCI, then passes OCI's
    // reply to multipartCommit.
    private void multipartCommitWithoutEusc(HttpServletRequest req, HttpServletResponse resp,
                                            ObjectStoreGateway gateway, OCIBucket bucket,
                                            String objectPath, String uploadId) throws IOException {
        if (ObjectStoreGateway.sendFailureIfNotOk(gateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
            return;
        }
        PLSQLResponse partsResponse = gateway.multipartParts(uploadId);
        if (ObjectStoreGateway.sendFailureIfNotOk(partsResponse, resp)) {
            return;
        }
        JsonArray parts = partsResponse.getResponse().getJsonArray("parts");
        if (parts == null || parts.isEmpty()) {
            BAAS.Response.onError(resp, 400, "No uploaded multipart parts");
            return;
        }
        try {
            JsonObject response = bucket.commitMultipartUpload(objectPath, uploadId, parts);
            if (ObjectStoreGateway.sendFailureIfNotOk(gateway.multipartCommit(uploadId, response), resp)) {
                return;
            }
            BAAS.Response.onSuccess(resp, response);
        } catch (OCIException ex) {
            log.warning(ex.getLogMessage());
            BAAS.Response.onError(resp, ex.getStatusCode(), ex.getClientMessage());
        } catch (SignatureException ex) {
            log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, 500, "Could not process credentials");
        } catch (InterruptedException | IOException ex) {
            log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
        }
    }

    // Abort flow for PAR and admin requests on OCI storage. As in doDelete, an OCI 404 still leads
    // to local cleanup, while any other OCI failure returns before it.
    private void multipartAbortWithoutEusc(HttpServletRequest req, HttpServletResponse resp,
                                           ObjectStoreGateway gateway, OCIBucket bucket,
                                           String objectPath, String uploadId) throws IOException {
        if (ObjectStoreGateway.sendFailureIfNotOk(gateway.getMultipartUploadDetails(uploadId, objectPath), resp)) {
            return;
        }
        try {
            bucket.abortMultipartUpload(objectPath, uploadId);
        } catch (OCIException ex) {
            if (ex.getStatusCode() != HttpServletResponse.SC_NOT_FOUND) {
                log.warning(ex.getLogMessage());
                BAAS.Response.onError(resp, ex.getStatusCode(), ex.getClientMessage());
                return;
            }
            log.fine("OCI multipart upload already absent; cleaning local multipart state");
        } catch (SignatureException ex) {
            log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, 500, "Could not process credentials");
            return;
        } catch (InterruptedException | IOException ex) {
            log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
            return;
        }
        PLSQLResponse cleanup = gateway.multipartAbort(uploadId);
        if (ObjectStoreGateway.sendFailureIfNotOk(cleanup, resp)) {
            return;
        }
        BAAS.Response.onSuccess(resp, Json.createObjectBuilder().add("success", 1).build());
    }

    // Chooses the check by route name and writes any error response itself, returning false so the
    // caller can stop. On the PAR route, par_id and resourcePath must resolve to signed-URL
    // details. On the admin route the caller needs DEVELOPER access to the project, else 403. On
    // the public route the token must validate, and any exception yields 401.
    private boolean authenticate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        if ("controlUploadPAR".equals(matched.name())) {
            ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);
            PLSQLResponse details = gateway.getSignedUrlDetails(matched.parameters().get("par_id"), matched.parameters().get("resourcePath"));
            if (ObjectStoreGateway.sendFailureIfNotOk(details, resp)) {
                return false;
            }
            String accessType = details.getResponse().getString("access_type");
            // The comparison is exact and case-sensitive, and any other access type is refused
            // with 403.
            if (!"ObjectWrite".equals(accessType)) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "Pre-authenticated request does not allow object write");
                return false;
            }
            return true;
        }

        if ("controlUploadAdmin".equals(matched.name())) {
            if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
                return false;
            }
            return true;
        }

        try {
            // Keeps the validated auth stream so prepareSecurityContext can read its "auth" object
            // later. This is why authenticate must run before prepareSecurityContext in every
            // handler.
            authStream = BAAS.Request.getAuthIfValid(conn, log, req);
            return true;
        } catch (Exception ex) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
            return false;
        }
    }

    // Both helpers re-read the matched template on each call. Every handler uses them to send PAR
    // and admin routes down the paths without an end-user scope.
    private boolean isPARControlRequest(HttpServletRequest req) {
        return "controlUploadPAR".equals(pathTemplates.matchedTemplate(req).name());
    }

    private boolean isAdminControlRequest(HttpServletRequest req) {
        return "controlUploadAdmin".equals(pathTemplates.matchedTemplate(req).name());
    }

    // Accepts only a positive integer: null, 0 or -3 throw IllegalArgumentException. Text such as
    // "1.5" makes parseInt throw NumberFormatException, which doPut catches as an
    // IllegalArgumentException too. No upper bound is checked here.
    private static int partNumber(String rawPartNumber) {
        if (rawPartNumber == null) {
            throw new IllegalArgumentException("Invalid/Missing part number");
        }
        int partNumber = Integer.parseInt(rawPartNumber);
        if (partNumber <= 0) {
            throw new IllegalArgumentException("Invalid/Missing part number");
        }
        return partNumber;
    }

    // Only null is rejected. Any other value is passed on unchanged, and getMultipartUploadDetails
    // decides whether the upload is known.
    private static String uploadId(String rawUploadId) {
        if (rawUploadId == null) {
            throw new IllegalArgumentException("Missing uploadId");
        }
        return rawUploadId;
    }

    // Maps every request header name to getHeader's value, which is only the first value of a
    // repeated header. If a name appears twice in the enumeration, the later entry wins. The map
    // is forwarded to OCI as part-upload headers and is also the input to requestMetadata.
    private static Map<String, String> requestHeaders(HttpServletRequest req) {
        return new HashMap<>(Collections.list(req.getHeaderNames())
                .stream()
                .collect(Collectors.toMap(name -> name, req::getHeader, (left, right) -> right)));
    }

    // Keeps only content-, opc- and x-oci- headers, with lower-cased names.
    private static JsonObject requestMetadata(HttpServletRequest req) {
        JsonObjectBuilder metadata = Json.createObjectBuilder();
        requestHeaders(req).forEach((name, value) -> {
            // Locale.ROOT keeps the lowering independent of the server locale, so the prefixes
            // match the same way on every host. Names that differ only in case collapse to one
            // key, and the last one added wins under JsonObjectBuilder.add.
            String normalized = name.toLowerCase(Locale.ROOT);
            if (normalized.startsWith("content-") || normalized.startsWith("opc-") || normalized.startsWith("x-oci-")) {
                metadata.add(normalized, value);
            }
        });
        return metadata.build();
    }

    private OCIBucket bucket(String bucketName) throws BAASSecretHandlerProvider.GetException {
        // Builds a fresh bucket client per request from the project, crypto agent and HTTP
        // clients. The handlers map a GetException here to 404 and an IllegalArgumentException to
        // 500.
        return new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);
    }

    private void prepareSecurityContext(HttpServletRequest req, String operation) throws Exception {
        // Relies on authenticate having run on this request; if authStream is null, auth is passed
        // as null. The operation object looks like {"service":"objs","operation":"multipart-add"}.
        // Projects with auth type "e-idcs" also pass the bearer token to prepareAttributes. The
        // attributes take effect only when the caller opens setFor on conn.
        if (securityContextProvider == null) throw new Exception("Failed to initialize request context");
        JsonObject auth = (authStream == null) ? null : BAAS.Request.readBody(authStream).getJsonObject("auth");
        JsonObject opObject = Json.createObjectBuilder()
                .add("service", "objs")
                .add("operation", operation)
                .build();
        if ("e-idcs".equals(project.getAuthType()))
            securityContextProvider.prepareAttributes(project, BAAS.Request.getBearerToken(req), auth, opObject);
        else
            securityContextProvider.prepareAttributes(project, auth, opObject);
    }
}
