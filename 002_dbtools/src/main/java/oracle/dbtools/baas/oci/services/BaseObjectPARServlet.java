/*
 * Serves reads and writes of stored objects through pre-authenticated request ids. Each request
 * first resolves the PAR id and URL path with ObjectStoreGateway.getSignedUrlDetails, then checks
 * the returned access_type. After that it works on the object_path the grant names. Reads either
 * return stored metadata or stream the object into the response. Writes buffer the whole body,
 * then either store it through the gateway for base storage or wrap an OCI bucket upload in
 * putObjectBefore and putObjectAfter, rolling back the connection when the OCI step throws. An
 * opc-multipart header turns a write into starting a multipart upload, which follows the same
 * before/after order.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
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

/**
 * Servlet handler for Pre-Authenticated Request (PAR) access to object data.
 * Access is granted via a PAR id.
 * This handler supports both 'ObjectRead' and 'ObjectWrite' access types.
 * 
 * Routes:
 *   GET /_/baas-services/storage/:project_id/b/:bucket/par/:par_id/o/:resourcePath*
 *   PUT /_/baas-services/storage/:project_id/b/:bucket/par/:par_id/o/:resourcePath*
 */
@Dispatches(
    @PathTemplate(
        name="basePar",
        value="/_/baas-services/storage/:project_id/b/:bucket/par/:par_id/o/:resourcePath*",
        methods={"GET", "PUT"}
    )
)
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BaseObjectPARServlet extends BAASOperationServlet {
	
    // Both fields are used only to build OCIBucket instances on the OCI storage path; the base
    // storage path never touches them.
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;

    @Inject
    BaseObjectPARServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The par_id and resourcePath names must match the placeholders in the @PathTemplate
        // value, or these lookups come back without the value.
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        String parId = match.parameters().get("par_id");
        String objectPath = match.parameters().get("resourcePath");
        // Only the exact lowercase string "true" selects metadata mode, so "TRUE", "1" or a
        // missing parameter all stream the object body.
        boolean metadataOnly = "true".equals(req.getParameter("metadata_only"));

        // A fresh gateway is built per request from the inherited project and log, so no gateway
        // state carries between requests.
        ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);

        // Look up the PAR details for this resource
        PLSQLResponse validateResp = gateway.getSignedUrlDetails(parId, objectPath);

        // sendFailureIfNotOk returns true once it has already written an error response, so the
        // handler must stop here to avoid writing twice.
        if (ObjectStoreGateway.sendFailureIfNotOk(validateResp, resp)) {
            return;
        }

        JsonObject response = validateResp.getResponse();
        // A grant issued for writing gets 403 here even when its path matches. getString throws if
        // access_type is absent or not a JSON string.
        if (!"ObjectRead".equals(response.getString("access_type"))) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "Pre-authenticated request does not allow object read");
            return;
        }

        // The object read is the one the grant names, not the raw resourcePath from the URL.
        String baasFullPath = response.getString("object_path");

        PLSQLResponse getResp;
        if (metadataOnly) {
            getResp = gateway.getObject(baasFullPath);
        } else {
            getResp = gateway.streamBaseObject(baasFullPath, resp);
        }

        // If streamBaseObject already wrote to the response stream, we cannot send another response.
        // We only send response if it was an error returned by the gateway without committing the response.
        if (metadataOnly || (getResp.getStatusCode() != HttpServletResponse.SC_OK && !resp.isCommitted())) {
            BAAS.Response.sendResponse(resp, getResp);
        }
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // PUT reuses the POST handler, so both verbs get the same grant check, multipart switch
        // and upload flow.
        doPost(req, resp);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        String parId = match.parameters().get("par_id");
        String objectPath = match.parameters().get("resourcePath");

        ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);

        // Verify PAR status before anything else
        PLSQLResponse validateResp = gateway.getSignedUrlDetails(parId, objectPath);
        if (ObjectStoreGateway.sendFailureIfNotOk(validateResp, resp)) {
            return;
        }

        JsonObject response = validateResp.getResponse();
        if (!"ObjectWrite".equals(response.getString("access_type"))) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "Pre-authenticated request does not allow object write");
            return;
        }

        // Handle multipart initiation for PAR
        if ("true".equalsIgnoreCase(req.getHeader("opc-multipart"))) {
            startMultipartUpload(req, resp, match, response, gateway);
            return;
        }

        byte[] data;
        try {
            // Bodies larger than MAX_UPLOAD_BYTES (16 MB) get 413 and nothing is stored.
            data = BAAS.Request.readBodyBytes(req, ObjectStoreGateway.MAX_UPLOAD_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
            return;
        }

        String baasPath = response.getString("object_path");
        // The map is a mutable HashMap with case-sensitive keys. putIfAbsent only keeps a client
        // value stored under the exact key "content-type".
        Map<String, String> ociMetadata = requestHeaders(req);
        // With no request Content-Type, application/octet-stream is stored and later passed to
        // OCI.
        String contentType = req.getContentType() == null ? "application/octet-stream" : req.getContentType();
        ociMetadata.putIfAbsent("content-type", contentType);

        if (gateway.isBaseStorage()) {
            PLSQLResponse storeResp = gateway.putBaseObject(baasPath, ociMetadata, data);
            if (ObjectStoreGateway.sendFailureIfNotOk(storeResp, resp)) {
                return;
            }

            // The gateway's fields are reshaped into name plus metadata {md5Hash, contentType,
            // size}. getInt requires size to be a JSON number.
            JsonObject meta = storeResp.getResponse();
            JsonObject ociResponse = Json.createObjectBuilder()
                    .add("name", meta.getString("objectName"))
                    .add("metadata", Json.createObjectBuilder()
                            .add("md5Hash", meta.getString("contentMd5"))
                            .add("contentType", meta.getString("contentType"))
                            .add("size", meta.getInt("size")))
                    .build();

            BAAS.Response.onSuccess(resp, ociResponse);
            return;
        }

        // Resolve OCI bucket configuration for OCI storage path
        OCIBucket ociBucket = null;
        try {
            OCIBucket.Builder bucketBuilder = new OCIBucket.Builder(project, log, crypto, httpClients);
            // The bucket comes from the URL path parameter, while the object path comes from the
            // grant.
            ociBucket = bucketBuilder.build(match.parameters().get("bucket"));
        } catch (BAASSecretHandlerProvider.GetException e) {
            // No rollback is needed in these two catches because no metadata step has run yet on
            // this path.
            log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
            return;
        } catch (IllegalArgumentException e) {
            log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process OCI Bucket instance");
            return;
        }

        // The metadata step must run before the OCI call, because its contentMd5 is sent to OCI as
        // the Content-MD5 header.
        PLSQLResponse validateUploadResp = gateway.putObjectBefore(baasPath, ociMetadata, data);
        if (ObjectStoreGateway.sendFailureIfNotOk(validateUploadResp, resp)) {
            return;
        }

        JsonObject finalResponse = validateUploadResp.getResponse();
        // put replaces any client-sent header stored under the exact key Content-MD5 with the
        // gateway's value.
        ociMetadata.put("Content-MD5", finalResponse.getString("contentMd5"));

        // Upload to OCI
        try {
            // The buffered bytes are wrapped in a new stream, and contentType is passed separately
            // as well as inside the metadata map.
            JsonObject ociResponse = ociBucket.putObject(
                    baasPath,
                    new ByteArrayInputStream(data),
                    contentType,
                    ociMetadata);

            // Register successful upload in BaaS metadata
            if (ObjectStoreGateway.sendFailureIfNotOk(gateway.putObjectAfter(baasPath, ociResponse), resp)) {
                return;
            }

            BAAS.Response.onSuccess(resp, ociResponse);

        } catch (OCIException e) {
            // OCI operation failed - roll back the metadata changes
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

    // The grant's object_path, the URL bucket and metadata built from headers and content type go
    // into one request object. That object is sent to createMultipartUploadBefore and, with a
    // multipartId added, to createMultipartUploadAfter.
    private void startMultipartUpload(HttpServletRequest req, HttpServletResponse resp, PathTemplateMatch match, JsonObject validatedGrant, ObjectStoreGateway gateway) throws IOException {
        String baasPath = validatedGrant.getString("object_path");

        JsonObject requestObj = Json.createObjectBuilder()
                .add("path", baasPath)
                .add("bucket", match.parameters().get("bucket"))
                .add("metadata", ObjectStoreGateway.multipartCreateMetadata(
                        requestHeaders(req),
                        req.getContentType() == null ? "application/octet-stream" : req.getContentType()))
                .build();

        // If the before step fails, its error is already written and nothing needs rolling back.
        if (ObjectStoreGateway.sendFailureIfNotOk(gateway.createMultipartUploadBefore(baasPath, requestObj), resp)) {
            return;
        }

        if (gateway.isBaseStorage()) {
            // Base storage has no external upload service, so a random UUID becomes the upload id
            // returned to the client as uploadId.
            String multipartId = UUID.randomUUID().toString();
            JsonObject commitRequest = Json.createObjectBuilder(requestObj)
                    .add("multipartId", multipartId)
                    .build();
            // The success body is written only when the after step succeeds. Otherwise
            // sendFailureIfNotOk has written the error, and either way the method returns.
            if (!ObjectStoreGateway.sendFailureIfNotOk(gateway.createMultipartUploadAfter(baasPath, commitRequest), resp)) {
                JsonObject ociInterfaceResponse = Json.createObjectBuilder()
                        .add("uploadId", multipartId)
                        .build();
                BAAS.Response.onSuccess(resp, ociInterfaceResponse);
            }
            return;
        }

        OCIBucket ociBucket = null;
        try {
            OCIBucket.Builder bucketBuilder = new OCIBucket.Builder(project, log, crypto, httpClients);
            ociBucket = bucketBuilder.build(match.parameters().get("bucket"));
        } catch (BAASSecretHandlerProvider.GetException e) {
            // Unlike the single upload path, this one rolls back because
            // createMultipartUploadBefore has already run on the connection.
            ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
            BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
            return;
        } catch (IllegalArgumentException e) {
            ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process OCI Bucket instance");
            return;
        }

        try {
            // OCI's uploadId is stored as multipartId together with OCI's full response, and the
            // client gets OCI's response unchanged.
            JsonObject uploadResponse = ociBucket.startMultipartUploadNoPAR(requestObj);
            JsonObject ociCommit = Json.createObjectBuilder(requestObj)
                    .add("multipartId", uploadResponse.getString("uploadId"))
                    .add("ociResponse", uploadResponse)
                    .build();
            if (!ObjectStoreGateway.sendFailureIfNotOk(gateway.createMultipartUploadAfter(baasPath, ociCommit), resp)) {
                BAAS.Response.onSuccess(resp, uploadResponse);
            }
        } catch (OCIException e) {
            ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
        } catch (SignatureException e) {
            ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
        } catch (InterruptedException | IOException e) {
            ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY, "Gate Error contacting ObjectStore!");
        }
    }

    // Every header name maps to getHeader, which gives one value per name. A duplicate name is
    // kept once, with the later value winning. The result is a HashMap so callers can add or
    // replace entries.
    private static Map<String, String> requestHeaders(HttpServletRequest req) {
        return Collections.list(req.getHeaderNames()).stream()
                .collect(Collectors.toMap(
                        name -> name,
                        req::getHeader,
                        (left, right) -> right,
                        HashMap::new));
    }
}
