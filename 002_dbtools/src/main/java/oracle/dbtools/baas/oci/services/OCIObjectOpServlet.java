/*
 * Serves object storage requests for a project over two route shapes and answers with JSON,
 * streamed object data or an error status. The "resources" route reads the bucket and path from a
 * JSON header, checks persisted CEL rules here, and then calls the OCI bucket directly. The
 * "common" route takes the bucket and path from the URL and lets ObjectStoreGateway decide the
 * backend. Base storage is served entirely through gateway calls; otherwise a gateway "before"
 * call runs, then the OCI call, then an "after" call, with a rollback if OCI fails. Both routes
 * first validate the auth token and keep its stream in an instance field that
 * prepareSecurityContext reads later, so authentication must come first.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASServiceDocumentCelAuthorizer;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.eusc.BAASEndUserSecurityContextProvider;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.baas.oci.ObjectStoreGateway;
import oracle.dbtools.cel.CelDAO;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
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
 * Servlet for both routes. doPost, doGet and doDelete each read the matched template name and hand
 * the request to that method's resources or common handler; only those two names are dispatched.
 */
@Dispatches({
  @PathTemplate(
      name = "resources",
      value = "/_/baas-services/oci-objs/:project_id/o/operation"),
  @PathTemplate(
      name = "common",
      value = "/_/baas-services/storage/:project_id/b/:bucket/o/:resourcePath*")
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class OCIObjectOpServlet extends BAASOperationServlet {

  // Holds the auth payload stream from the last successful token check. authenticate and the
  // resources handlers set it, and prepareSecurityContext parses it, so it must be assigned
  // earlier in the same request before a security context is prepared. It is null when the request
  // carried no auth.
  private InputStream authStream;
  // crypto and httpClients are used only to feed OCIBucket.Builder whenever a bucket handle is
  // built for a request.
  private final CryptoAgent crypto;
  private final BAASHttpClients httpClients;
  // Injected as optional, so it may be null. prepareSecurityContext throws in that case, so every
  // later setFor call is reached only with a provider present.
  private final BAASEndUserSecurityContextProvider securityContextProvider;
  private static final long serialVersionUID = -7147812646598104520L;

  // The connection, log and path templates go to the base class, which exposes them as conn, log
  // and pathTemplates for all handlers.
  @Inject
  OCIObjectOpServlet(
      Log log,
      Connection conn,
      PathTemplates pathTemplates,
      CryptoAgent crypto,
      BAASHttpClients httpClients,
      @Optional BAASEndUserSecurityContextProvider securityContextProvider) {
    super(conn, log, pathTemplates);
    this.crypto = crypto;
    this.httpClients = httpClients;
    this.securityContextProvider = securityContextProvider;
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    log.fine("BaaS OCIObjectOpServlet doPost");
    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    // "resources" carries the object locator in the x-object-path header; "common" carries the
    // bucket and path as URL parameters.
    switch (matched.name()) {
      case "resources" -> resourcesPost(req, resp);
      case "common" -> commonPost(req, resp);
    }
  }

  // Uploads an object to OCI for the resources route. The steps run in order: token check (401),
  // locator parse (400), CEL rule check (403), then body read and upload. The body is read only
  // after authorization, so a denied request never buffers its payload.
  private void resourcesPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    JsonObject authObject;
    try {
      // Any failure of the token check becomes 401. A null stream means no auth was sent, and the
      // rules then see a null auth object.
      InputStream authStream = BAAS.Request.getAuthIfValid(conn, log, req);
      this.authStream = authStream;
      authObject = authStream == null ? null : BAAS.Request.readBody(authStream);
    } catch (Exception e) {
      BAAS.Response.onError(resp, 401, "Invalid authorization token");
      return;
    }
    final String objectPath, bucketName;
    try {
      // getString throws NullPointerException when "path" or "bucket" is missing from the header
      // JSON, and the catch turns that into 400.
      final JsonObject metadata = objectLocator(req);
      objectPath = metadata.getString("path");
      bucketName = metadata.getString("bucket");
    } catch (NullPointerException e) {
      BAAS.Response.onError(resp, 400, "Invalid Request Header");
      return;
    }
    // The file name is the last slash segment: "photos/cat.png" gives "cat.png". split drops
    // trailing empty strings, so "photos/" gives "photos".
    final String[] pathTokens = objectPath.split("/");
    final String fileName = pathTokens[pathTokens.length - 1];
    // Request-side resource shown to the rules. size is the declared content length, which the
    // servlet API reports as -1 when it is unknown.
    final JsonObject requestMetadata =
        Json.createObjectBuilder()
            .add("name", fileName)
            .add("bucket", bucketName)
            .add("size", req.getContentLength())
            .add(
                "contentType",
                req.getContentType() == null ? "application/octet-stream" : req.getContentType())
            .build();
    // Path segments used for rule lookup: "a//b.txt" becomes ["a","b.txt"]. A blank path throws
    // JsonException here, outside any catch.
    final JsonArray actualPath = objectPath(objectPath);
    // One timestamp is taken so every rule evaluated in the loop sees the same request time.
    final String requestTime = Instant.now().toString();
    // Looks up stored rules for the putObject operation at this path with rule type 2. When none
    // are usable, the upload is refused without evaluating anything.
    final List<PersistedCelRule> persistedRules =
        fetchPersistedCelRule(project.getProjectId(), actualPath, "putObject", 2);
    if (persistedRules.isEmpty()) {
      BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
      return;
    }
    // The upload is allowed if any single rule allows it. The resource argument is an empty object
    // because the object does not exist yet; the rule sees the action "create" and the request
    // metadata built above.
    boolean ruleAllowed =
        evaluatePersistedCelRules(
            project.getProjectId(),
            "persisted-putObject",
            persistedRules,
            Json.createObjectBuilder().build(),
            persistedRule ->
                BAASServiceDocumentCelAuthorizer.buildContextWithRawRequestAndResource(
                    authObject,
                    requestMetadata,
                    Json.createObjectBuilder().build(),
                    persistedRule.payload(),
                    actualPath,
                    "create",
                    requestTime));
    // A rule set that exists but allows nothing gets the same 403 as an empty one.
    if (!ruleAllowed) {
      BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
      return;
    }
    try {
      // Reads the whole body into memory, capped at MAX_UPLOAD_BYTES. Going over the cap raises
      // BodyTooLargeException, which is answered with 413.
      final byte[] objectBody = BAAS.Request.readBodyBytes(req, ObjectStoreGateway.MAX_UPLOAD_BYTES);
      // Create FusaBase OCI Driver instance
      OCIBucket bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);
      // Select headers for OCI
      Map<String, String> headers =
          Collections.list(req.getHeaderNames()).stream()
              .collect(Collectors.toMap(h -> h, h -> req.getHeader(h)));
      // Uses the same octet-stream default as the rule metadata, so the rules and OCI see one
      // content type.
      String contentType =
          req.getContentType() == null ? "application/octet-stream" : req.getContentType();
      // OCI receives every incoming header plus the content type, and its JSON reply goes back to
      // the client unchanged.
      final JsonObject opResponse =
          bucket.putObject(objectPath, new ByteArrayInputStream(objectBody), contentType, headers);
      BAAS.Response.onSuccess(resp, opResponse);
    } catch (BAAS.Request.BodyTooLargeException be) {
      BAAS.Response.onError(resp, 413, be.getMessage());
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, 404, "Failed to fetch OCI Bucket instance");
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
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

  // Handles uploads for the common route. After the auth and locator checks, an opc-multipart
  // request only starts a multipart upload and sends no body. Otherwise the body is buffered once,
  // then either stored through the gateway for base storage or sent to OCI between the gateway's
  // before and after calls.
  private void commonPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    if (!authenticate(req, resp)) return;
    JsonObject objectLocator;
    // For this route objectLocator builds the locator from URL parameters and does not read the
    // header.
    try {
      objectLocator = objectLocator(req);
    } catch (IllegalArgumentException e) {
      BAAS.Response.onError(resp, 400, "Invalid Request Header");
      return;
    }
    final String objectPath = objectLocator.getString("path");
    final String bucketName = objectLocator.getString("bucket");
    if (isMultipartRequest(req)) {
      startMultipartUpload(req, resp, objectPath, bucketName);
      return;
    }
    // The body is read before the storage branch, so both branches share the same 413 check and
    // byte array.
    final byte[] body;
    try {
      body = BAAS.Request.readBodyBytes(req, ObjectStoreGateway.MAX_UPLOAD_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(resp, 413, e.getMessage());
      return;
    }
    // isBaseStorage picks the backend for this project. The same gateway object also serves the
    // before and after calls in the OCI branch below.
    final ObjectStoreGateway baseGateway = new ObjectStoreGateway(project, log);
    if (baseGateway.isBaseStorage()) {
      final Map<String, String> headers = requestHeaders(req);
      final String contentType =
          req.getContentType() == null ? "application/octet-stream" : req.getContentType();
      // Adds a lowercase content-type only when no header entry uses exactly that key; the value
      // matches the one passed to OCI.
      headers.putIfAbsent("content-type", contentType);
      try {
        // Must run before setFor. It throws when no security context provider is injected, and it
        // supplies the attributes that setFor applies to the connection.
        prepareSecurityContext(req, "put");
        // The context stays on the connection only while this try block runs, which covers the
        // gateway call that needs it.
        try (var ignored = securityContextProvider.setFor(conn)) {
          final PLSQLResponse baseResponse = baseGateway.putBaseObject(objectPath, headers, body);
          // For a non-OK gateway result, sendFailureIfNotOk writes the error response itself and
          // returns true, so the handler only has to return.
          if (ObjectStoreGateway.sendFailureIfNotOk(baseResponse, resp)) {
            return;
          }
          final JsonObject baseObject = baseResponse.getResponse();
          // Reshapes the gateway result into a name plus metadata (md5Hash, contentType, size).
          // getString and getInt require each of these keys to be present.
          BAAS.Response.onSuccess(
              resp,
              Json.createObjectBuilder()
                  .add("name", baseObject.getString("objectName"))
                  .add(
                      "metadata",
                      Json.createObjectBuilder()
                          .add("md5Hash", baseObject.getString("contentMd5"))
                          .add("contentType", baseObject.getString("contentType"))
                          .add("size", baseObject.getInt("size")))
                  .build());
        }
      } catch (SQLException e) {
        // A SQLException from the context or the gateway escapes as InternalServerException. The
        // broader catch below answers every other failure with 500, including a missing provider.
        throw new InternalServerException(e);
      } catch (Exception e) {
        BAAS.Response.onError(resp, 500, "Unknown Server State!");
      }
      return;
    }

    // In the OCI branch the bucket is resolved before any gateway call, so a bad bucket is
    // reported without touching the database.
    final OCIBucket bucket;
    try {
      bucket = bucket(bucketName);
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, 404, "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }
    Map<String, String> headers = requestHeaders(req);
    final String contentType =
        req.getContentType() == null ? "application/octet-stream" : req.getContentType();
    headers.putIfAbsent("content-type", contentType);
    // If the context cannot be prepared, the failure is logged and answered with 500 before any
    // gateway work is done.
    try {
      prepareSecurityContext(req, "put");
    } catch (Exception e) {
      log.warning(e.getMessage());
      BAAS.Response.onError(resp, 500, "Unknown Server State!");
      return;
    }

    try (var ignored = securityContextProvider.setFor(conn)) {
      // Gateway before-step. Its contentMd5 is sent to OCI as Content-MD5 along with the same
      // body.
      final PLSQLResponse beforeResponse = baseGateway.putObjectBefore(objectPath, headers, body);
      if (ObjectStoreGateway.sendFailureIfNotOk(beforeResponse, resp)) {
        return;
      }
      // add the contentMd5 from the gate response
      headers.put("Content-MD5", beforeResponse.getResponse().getString("contentMd5"));
      // After a successful OCI put, the after-step receives OCI's response. The client gets that
      // response only if the after-step also succeeds.
      try {
        final JsonObject opResponse =
            bucket.putObject(objectPath, new ByteArrayInputStream(body), contentType, headers);
        if (!ObjectStoreGateway.sendFailureIfNotOk(
            baseGateway.putObjectAfter(objectPath, opResponse), resp)) {
          BAAS.Response.onSuccess(resp, opResponse);
        }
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
    } catch (SQLException e) {
      log.warning("Unable to manage End User Security context!");
      throw new InternalServerException(e);
    }
  }

  // Starts a multipart upload; no object data is sent. For base storage the upload is only
  // recorded through the gateway. For OCI it is opened on the bucket between the gateway's before
  // and after calls. Either way the client receives the upload id.
  private void startMultipartUpload(
      HttpServletRequest req, HttpServletResponse resp, String objectPath, String bucketName)
      throws IOException {
    final ObjectStoreGateway gateway = new ObjectStoreGateway(project, log);
    // Holds the path, bucket and metadata derived from the request headers and content type. The
    // same object goes to the before-step and, extended, to the after-step.
    final JsonObject requestMetadata = multipartRequestMetadata(req, objectPath, bucketName);
    if (gateway.isBaseStorage()) {
      // Base storage uses a locally generated upload id.
      final String uploadId = UUID.randomUUID().toString();
      try {
        prepareSecurityContext(req, "start-multipart");
        try (var ignored = securityContextProvider.setFor(conn)) {
          if (ObjectStoreGateway.sendFailureIfNotOk(
              gateway.createMultipartUploadBefore(objectPath, requestMetadata), resp)) {
            return;
          }
          // Record for the after-step: the request metadata plus the locally generated upload id,
          // which is also returned to the client.
          final JsonObject localRecord =
              Json.createObjectBuilder(requestMetadata).add("multipartId", uploadId).build();
          if (ObjectStoreGateway.sendFailureIfNotOk(
              gateway.createMultipartUploadAfter(objectPath, localRecord), resp)) {
            return;
          }
          BAAS.Response.onSuccess(resp, Json.createObjectBuilder().add("uploadId", uploadId).build());
        }
      } catch (SQLException e) {
        throw new InternalServerException(e);
      } catch (Exception e) {
        BAAS.Response.onError(resp, 500, "Unknown Server State!");
      }
      return;
    }

    final OCIBucket bucket;
    try {
      bucket = bucket(bucketName);
    } catch (BAASSecretHandlerProvider.GetException e) {
      BAAS.Response.onError(resp, 404, "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }
    try {
      prepareSecurityContext(req, "start-multipart");
    } catch (Exception e) {
      BAAS.Response.onError(resp, 500, "Unknown Server State!");
      return;
    }

    // From here the steps mirror the OCI branch of commonPost: before-step, OCI call, after-step,
    // and a rollback on OCI failure.
    try (var ignored = securityContextProvider.setFor(conn)) {
      final PLSQLResponse beforeResponse =
          gateway.createMultipartUploadBefore(objectPath, requestMetadata);
      if (ObjectStoreGateway.sendFailureIfNotOk(beforeResponse, resp)) {
        return;
      }
      try {
        // OCI assigns the upload id. The stored record keeps both that id and OCI's full response,
        // while the client receives only OCI's response.
        final JsonObject response = bucket.startMultipartUploadNoPAR(requestMetadata);
        final JsonObject localRecord =
            Json.createObjectBuilder(requestMetadata)
                .add("multipartId", response.getString("uploadId"))
                .add("ociResponse", response)
                .build();
        final PLSQLResponse afterResponse = gateway.createMultipartUploadAfter(objectPath, localRecord);
        if (!ObjectStoreGateway.sendFailureIfNotOk(afterResponse, resp)) {
          BAAS.Response.onSuccess(resp, response);
        }
      } catch (OCIException e) {
        ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
        BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
      } catch (SignatureException e) {
        ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
        BAAS.Response.onError(resp, 500, "Could not process credentials");
      } catch (InterruptedException | IOException e) {
        ObjectStoreGateway.rollbackAfterOCIFailure(conn, log);
        BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
      }
    } catch (SQLException e) {
      throw new InternalServerException(e);
    }
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    log.fine("BaaS OCIObjectOpServlet doDelete");
    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    switch (matched.name()) {
      case "resources" -> resourcesDelete(req, resp);
      case "common" -> commonDelete(req, resp);
    }
  }

  // Deletes an object through the resources route. After the token and locator checks, OCI
  // metadata for the object is fetched first. The deleteObject rules are then checked against that
  // metadata, and only then is the object removed. Errors from either OCI call map to the same
  // statuses.
  private void resourcesDelete(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    JsonObject authObject;
    try {
      InputStream authStream = BAAS.Request.getAuthIfValid(conn, log, req);
      this.authStream = authStream;
      authObject = authStream == null ? null : BAAS.Request.readBody(authStream);
    } catch (Exception e) {
      BAAS.Response.onError(resp, 401, "Invalid authorization token");
      return;
    }
    final JsonObject metadata;
    final String objectPath, bucketName;
    try {
      metadata = objectLocator(req);
      objectPath = metadata.getString("path");
      bucketName = metadata.getString("bucket");
    } catch (NullPointerException e) {
      BAAS.Response.onError(resp, 400, "Invalid Request Header");
      return;
    }
    OCIBucket bucket;
    try {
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
      // Metadata is fetched before authorization because the rules see it as the existing
      // resource, and OCI's own name is preferred when building the rule path.
      final JsonObject opResponse = bucket.getMetadata(objectPath);
      log.finer("getMetadata finished");
      // Falls back to the requested path when OCI's reply has no "name".
      final JsonArray actualPath = objectPath(opResponse.getString("name", objectPath));
      // Request-side resource: the locator plus a metadata object holding the file name and
      // bucket.
      final JsonObject requestResource = buildObjectRequestResource(metadata);
      final String requestTime = Instant.now().toString();
      final List<PersistedCelRule> persistedRules =
          fetchPersistedCelRule(project.getProjectId(), actualPath, "deleteObject", 2);
      if (persistedRules.isEmpty()) {
        BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
        return;
      }
      // Any single allowing rule is enough. The action is "delete", and the existing object's
      // metadata serves as the resource.
      boolean ruleAllowed =
          evaluatePersistedCelRules(
              project.getProjectId(),
              "persisted-deleteFile",
              persistedRules,
              opResponse,
              persistedRule ->
                  BAASServiceDocumentCelAuthorizer.buildContextWithRawRequestAndResource(
                      authObject,
                      requestResource,
                      opResponse,
                      persistedRule.payload(),
                      actualPath,
                      "delete",
                      requestTime));
      if (!ruleAllowed) {
        BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
        return;
      }
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
      return;
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
      return;
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
      return;
    }
    // The delete runs in its own try block, so a rule denial above has already returned before any
    // delete is attempted.
    try {
      bucket.deleteObject(objectPath);
      // The reply body is a fixed JSON success marker.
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

  // Deletes on the common route. Base storage deletes through the gateway alone. Otherwise the
  // gateway delete runs first under the security context and the OCI delete follows, with a
  // rollback if OCI fails.
  private void commonDelete(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    if (!authenticate(req, resp)) return;
    JsonObject objectLocator;
    try {
      objectLocator = objectLocator(req);
    } catch (IllegalArgumentException e) {
      BAAS.Response.onError(resp, 400, "Invalid Request Header");
      return;
    }
    // Only the path is needed for the base-storage branch; the bucket is read later for OCI.
    final String objectPath = objectLocator.getString("path");
    final ObjectStoreGateway baseGateway = new ObjectStoreGateway(project, log);
    if (baseGateway.isBaseStorage()) {
      try {
        prepareSecurityContext(req, "delete");
        try (var ignored = securityContextProvider.setFor(conn)) {
          final PLSQLResponse response = baseGateway.deleteObject(objectPath);
          if (ObjectStoreGateway.sendFailureIfNotOk(response, resp)) {
            return;
          }
          BAAS.Response.onSuccess(resp, "{\"success\":1}");
        }
      } catch (SQLException e) {
        throw new InternalServerException(e);
      } catch (Exception e) {
        BAAS.Response.onError(resp, 500, "Unknown Server State!");
      }
      return;
    }

    final OCIBucket bucket;
    try {
      bucket = bucket(objectLocator.getString("bucket"));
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
      prepareSecurityContext(req, "delete");
    } catch (Exception e) {
      log.warning(e.getMessage());
      BAAS.Response.onError(resp, 500, "Unknown Server State!");
      return;
    }
    try (var ignored = securityContextProvider.setFor(conn)) {
      // The gateway delete runs before OCI, so if OCI then fails, the catch blocks roll back the
      // connection it used.
      final PLSQLResponse response = baseGateway.deleteObject(objectPath);
      if (ObjectStoreGateway.sendFailureIfNotOk(response, resp)) {
        return;
      }
      try {
        bucket.deleteObject(objectPath);
        BAAS.Response.onSuccess(resp, "{\"success\":1}");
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
    } catch (SQLException e) {
      log.warning("Unable to manage End User Security context!");
      throw new InternalServerException(e);
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    log.fine("BaaS OCIObjectOpServlet doGet");
    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    switch (matched.name()) {
      case "resources" -> resourcesGet(req, resp);
      case "common" -> commonGet(req, resp);
    }
  }

  // Downloads through the resources route, following the same metadata-then-rules order as
  // resourcesDelete with operation getMetadata and action "get". The object body is fetched only
  // after a rule allows it.
  private void resourcesGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    JsonObject authObject;
    try {
      InputStream authStream = BAAS.Request.getAuthIfValid(conn, log, req);
      this.authStream = authStream;
      authObject = authStream == null ? null : BAAS.Request.readBody(authStream);
    } catch (Exception e) {
      BAAS.Response.onError(resp, 401, "Invalid authorization token");
      return;
    }
    final JsonObject metadata;
    final String objectPath, bucketName;
    try {
      metadata = objectLocator(req);
      objectPath = metadata.getString("path");
      bucketName = metadata.getString("bucket");
    } catch (NullPointerException e) {
      BAAS.Response.onError(resp, 400, "Invalid Request Header");
      return;
    }
    OCIBucket bucket;
    try {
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
      final JsonObject secResponse = bucket.getMetadata(objectPath);
      final JsonArray actualPath = objectPath(secResponse.getString("name", objectPath));
      final JsonObject requestResource = buildObjectRequestResource(metadata);
      final String requestTime = Instant.now().toString();
      final List<PersistedCelRule> persistedRules =
          fetchPersistedCelRule(project.getProjectId(), actualPath, "getMetadata", 2);
      if (persistedRules.isEmpty()) {
        BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
        return;
      }
      boolean ruleAllowed =
          evaluatePersistedCelRules(
              project.getProjectId(),
              "persisted-downloadFile",
              persistedRules,
              secResponse,
              persistedRule ->
                  BAASServiceDocumentCelAuthorizer.buildContextWithRawRequestAndResource(
                      authObject,
                      requestResource,
                      secResponse,
                      persistedRule.payload(),
                      actualPath,
                      "get",
                      requestTime));
      if (!ruleAllowed) {
        BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
        return;
      }
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
      return;
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
      return;
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
      return;
    }
    try {
      // The download's data and headers go straight to the client. A failure during transfer uses
      // the streaming error path, which writes nothing once the response is committed.
      final OCIBucket.DownloadResponse opResponse = bucket.downloadObject(objectPath);
      BAAS.Response.onSuccess(resp, opResponse.data, opResponse.headers);
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      sendDownloadError(resp);
    }
  }

  // Reads an object or, with metadata_only=true, only its metadata. Base storage serves both
  // through the gateway and streams data into the response. Otherwise the gateway's getObject both
  // authorizes the request and answers metadata-only requests, and OCI supplies the data.
  private void commonGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    if (!authenticate(req, resp)) return;
    JsonObject objectLocator;
    try {
      objectLocator = objectLocator(req);
    } catch (IllegalArgumentException e) {
      BAAS.Response.onError(resp, 400, "Invalid Request Header");
      return;
    }
    // Only the exact lowercase string "true" turns on metadata-only mode; any other value
    // downloads the object.
    final boolean metaOnly = "true".equals(req.getParameter("metadata_only"));
    final String objectPath = objectLocator.getString("path");
    final ObjectStoreGateway baseGateway = new ObjectStoreGateway(project, log);
    if (baseGateway.isBaseStorage()) {
      try {
        // The operation is "head" for metadata-only and "get" for data, and it is given to the
        // security context.
        prepareSecurityContext(req, metaOnly ? "head" : "get");
        try (var ignored = securityContextProvider.setFor(conn)) {
          // streamBaseObject writes the object into resp itself, so on status 200 nothing more is
          // sent here.
          final PLSQLResponse response =
              metaOnly
                  ? baseGateway.getObject(objectPath)
                  : baseGateway.streamBaseObject(objectPath, resp);
          // Non-200 streaming results go through sendStreamingError because part of the response
          // may already be written; metadata results are sent whole.
          if (metaOnly || response.getStatusCode() != 200) {
            if (metaOnly) {
              BAAS.Response.sendResponse(resp, response);
            } else {
              sendStreamingError(resp, response);
            }
          }
        }
      } catch (SQLException e) {
        throw new InternalServerException(e);
      } catch (Exception e) {
        if (metaOnly) {
          BAAS.Response.onError(resp, 500, "Unknown Server State!");
        } else {
          sendStreamingError(resp, 500, "Unknown Server State!");
        }
      }
      return;
    }

    final OCIBucket bucket;
    final String operation;
    try {
      bucket = bucket(objectLocator.getString("bucket"));
      // Assigned inside the try only so it is definitely assigned afterwards; this line cannot
      // throw.
      operation = metaOnly ? "head" : "get";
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
      prepareSecurityContext(req, operation);
    } catch (Exception e) {
      log.warning(e.getMessage());
      BAAS.Response.onError(resp, 500, "Unknown Server State!");
      return;
    }
    try (var ignored = securityContextProvider.setFor(conn)) {
      // The gateway result decides access. On 200 without metaOnly the result is discarded and OCI
      // provides the bytes.
      final PLSQLResponse gateResponse = baseGateway.getObject(objectPath);
      // If only metadata is requested or gate denies access, return the gate response
      if (metaOnly || gateResponse.getStatusCode() != 200) {
        BAAS.Response.sendResponse(resp, gateResponse);
        return;
      }
      try {
        // Reached only when the gateway returned 200 and the object data was requested.
        final OCIBucket.DownloadResponse opResponse = bucket.downloadObject(objectPath);
        BAAS.Response.onSuccess(resp, opResponse.data, opResponse.headers);
      } catch (OCIException e) {
        log.warning(e.getLogMessage());
        BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
      } catch (SignatureException e) {
        log.warning("OCI credential processing failed");
        BAAS.Response.onError(resp, 500, "Could not process credentials");
      } catch (InterruptedException | IOException e) {
        log.warning("OCI ObjectStore request failed");
        sendDownloadError(resp);
      }
    } catch (SQLException e) {
      log.warning("Unable to manage End User Security context!");
      throw new InternalServerException(e);
    }
  }

  // Transport failures during a download become 502 through the streaming-safe path.
  private static void sendDownloadError(HttpServletResponse resp) throws IOException {
    sendStreamingError(resp, 502, "Gate Error contacting ObjectStore!");
  }

  // Sends a gateway failure for a download. Once the response is committed nothing can change, so
  // nothing is written. Otherwise resetBuffer drops any buffered body, and the gateway's status is
  // sent with its JSON body when it has one, or on its own.
  private static void sendStreamingError(HttpServletResponse resp, PLSQLResponse response)
      throws IOException {
    if (!resp.isCommitted()) {
      resp.resetBuffer();
      if (response.responseExists()) {
        BAAS.Response.onStreamingError(resp, response.getStatusCode(), response.getResponse());
      } else {
        resp.setStatus(response.getStatusCode());
      }
    }
  }

  // Uses the same commit check and buffer reset as above, with a fixed status and message.
  private static void sendStreamingError(HttpServletResponse resp, int status, String errorMsg)
      throws IOException {
    if (!resp.isCommitted()) {
      resp.resetBuffer();
      BAAS.Response.onStreamingError(resp, status, errorMsg);
    }
  }

  // Validates the token for common routes and stores its stream in authStream without reading it;
  // prepareSecurityContext reads it once later. Any exception writes 401 and returns false, and
  // callers must then stop.
  private boolean authenticate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    try {
      authStream = BAAS.Request.getAuthIfValid(conn, log, req);
      return true;
    } catch (Exception e) {
      BAAS.Response.onError(resp, 401, "Invalid authorization token");
      return false;
    }
  }

  // Builds the attributes that setFor later applies. They come from the "auth" member of the
  // stored auth payload and an operation object of service "objs" plus the given operation. Throws
  // when the provider is absent, which every caller treats as 500.
  private void prepareSecurityContext(HttpServletRequest req, String operation) throws Exception {
    if (securityContextProvider == null) {
      throw new Exception("Failed to initialize request context");
    }
    // Reading consumes authStream, so this runs once per request path; a null stream gives a null
    // auth.
    final JsonObject auth = authStream == null ? null : BAAS.Request.readBody(authStream).getJsonObject("auth");
    final JsonObject opObject =
        Json.createObjectBuilder().add("service", "objs").add("operation", operation).build();
    // Projects with auth type "e-idcs" also pass the request's bearer token.
    if ("e-idcs".equals(project.getAuthType())) {
      securityContextProvider.prepareAttributes(
          project, BAAS.Request.getBearerToken(req), auth, opObject);
    } else {
      securityContextProvider.prepareAttributes(project, auth, opObject);
    }
  }

  // Returns bucket and path. For "common" they come from URL parameters. Otherwise they are parsed
  // from the x-object-path header as JSON, throwing IllegalArgumentException when the header is
  // absent; malformed JSON raises a JsonException from the reader.
  private JsonObject objectLocator(HttpServletRequest req) {
    final PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    if ("common".equals(matched.name())) {
      return Json.createObjectBuilder()
          .add("bucket", matched.parameters().get("bucket"))
          .add("path", matched.parameters().get("resourcePath"))
          .build();
    }
    final String objectLocation = req.getHeader("x-object-path");
    if (objectLocation == null) {
      throw new IllegalArgumentException("Missing object locator");
    }
    try (JsonReader reader = Json.createReader(new StringReader(objectLocation))) {
      return reader.readObject();
    }
  }

  // Copies all request headers into a mutable map that callers add to. If a name is listed twice,
  // its last entry is kept instead of toMap throwing.
  private static Map<String, String> requestHeaders(HttpServletRequest req) {
    return new HashMap<>(
        Collections.list(req.getHeaderNames()).stream()
            .collect(Collectors.toMap(name -> name, req::getHeader, (left, right) -> right)));
  }

  // Multipart mode is chosen by an opc-multipart header equal to "true", in any letter case.
  private static boolean isMultipartRequest(HttpServletRequest req) {
    return "true".equalsIgnoreCase(req.getHeader("opc-multipart"));
  }

  // Metadata comes from ObjectStoreGateway.multipartCreateMetadata, given every request header and
  // the content type, which defaults to application/octet-stream.
  private static JsonObject multipartRequestMetadata(
      HttpServletRequest req, String objectPath, String bucketName) {
    final String contentType =
        req.getContentType() == null ? "application/octet-stream" : req.getContentType();
    return Json.createObjectBuilder()
        .add("path", objectPath)
        .add("bucket", bucketName)
        .add(
            "metadata",
            ObjectStoreGateway.multipartCreateMetadata(requestHeaders(req), contentType))
        .build();
  }

  // Builds a new bucket handle on each call from project config, crypto and HTTP clients. It
  // throws GetException, which callers answer with 404.
  private OCIBucket bucket(String bucketName) throws BAASSecretHandlerProvider.GetException {
    return new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);
  }

  // Loads stored CEL rules for a path and operation. The method code is derived from the
  // operation, the segment count and rule type stype. Rows whose "result" AST is null or empty are
  // skipped, so an empty list means no usable rule. SQL failures log only the SQLState and vendor
  // code and become InternalServerException.
  private List<PersistedCelRule> fetchPersistedCelRule(
      String projectId, JsonArray path, String operation, int stype) {
    try {
      final CelDAO dao = new CelDAO(log);
      final int smethod = dao.secRuleGetMethodCode(operation, path.size(), false, stype);
      final List<HashMap<String, Object>> daoResult =
          dao.execSecRuleGet(conn, projectId, stype, path, smethod);
      final ArrayList<PersistedCelRule> persistedRules = new ArrayList<>();
      for (HashMap<String, Object> row : daoResult) {
        final byte[] serializedAst = (byte[]) row.get("result");
        if (serializedAst == null || serializedAst.length == 0) {
          continue;
        }
        persistedRules.add(
            new PersistedCelRule(
                (String) row.get("path"),
                (String) row.get("payload"),
                (String) row.get("ruleExpr"),
                serializedAst));
      }
      return persistedRules;
    } catch (SQLException e) {
      log.warning(
          "Error fetching persisted CEL rule: SQLState="
              + e.getSQLState()
              + ", vendorCode="
              + e.getErrorCode());
      throw new InternalServerException(e);
    }
  }

  // Returns true for the first rule whose program allows the context built for it, and false if
  // none does or the list is empty. Each rule's AST is loaded separately and its context comes
  // from the caller's builder, so rule order only decides which rule is tried first.
  private boolean evaluatePersistedCelRules(
      String projectId,
      String ruleName,
      List<PersistedCelRule> persistedRules,
      JsonObject resourceBody,
      PersistedCelRuleContextBuilder contextBuilder) {
    for (PersistedCelRule persistedRule : persistedRules) {
      BAASServiceDocumentCelAuthorizer authorizer =
          BAASServiceDocumentCelAuthorizer.fromSerializedAst(
              conn, ruleName, persistedRule.payload(), persistedRule.serializedAst());
      // The context is built per rule because each rule's payload goes into it.
      Map<String, Object> celContext = contextBuilder.build(persistedRule);
      boolean ruleAllowed =
          BAASServiceDocumentCelAuthorizer.evaluateProgram(
              authorizer.program(projectId), celContext);
      if (ruleAllowed) {
        return true;
      }
    }
    return false;
  }

  // Splits on "/" and drops empty segments, so leading, trailing or doubled slashes disappear:
  // "/docs//a.txt/" gives ["docs","a.txt"]. Null or blank input throws JsonException.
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

  // Copies the locator and adds "metadata" holding the last path segment as the name: path
  // "docs/a.txt" gives "a.txt", and a path without a slash is used whole. The bucket is added only
  // when present and not JSON null, and any existing "metadata" key is replaced.
  private static JsonObject buildObjectRequestResource(JsonObject objectMeta) {
    final String path = objectMeta.getString("path");
    final int separator = path.lastIndexOf('/');
    final String name = separator < 0 ? path : path.substring(separator + 1);
    final JsonObjectBuilder metadata = Json.createObjectBuilder().add("name", name);
    if (objectMeta.containsKey("bucket") && !objectMeta.isNull("bucket")) {
      metadata.add("bucket", objectMeta.getString("bucket"));
    }
    return Json.createObjectBuilder(objectMeta).add("metadata", metadata).build();
  }

  // Per-rule CEL context factory. It lets each handler supply its own request, resource and action
  // while evaluatePersistedCelRules stays shared.
  @FunctionalInterface
  private interface PersistedCelRuleContextBuilder {
    Map<String, Object> build(PersistedCelRule persistedRule);
  }

  // One stored rule row: its path, its payload (also given to the authorizer and the context), its
  // rule expression, and the serialized AST the authorizer is built from.
  private record PersistedCelRule(
      String path, String payload, String ruleExpr, byte[] serializedAst) {}
}
