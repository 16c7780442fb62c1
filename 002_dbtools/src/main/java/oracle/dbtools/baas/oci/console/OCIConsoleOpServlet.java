/*
 * Serves the storage panel's object requests: download, upload (single-shot or starting a
 * multipart upload), delete and rename, each gated first by the caller's project role. Every
 * handler checks the project's "project_tag"; "COLLECTION" projects skip the gateway and talk
 * straight to an OCIBucket built from the project, while other projects first call an
 * ObjectStoreGateway. That gateway either completes the operation itself when it reports base
 * storage, or runs ahead of the matching OCIBucket call. When that later OCI step fails, the
 * shared connection is passed to rollbackAfterOCIFailure before the error reply is sent.
 */
package oracle.dbtools.baas.oci.console;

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

/**
 * Only the "common" template carries a :bucket segment, which is why doPost enters
 * startMultipartUpload only when "common" matched. Both templates define resourcePath, so
 * objectPath works for either.
 */
@Dispatches({
  @PathTemplate(name = "resources", value = "/_/baas-panel/storage/:project_id/o/:resourcePath"),
  @PathTemplate(name = "common", value = "/_/baas-panel/storage/:project_id/b/:bucket/o/:resourcePath*")
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class OCIConsoleOpServlet extends BAASOperationServlet {

  // Upload cap of 16 * 1024 * 1024 = 16,777,216 bytes, passed to readBodyBytes by both single-shot
  // upload paths. The whole body is held in memory as a byte array, and a larger body is answered
  // with 413.
  static final int MAX_OBJECT_BYTES = 16 * 1024 * 1024;
  // crypto and httpClients are used only to feed OCIBucket.Builder, so every request that reaches
  // OCI builds its own bucket client.
  private final CryptoAgent crypto;
  private final BAASHttpClients httpClients;
  // Shared 403 message for every handler whose role check fails.
  private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

  private static final long serialVersionUID = -7147812646598104520L;

  // Injected constructor; conn, log and pathTemplates go to the superclass, and the handlers below
  // use them as the inherited fields conn, log and pathTemplates.
  @Inject
  OCIConsoleOpServlet(Log log, Connection conn, PathTemplates pathTemplates,
      CryptoAgent crypto, BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    this.crypto = crypto;
    this.httpClients = httpClients;
  }

  // Download needs only VIEWER access, while every other verb needs DEVELOPER. For non-collection
  // projects the gateway is asked for the object first, and its answer decides whether the bytes
  // come from base storage or from OCI.
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    log.fine("BaaS OCIConsoleOpServlet doGet: DownloadFile");

    if (!BAASProjectRoleAccess.canAccess(this.project, BAASProjectRoleAccess.Permission.VIEWER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    if ("COLLECTION".equals(project.getProjectInfo().getString("project_tag"))) {
      resourcesGet(req, resp);
      return;
    }

    String filePath = objectPath(req);
    ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);
    PLSQLResponse metadata = gateway.getObject(filePath);
    // metadata_only=true returns the gateway reply before sendFailureIfNotOk runs, so a failed
    // lookup is passed through sendResponse as it came rather than being rewritten.
    boolean onlyMetadata = "true".equals(req.getParameter("metadata_only"));
    if (onlyMetadata) {
      BAAS.Response.sendResponse(resp, metadata);
      return;
    }
    if (ObjectStoreGateway.sendFailureIfNotOk(metadata, resp)) {
      return;
    }

    // Base storage writes the object straight into resp. An error reply is only attempted when the
    // status is not 200 and nothing has been committed yet, because once headers have gone out the
    // response can no longer be replaced.
    if (gateway.isBaseStorage()) {
      PLSQLResponse response = gateway.streamBaseObject(filePath, resp);
      if (response.getStatusCode() != 200 && !resp.isCommitted()) {
        BAAS.Response.sendResponse(resp, response);
      }
      return;
    }

    // Exception mapping shared by the OCI paths: missing secrets use the exception's own code,
    // OCIException uses its status and client message, credential signing and bad configuration
    // give 500, and interrupted or I/O failures give 502.
    try {
      OCIBucket.DownloadResponse opResponse = bucket().downloadObject(filePath);
      BAAS.Response.onSuccess(resp, opResponse.data, opResponse.headers);
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
    }
  }


  // Collection-project download that bypasses the gateway. The bucket is built in its own try so
  // builder failures (GetException, IllegalArgumentException) are answered before any OCI call,
  // leaving the second try to handle only request-time errors.
  private void resourcesGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String filePath = matched.parameters().get("resourcePath");

    OCIBucket bucket;
    try {
      bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }

    // With metadata_only=true only bucket.getMetadata is called and its JSON is returned;
    // otherwise the object data is sent with the headers OCI returned.
    boolean onlyMetadata = "true".equals(req.getParameter("metadata_only"));
    try {
      if (onlyMetadata) {
        JsonObject obj = bucket.getMetadata(filePath);
        log.info("getMetadata finished");
        BAAS.Response.onSuccess(resp, obj);
      } else {
        OCIBucket.DownloadResponse obj = bucket.downloadObject(filePath);
        BAAS.Response.onSuccess(resp, obj.data, obj.headers);
      }
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    }
  }

  // Upload needs DEVELOPER access. A request is treated as a multipart start only when the
  // "common" template matched and opc-multipart is "true"; every other upload is read whole, up to
  // MAX_OBJECT_BYTES.
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    log.info("BaaS OCIConsoleOpServlet doPost: UploadFile");

    if (!BAASProjectRoleAccess.canAccess(this.project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    if ("COLLECTION".equals(project.getProjectInfo().getString("project_tag"))) {
      resourcesPost(req, resp);
      return;
    }

    String filePath = objectPath(req);
    if ("common".equals(pathTemplates.matchedTemplate(req).name())
        && isMultipartRequest(req)) {
      startMultipartUpload(req, resp, filePath);
      return;
    }
    byte[] body;
    try {
      body = BAAS.Request.readBodyBytes(req, MAX_OBJECT_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
      return;
    }
    // requestHeaders returns a mutable copy, which matters because this map is changed below with
    // putIfAbsent and put.
    Map<String, String> headers = requestHeaders(req);
    String contentType = req.getContentType() == null
        ? "application/octet-stream" : req.getContentType();
    // Adds the entry under the lowercase key "content-type" only when no entry with exactly that
    // key exists. A missing request content type falls back to application/octet-stream.
    headers.putIfAbsent("content-type", contentType);

    ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);
    // Base storage stores the bytes through the gateway alone. Its reply fields objectName,
    // contentMd5, contentType and size are reshaped into {name, metadata:{md5Hash, contentType,
    // size}} for the client.
    if (gateway.isBaseStorage()) {
      PLSQLResponse baseResponse = gateway.putBaseObject(filePath, headers, body);
      if (ObjectStoreGateway.sendFailureIfNotOk(baseResponse, resp)) {
        return;
      }
      JsonObject baseObject = baseResponse.getResponse();
      BAAS.Response.onSuccess(resp, Json.createObjectBuilder()
          .add("name", baseObject.getString("objectName"))
          .add("metadata", Json.createObjectBuilder()
              .add("md5Hash", baseObject.getString("contentMd5"))
              .add("contentType", baseObject.getString("contentType"))
              .add("size", baseObject.getInt("size")))
          .build());
      return;
    }

    // The gateway's pre-upload step must succeed before anything is sent to OCI. The contentMd5 it
    // returns becomes the Content-MD5 header on the OCI put.
    PLSQLResponse beforeResponse = gateway.putObjectBefore(filePath, headers, body);
    if (ObjectStoreGateway.sendFailureIfNotOk(beforeResponse, resp)) {
      return;
    }
    headers.put("Content-MD5", beforeResponse.getResponse().getString("contentMd5"));

    // After OCI accepts the object, putObjectAfter is given OCI's reply. If that step fails, its
    // failure is sent instead of the OCI success. Every exception branch below rolls back the
    // connection, because putObjectBefore has already run.
    try {
      JsonObject opResponse = bucket()
          .putObject(filePath, new ByteArrayInputStream(body), contentType, headers);
      if (ObjectStoreGateway.sendFailureIfNotOk(
          gateway.putObjectAfter(filePath, opResponse), resp)) {
        return;
      }
      BAAS.Response.onSuccess(resp, opResponse);
    } catch (BAASSecretHandlerProvider.GetException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
    } catch (OCIException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    } catch (IllegalArgumentException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
    }
  }

  // Collection-project upload: the bucket is built first, then the capped body is read, then the
  // object goes to OCI with no gateway steps and no Content-MD5 header.
  private void resourcesPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String filePath = matched.parameters().get("resourcePath");

    OCIBucket bucket;
    try {
      bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }

    byte[] body;
    try {
      body = BAAS.Request.readBodyBytes(req, MAX_OBJECT_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
      return;
    }
    try {
      // Header map built from every request header name with its first value via getHeader, and
      // passed unchanged to putObject.
      Map<String, String> headers = Collections.list(req.getHeaderNames())
          .stream().collect(Collectors.toMap(h -> h, h -> req.getHeader(h)));
      String contentType = req.getContentType() == null
          ? "application/octet-stream" : req.getContentType();
      JsonObject opResponse = bucket.putObject(filePath, new ByteArrayInputStream(body), contentType, headers);
      BAAS.Response.onSuccess(resp, opResponse);
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    }
  }

  // Starts a multipart upload in the bucket named in the path. The gateway's before step runs
  // ahead of the start and its after step runs after it. The record given to the after step is the
  // request metadata plus a multipartId.
  private void startMultipartUpload(HttpServletRequest req, HttpServletResponse resp, String objectPath)
      throws IOException {
    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String bucketName = matched.parameters().get("bucket");
    ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);
    JsonObject requestMetadata = multipartRequestMetadata(req, objectPath, bucketName);
    // For base storage no OCI call is made: the upload id is a random UUID made here, stored as
    // multipartId, and returned to the client as {"uploadId": ...}.
    if (gateway.isBaseStorage()) {
      String uploadId = UUID.randomUUID().toString();
      if (ObjectStoreGateway.sendFailureIfNotOk(
          gateway.createMultipartUploadBefore(objectPath, requestMetadata), resp)) {
        return;
      }
      JsonObject localRecord = Json.createObjectBuilder(requestMetadata)
          .add("multipartId", uploadId)
          .build();
      if (ObjectStoreGateway.sendFailureIfNotOk(
          gateway.createMultipartUploadAfter(objectPath, localRecord), resp)) {
        return;
      }
      BAAS.Response.onSuccess(resp, Json.createObjectBuilder()
          .add("uploadId", uploadId)
          .build());
      return;
    }

    // The bucket is built before createMultipartUploadBefore runs, so a builder failure returns
    // without needing a rollback.
    OCIBucket bucket;
    try {
      bucket = bucket(bucketName);
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }
    if (ObjectStoreGateway.sendFailureIfNotOk(
        gateway.createMultipartUploadBefore(objectPath, requestMetadata), resp)) {
      return;
    }
    // The OCI reply's uploadId becomes multipartId, and the full reply is kept under "ociResponse"
    // in the local record. The client receives OCI's reply unchanged, and only failures after the
    // before step roll back the connection.
    try {
      JsonObject response = bucket.startMultipartUploadNoPAR(requestMetadata);
      JsonObject localRecord = Json.createObjectBuilder(requestMetadata)
          .add("multipartId", response.getString("uploadId"))
          .add("ociResponse", response)
          .build();
      if (ObjectStoreGateway.sendFailureIfNotOk(
          gateway.createMultipartUploadAfter(objectPath, localRecord), resp)) {
        return;
      }
      BAAS.Response.onSuccess(resp, response);
    } catch (OCIException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    }
  }

  // Delete runs gateway.deleteObject first; its failure ends the request before OCI is touched.
  // Base storage finishes there, otherwise the OCI object is deleted and any failure rolls back
  // the connection.
  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    log.fine("BaaS OCIConsoleOpServlet doDelete: DeleteFile");

    if (!BAASProjectRoleAccess.canAccess(this.project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    if ("COLLECTION".equals(project.getProjectInfo().getString("project_tag"))) {
      resourcesDelete(req, resp);
      return;
    }

    String filePath = objectPath(req);
    ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);
    if (ObjectStoreGateway.sendFailureIfNotOk(gateway.deleteObject(filePath), resp)) {
      return;
    }
    if (gateway.isBaseStorage()) {
      // The success body is the literal JSON {"success":1}, shared by the delete and rename
      // handlers.
      BAAS.Response.onSuccess(resp, "{\"success\":1}");
      return;
    }

    try {
      bucket().deleteObject(filePath);
      BAAS.Response.onSuccess(resp, "{\"success\":1}");
    } catch (BAASSecretHandlerProvider.GetException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
    } catch (OCIException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    } catch (IllegalArgumentException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
    }
  }

  // Collection-project delete: build the bucket, then delete through OCI with no gateway step and
  // no rollback.
  private void resourcesDelete(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String filePath = matched.parameters().get("resourcePath");

    OCIBucket bucket;
    try {
      bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }

    try {
      bucket.deleteObject(filePath);
      BAAS.Response.onSuccess(resp, "{\"success\":1}");
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    }
  }

  // Rename (move) needs DEVELOPER access and takes the target from the JSON body field NEWPATH.
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    log.fine("BaaS OCIConsoleOpServlet doPut: MoveFile");

    if (!BAASProjectRoleAccess.canAccess(this.project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    if ("COLLECTION".equals(project.getProjectInfo().getString("project_tag"))) {
      resourcesPut(req, resp);
      return;
    }

    String filePath = objectPath(req);
    String newPath = null;

    // Only NullPointerException becomes a 400; jakarta.json's JsonObject.getString throws it when
    // NEWPATH has no mapping.
    try {
      JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
      newPath = reqBody.getString("NEWPATH");
    } catch (NullPointerException e) {
      BAAS.Response.onError(resp, 400, "Invalid Request Body");
      return;
    }

    ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);
    // gateway.moveObject runs before the OCI rename, so an OCI failure in the try below rolls back
    // the connection.
    if (ObjectStoreGateway.sendFailureIfNotOk(gateway.moveObject(filePath, newPath), resp)) {
      return;
    }
    if (gateway.isBaseStorage()) {
      BAAS.Response.onSuccess(resp, "{\"success\":1}");
      return;
    }

    try {
      bucket().renameObject(filePath, newPath);
      BAAS.Response.onSuccess(resp, "{\"success\":1}");
    } catch (BAASSecretHandlerProvider.GetException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
    } catch (OCIException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    } catch (IllegalArgumentException e) {
      ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
    }
  }

  // Collection-project rename: the bucket is built first, NEWPATH is read from the JSON body next,
  // and renameObject is then called with no gateway step.
  private void resourcesPut(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String filePath = matched.parameters().get("resourcePath");

    OCIBucket bucket;
    String newPath;
    try {
      bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
      newPath = null;
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }

    try {
      JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
      newPath = reqBody.getString("NEWPATH");
    } catch (NullPointerException e) {
      BAAS.Response.onError(resp, 400, "Invalid Request Body");
      return;
    }

    try {
      bucket.renameObject(filePath, newPath);
      BAAS.Response.onSuccess(resp, "{\"success\":1}");
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    }
  }

  // Returns the resourcePath parameter of whichever template matched; with "common" this is the
  // part after /o/.
  private String objectPath(HttpServletRequest req) {
    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    return matched.parameters().get("resourcePath");
  }

  // Builds one entry per header name with getHeader's value, keeping the later entry if a name
  // repeats. The result is copied into a HashMap because Collectors.toMap makes no promise that
  // its map is mutable.
  private static Map<String, String> requestHeaders(HttpServletRequest req) {
    return new HashMap<>(Collections.list(req.getHeaderNames()).stream()
        .collect(Collectors.toMap(name -> name, req::getHeader, (left, right) -> right)));
  }

  // An absent opc-multipart header makes getHeader return null, and equalsIgnoreCase(null) is
  // false, so only a value such as "true" or "TRUE" selects multipart.
  private static boolean isMultipartRequest(HttpServletRequest req) {
    return "true".equalsIgnoreCase(req.getHeader("opc-multipart"));
  }

  // Builds {path, bucket, metadata}. The metadata comes from the gateway helper, using all request
  // headers and the content type (application/octet-stream if none was sent). The same object is
  // given to createMultipartUploadBefore and to OCI's startMultipartUploadNoPAR.
  private static JsonObject multipartRequestMetadata(HttpServletRequest req, String objectPath, String bucketName) {
    String contentType = req.getContentType() == null
        ? "application/octet-stream" : req.getContentType();
    return Json.createObjectBuilder()
        .add("path", objectPath)
        .add("bucket", bucketName)
        .add("metadata", ObjectStoreGateway
            .multipartCreateMetadata(requestHeaders(req), contentType))
        .build();
  }

  // Builds a new OCIBucket on every call with the builder's no-argument build(). Callers also
  // catch IllegalArgumentException from it.
  private OCIBucket bucket() throws BAASSecretHandlerProvider.GetException {
    return new OCIBucket.Builder(project, log, crypto, httpClients).build();
  }

  // Variant used only by startMultipartUpload; passes the bucket name taken from the path to
  // build(bucketName).
  private OCIBucket bucket(String bucketName)
      throws BAASSecretHandlerProvider.GetException {
    return new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);
  }

}
