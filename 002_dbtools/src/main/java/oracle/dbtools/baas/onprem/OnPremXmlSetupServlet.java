/*
 * Configures sign-in and signing keys for one project: the social, SAML, OIDC, password, TOTP and
 * SMS methods, plus JWT signing-key rotation. service routes by the matched path template; every
 * branch first checks that the project exists and that the caller has the OWNER role. Key rotation
 * and the SMS profile read and write are done here through PL/SQL blocks on the injected
 * connection. Most other writes are checked, rewritten into keystore form and then proxied to the
 * console resource module. When that module does not handle a request, the base servlet handles it
 * instead.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.onprem.OAuthCredentials;
import oracle.dbtools.onprem.OIDCCredentials;
import oracle.dbtools.onprem.OnPremAuthMessages;
import oracle.dbtools.onprem.OnPremSecretStoreAdapter;
import oracle.dbtools.onprem.SAMLCredentials;
import oracle.dbtools.onprem.SAMLSecretStoreAdapter;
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

// Update on-prem social login by using prebuilt xml template. Xml template will
// get processed by baas console module. When received, servlet will perform
// some checking then store request body in baas secret keystore and proxy the
// request to prebuilt xml template.
@Provides
@Dispatches({
  // Both routes carry the project in the :project_id path segment, which service reads for either
  // template; signmethod accepts three HTTP methods while signingKey accepts only POST.
  @PathTemplate(
      name = OnPremXmlSetupServlet.SETUP_SOCIAL_LOGIN,
      value = "/_/baas-panel/idm/:project_id/signmethod",
      methods = {"POST", "GET", "DELETE"}),
  @PathTemplate(
      name = OnPremXmlSetupServlet.SETUP_AUTH_KEY,
      value = "/_/baas-panel/idm/:project_id/signingKey",
      methods = {"POST"})
})
@EnabledBy("feature.fusabase")
public class OnPremXmlSetupServlet extends HttpServletBase {

  // The resource-module delegate is built once from DELEGATE_XMLS and reused for every proxied
  // request, so a failure to load it stops construction with an InternalServerException.
  @Inject
  OnPremXmlSetupServlet(
      Log log,
      HttpRequests requests,
      PathTemplates pathTemplates,
      ResourceModuleDelegates resourceModules,
      CryptoAgent crypto,
      Connection conn) {
    super();
    this.log = log;
    this.crypto = crypto;
    this.requests = requests;
    this.conn = conn;
    this.pathTemplates = pathTemplates;
    try {
      this.delegate = resourceModules.using(DELEGATE_XMLS);
    } catch (IOException ioe) {
      throw new InternalServerException(ioe);
    }
    log.fine("OnPremXmlSetupServlet created");
  }

  // Only the request type is checked; the response is cast to HttpServletResponse later in the
  // handlers.
  @Override
  public void service(ServletRequest req, ServletResponse resp)
      throws ServletException, IOException {
    if (!(req instanceof HttpServletRequest)) {
      throw new ServletException("non-HTTP request or response");
    }
    // A request matching neither template name falls through without writing any response.
    PathTemplateMatch template = pathTemplates.matchedTemplate((HttpServletRequest) req);
    String projectId = template.parameters().get("project_id");
    if (template.name().equals(SETUP_SOCIAL_LOGIN)) {
      setupSocial(projectId, req, resp);
    } else if (template.name().equals(SETUP_AUTH_KEY)) {
      setupAuthKey(projectId, req, resp);
    }
  }

  // Validates the project and the OWNER role, then rotates keys for the algorithm in the alg query
  // parameter; a missing alg counts as RS256.
  private void setupAuthKey(String projectId, ServletRequest req, ServletResponse resp)
      throws ServletException, IOException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) resp;
    BAAS.Project project = new BAAS.Project(conn, log, projectId);
    if (!project.checkAccess()) {
      BAAS.Response.onError(response, HttpServletResponse.SC_NOT_FOUND, "Invalid ProjectId: %s".formatted(projectId));
      return;
    }
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(
          response, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
      return;
    }
    // HS256 rotation sends no key material, while RS256 first generates a key pair; a
    // BAASVerifier.Exception from either path becomes an error response carrying its status code
    // and client message.
    String algo = request.getParameter("alg");
    try {
      if (algo == null || algo.equals("RS256")) {
        setupRS256(projectId);
      } else if (algo.equals("HS256")) {
        setupHS256(projectId);
      }
    } catch (BAASVerifier.Exception e) {
      BAAS.Response.onError(response, e.statusCode, e.clientMessage());
      return;
    }

    BAAS.Response.onSuccess(response, "{\"success\": 1}");
  }

  // Calls the rotation block with both key streams null, so the PL/SQL receives null for the
  // private and public key CLOBs.
  private void setupHS256(String projectId) throws BAASVerifier.Exception {
    rotateAuthKeys(projectId, null, null);
  }

  // Creates a 2048-bit RSA key pair and passes both keys to rotateAuthKeys as Base64 text of their
  // default encoded form; any generation failure is logged and reported as a 500.
  private void setupRS256(String projectId) throws BAASVerifier.Exception {
    ByteArrayInputStream pubKey, privKey;
    try {
      KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
      keyGen.initialize(2048);
      KeyPair pair = keyGen.generateKeyPair();
      // Base64 output is ASCII, which matches the setAsciiStream binds that rotateAuthKeys uses
      // for the CLOB parameters.
      pubKey = new ByteArrayInputStream(Base64.getEncoder().encode(pair.getPublic().getEncoded()));
      privKey = new ByteArrayInputStream(Base64.getEncoder().encode(pair.getPrivate().getEncoded()));
    } catch (Exception e) {
      log.severe(OnPremAuthMessages.operationFailure(OnPremAuthMessages.Operation.ROTATE_AUTH_KEYS, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, OnPremAuthMessages.Reason.BACKEND_FAILURE));
      throw new BAASVerifier.Exception(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
    }
    rotateAuthKeys(projectId, pubKey, privKey);
  }

  // Bind order follows ROTATE_AUTH_KEY: private key, public key, project id, then the status and
  // error outputs; any status other than 200 is thrown with that same status code.
  private void rotateAuthKeys(String projectId, ByteArrayInputStream pubKey, ByteArrayInputStream prvtKey)
      throws BAASVerifier.Exception {
    try (CallableStatement stmt = conn.prepareCall(ROTATE_AUTH_KEY)) {
      stmt.setAsciiStream(1, prvtKey);
      stmt.setAsciiStream(2, pubKey);
      stmt.setString(3, projectId);
      stmt.registerOutParameter(4, Types.INTEGER);
      stmt.registerOutParameter(5, Types.CHAR);
      stmt.execute();
      // Only the status output is read; the error text registered as parameter 5 does not reach
      // the client, which gets a generic message.
      int status = stmt.getInt(4);
      if (status != HttpServletResponse.SC_OK) {
        log.warning(OnPremAuthMessages.operationFailure(OnPremAuthMessages.Operation.ROTATE_AUTH_KEYS, status, OnPremAuthMessages.Reason.BACKEND_FAILURE));
        throw new BAASVerifier.Exception(status, "Internal server error");
      }
    } catch (SQLException e) {
      log.severe(OnPremAuthMessages.operationFailure(OnPremAuthMessages.Operation.ROTATE_AUTH_KEYS, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, OnPremAuthMessages.Reason.BACKEND_FAILURE));
      throw new BAASVerifier.Exception(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
    }
  }

  // Shares the project and OWNER checks with setupAuthKey, then picks a handler by HTTP method;
  // the route only admits POST, GET and DELETE, so the empty default branch covers nothing else.
  private void setupSocial(String projectId, ServletRequest req, ServletResponse resp)
      throws ServletException, IOException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) resp;
    BAAS.Project project = new BAAS.Project(conn, log, projectId);
    if (!project.checkAccess()) {
      BAAS.Response.onError(response, HttpServletResponse.SC_NOT_FOUND, "Invalid ProjectId: %s".formatted(projectId));
      return;
    }
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(
          response, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
      return;
    }

    switch (request.getMethod()) {
      case "POST" -> handlePost(project, req, resp);
      case "GET" -> handleGet(project, req, resp);
      case "DELETE" -> {
        // remove the Content-Type header before delegating.
        HttpServletRequest deleteRequest =
            requests.modify(req).removeHeaders("Content-Type").build();
        // A false return from the delegate means the module did not handle the request, so the
        // base servlet's service runs on the modified request.
        if (!delegate.service(deleteRequest, resp)) {
          super.service(deleteRequest, resp);
        }
      }
      default -> {}
    }
  }

  // Answers a GET for one sign-in method: sms is read from the database, and names outside the
  // social list and the saml_ and oidc_ prefixes are proxied unchanged.
  private void handleGet(BAAS.Project project, ServletRequest req, ServletResponse resp)
      throws ServletException, IOException {
    String method = req.getParameter("smethod");
    BAASSocialFlowDriver socialDriver = new BAASSocialFlowDriver(conn, crypto, log);
    if (SMS_METHOD.equals(method)) {
      handleSmsGet(project, (HttpServletResponse) resp);
      return;
    }
    // For example, smethod=epw or totp is not in SOCIAL_PROVIDERS and has neither prefix, so it
    // goes to the delegate.
    if (!SOCIAL_PROVIDERS.contains(method)
        && !method.startsWith("saml_")
        && !method.startsWith("oidc_")) {
      if (!delegate.service(req, resp)) {
        log.fine("delegate service return false");
        super.service(req, resp);
      }
      return;
    }

    boolean isActive;
    try {
      // Status is looked up before the credentials so that a status failure reports its own
      // message and code.
      isActive = socialDriver.isActive(project.getProjectId(), method);
    } catch (BAASVerifier.Exception e) {
      BAAS.Response.onError((HttpServletResponse) resp, e.statusCode, "Failed to get IdP status");
      return;
    }
    BAASSecretHandler secretHandler;
    try {
      secretHandler = socialDriver.getCredentials(method);
    } catch (BAASSecretHandlerProvider.GetException e) {
      int errCode = e.getCode();
      String errMsg = "Credentials unavailable";
      if (errCode == 503) {
        // Assume the error is due to missing credentials.
        errCode = 404;
        errMsg = "Credentials not registered";
      }
      BAAS.Response.onError((HttpServletResponse) resp, errCode, errMsg);
      return;
    }
    JsonObject response;
    // Each branch casts the handler to the credential type the driver returns for that prefix; the
    // client secret is never returned, only a csSet flag from isConfigured.
    if (method.startsWith("saml_")) {
      SAMLCredentials clientCredentials = (SAMLCredentials) secretHandler;
      response =
          Json.createObjectBuilder()
              .add("entityID", clientCredentials.getEntityID())
              .add("SSOurl", clientCredentials.getSSOurl())
              .add("certificate", toPemFormat(clientCredentials.getCertificate()))
              .add("active", isActive ? 1 : 0)
              .build();
    } else if (method.startsWith("oidc_")) {
      OIDCCredentials clientCredentials = (OIDCCredentials) secretHandler;
      response =
          Json.createObjectBuilder()
              .add("ci", clientCredentials.getClientId())
              .add("csSet", isConfigured(clientCredentials.getClientSecret()))
              .add("discoveryUrl", clientCredentials.getDiscoveryUrl())
              .add("active", isActive ? 1 : 0)
              .build();
    } else {
      OAuthCredentials clientCredentials = (OAuthCredentials) secretHandler;
      response =
          Json.createObjectBuilder()
              .add("ci", clientCredentials.getClientId())
              .add("csSet", isConfigured(clientCredentials.getClientSecret()))
              .add("active", isActive ? 1 : 0)
              .build();
    }
    BAAS.Response.onSuccess((HttpServletResponse) resp, response);
  }

  // Null, empty and whitespace-only secrets all count as not set, so "  " gives false.
  private static boolean isConfigured(String value) {
    return value != null && !value.isBlank();
  }

  // Routes a POST by smethod: epw is proxied unchanged, sms and totp are handled locally, and
  // saml_, oidc_ and social names are converted to keystore form before proxying; anything else
  // gets a 400.
  private void handlePost(BAAS.Project project, ServletRequest req, ServletResponse resp)
      throws ServletException, IOException {
    log.fine("OnPremXmlSetupServlet: POST");
    String method = req.getParameter("smethod");
    if (method.equals("epw")) {
      if (!delegate.service(req, resp)) {
        log.fine("epw delegate service return false");
        super.service(req, resp);
      }
      return;
    }
    if (SMS_METHOD.equals(method)) {
      handleSmsPost(project, (HttpServletRequest) req, (HttpServletResponse) resp);
      return;
    }
    if (TOTP_METHOD.equals(method)) {
      handleTotpPost((HttpServletRequest) req, (HttpServletResponse) resp);
      return;
    }

    // convert the request json body to keystore format before delegating
    BAASSecretStoreAdapter adapter;
    // Both adapter checks run before the body is read, so an unknown smethod is rejected without
    // consuming the input stream.
    if (method.startsWith("saml_")) {
      adapter = new SAMLSecretStoreAdapter(crypto);
    } else if (method.startsWith("oidc_") || SOCIAL_PROVIDERS.contains(method)) {
      adapter = new OnPremSecretStoreAdapter(crypto);
    } else {
      BAAS.Response.onError((HttpServletResponse) resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid smethod");
      return;
    }
    JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
    // Only OIDC bodies carry a discoveryUrl to check, and a missing one fails because
    // isSupportedOIDCDiscoveryURL rejects null.
    if (method.startsWith("oidc_")) {
      String discoveryUrl = reqBody.getString("discoveryUrl", null);
      if (!isSupportedOIDCDiscoveryURL(discoveryUrl)) {
        BAAS.Response.onError(
            (HttpServletResponse) resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid discoveryUrl");
        return;
      }
    }
    JsonObject bodyWithSecret = preserveExistingClientSecret(method, reqBody);
    // The body sent on is the adapter's keystore form of the JSON, not the client's original
    // bytes.
    String convertedRequest = adapter.convertToKeyStore(bodyWithSecret.toString().getBytes());
    // rebuild request and proxy to delegate
    HttpServletRequest newRequest =
        requests.modify(req).body(new java.io.ByteArrayInputStream(convertedRequest.getBytes())).build();
    log.fine("On-Prem Auth configuration updated");

    // The rebuilt request replaces the body, so the delegate sees the converted payload.
    if (!delegate.service(newRequest, resp)) {
      log.fine("delergate service return false");
      super.service(newRequest, resp);
    }
  }

  // Accepts a TOTP body that holds only an integer active of 0 or 1, then forwards a freshly built
  // {"active": n} object in place of the client's body.
  private void handleTotpPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    JsonObject reqBody;
    try {
      // The body is capped at MAX_MFA_CONFIG_BODY_BYTES (131072 bytes); larger bodies get 413 and
      // unparsable ones get 400.
      reqBody = BAAS.Request.safeReadBody(req, MAX_MFA_CONFIG_BODY_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Payload Too Large");
      return;
    } catch (JsonException | IllegalStateException e) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid TOTP configuration");
      return;
    }
    final int active;
    try {
      // JsonObject.getInt throws NullPointerException when the key is absent and
      // ClassCastException when the value is not a number; both become 400.
      active = reqBody.getInt("active");
    } catch (ClassCastException | NullPointerException e) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid TOTP configuration");
      return;
    }
    // Any key other than active fails hasOnlyFields, so {"active":1,"x":2} is rejected even with a
    // valid flag.
    if ((active != 0 && active != 1) || !hasOnlyFields(reqBody, TOTP_CONFIG_FIELDS)) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid TOTP configuration");
      return;
    }

    JsonObject totpConfig = Json.createObjectBuilder().add("active", active).build();
    HttpServletRequest newRequest =
        requests.modify(req)
            .body(
                new java.io.ByteArrayInputStream(
                    totpConfig.toString().getBytes(StandardCharsets.UTF_8)))
            .build();
    if (!delegate.service(newRequest, resp)) {
      super.service(newRequest, resp);
    }
  }

  // Validates an SMS provider body in stages (size, active flag, allowed keys, field contents),
  // then stores the non-secret config and the encrypted secret through CONFIGURE_SMS_PLSQL.
  private void handleSmsPost(BAAS.Project project, HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    JsonObject reqBody;
    try {
      reqBody = BAAS.Request.safeReadBody(req, MAX_MFA_CONFIG_BODY_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Payload Too Large");
      return;
    } catch (JsonException | IllegalStateException e) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid SMS configuration");
      return;
    }
    final int active;
    try {
      active = reqBody.getInt("active");
    } catch (ClassCastException | NullPointerException e) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid SMS configuration");
      return;
    }
    // The 0/1 check comes before the field check because active selects which field set is
    // allowed.
    if (active != 0 && active != 1) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid SMS configuration");
      return;
    }
    // A disable body must be exactly {"active":0}; an enable body must name one of the two
    // providers and use only that provider's keys.
    if (!hasOnlySmsConfigFields(reqBody, active == 1)) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid SMS configuration");
      return;
    }
    // The secret field may be absent here; it is then filled from stored credentials by smsSecret.
    if (active == 1 && !isValidSmsEnableBody(reqBody)) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid SMS configuration");
      return;
    }

    // The config sent to the database always has authToken and apiSecret removed, so secrets only
    // travel in the encrypted blob.
    JsonObject smsConfig = sanitizedSmsConfig(reqBody);
    try {
      // Disabling passes a null blob; enabling with no secret in the body and none stored for the
      // same provider is rejected as 400.
      Blob smsSecret = active == 1 ? smsSecret(reqBody) : null;
      if (active == 1 && smsSecret == null) {
        BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid SMS configuration");
        return;
      }
      // configureSms writes the success or error response itself.
      configureSms(project.getProjectId(), smsConfig, smsSecret, resp);
    } catch (SQLException e) {
      log.warning(
          "Unable to configure SMS MFA provider. sqlState="
              + e.getSQLState()
              + " errorCode="
              + e.getErrorCode());
      BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
    }
  }

  // Reads the stored SMS profile through GET_SMS_PROFILE_PLSQL and returns it with secret fields
  // removed; a blank profile on status 200 is reported as {"active":0}.
  private void handleSmsGet(BAAS.Project project, HttpServletResponse resp) throws IOException {
    try (CallableStatement stmt = conn.prepareCall(GET_SMS_PROFILE_PLSQL)) {
      stmt.setString(1, project.getProjectId());
      stmt.registerOutParameter(2, Types.INTEGER);
      stmt.registerOutParameter(3, Types.CHAR);
      stmt.execute();
      int status = stmt.getInt(2);
      String response = stmt.getString(3);
      if (status == HttpServletResponse.SC_OK) {
        JsonObject profile =
            response == null || response.isBlank()
                ? Json.createObjectBuilder().add("active", 0).build()
                : Json.createReader(new java.io.StringReader(response)).readObject();
        BAAS.Response.onSuccess(resp, sanitizedSmsConfig(profile));
        return;
      }
      // On a non-200 status the response text is passed through as JSON when it parses, otherwise
      // as plain text; blank text becomes a generic message.
      if (response == null || response.isBlank()) {
        BAAS.Response.onError(resp, status, "Internal server error");
        return;
      }
      try {
        BAAS.Response.onError(resp, status, Json.createReader(new java.io.StringReader(response)).readObject());
      } catch (JsonException je) {
        BAAS.Response.onError(resp, status, response);
      }
    } catch (SQLException | JsonException e) {
      log.warning("Unable to retrieve SMS MFA provider configuration.");
      BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
    }
  }

  // Provider-specific enable check: each required identifier must be a non-blank string of at most
  // 128 characters, and a secret given in the body must be non-blank and at most 256 characters.
  private static boolean isValidSmsEnableBody(JsonObject reqBody) {
    if (reqBody == null) {
      return false;
    }
    if (hasValue(reqBody, "provider", TWILIO_PROVIDER)) {
      return hasText(reqBody, "accountSid", MAX_SMS_FIELD_LENGTH)
          && (!reqBody.containsKey("authToken") || hasText(reqBody, "authToken", MAX_SMS_SECRET_LENGTH))
          && hasText(reqBody, "verifyServiceSid", MAX_SMS_FIELD_LENGTH);
    }
    // Any provider value other than the two known ones reaches this line and fails the first
    // clause.
    return hasValue(reqBody, "provider", VONAGE_PROVIDER)
        && hasText(reqBody, "apiKey", MAX_SMS_FIELD_LENGTH)
        && (!reqBody.containsKey("apiSecret") || hasText(reqBody, "apiSecret", MAX_SMS_SECRET_LENGTH))
        && isValidVonageSender(reqBody);
  }

  // Picks the allowed key set from active and provider; an active body with an unknown or missing
  // provider returns false.
  private static boolean hasOnlySmsConfigFields(JsonObject reqBody, boolean activeConfig) {
    if (reqBody == null) {
      return false;
    }
    final Set<String> allowed;
    if (!activeConfig) {
      allowed = SMS_DISABLE_FIELDS;
    } else if (hasValue(reqBody, "provider", TWILIO_PROVIDER)) {
      allowed = TWILIO_SMS_FIELDS;
    } else if (hasValue(reqBody, "provider", VONAGE_PROVIDER)) {
      allowed = VONAGE_SMS_FIELDS;
    } else {
      return false;
    }
    return hasOnlyFields(reqBody, allowed);
  }

  // A missing sender defaults to "", which fails the pattern, so a sender is required; a
  // non-string value makes getString throw ClassCastException and the check fails.
  private static boolean isValidVonageSender(JsonObject reqBody) {
    try {
      String sender = reqBody.getString("sender", "");
      // Accepts 1 to 15 digits with an optional leading plus, or 1 to 11 letters and digits;
      // "+15551234567" matches the first form, "Alerts" the second, and "my sender" neither
      // because of the space.
      return sender.matches("(?:\\+?[0-9]{1,15}|[A-Za-z0-9]{1,11})");
    } catch (ClassCastException e) {
      return false;
    }
  }

  // Returns true for an empty object, since no key is outside the allowed set.
  private static boolean hasOnlyFields(JsonObject reqBody, Set<String> allowed) {
    if (reqBody == null) {
      return false;
    }
    for (String key : reqBody.keySet()) {
      if (!allowed.contains(key)) {
        return false;
      }
    }
    return true;
  }

  // JsonObject.getString throws ClassCastException for a non-string value, so {"provider": 5}
  // simply fails to match.
  private static boolean hasValue(JsonObject object, String key, String value) {
    try {
      return object.containsKey(key) && !object.isNull(key) && value.equals(object.getString(key));
    } catch (ClassCastException e) {
      return false;
    }
  }

  // The length limit counts characters of the string value; a 129-character value fails when
  // maxLength is 128.
  private static boolean hasText(JsonObject object, String key, int maxLength) {
    try {
      return object.containsKey(key)
          && !object.isNull(key)
          && !object.getString(key).isBlank()
          && object.getString(key).length() <= maxLength;
    } catch (ClassCastException e) {
      return false;
    }
  }

  // Copies the object minus both secret keys; removing a key that is absent has no effect.
  private static JsonObject sanitizedSmsConfig(JsonObject reqBody) {
    return Json.createObjectBuilder(reqBody).remove("authToken").remove("apiSecret").build();
  }

  // Returns null when neither the body nor the stored credentials supply the secret field for the
  // chosen provider.
  private Blob smsSecret(JsonObject reqBody) throws SQLException {
    JsonObject secretBody = preserveExistingSmsSecret(reqBody);
    String secretField = smsSecretField(reqBody);
    if (!secretBody.containsKey(secretField)) {
      return null;
    }
    return encryptedSmsSecret(secretBody);
  }

  // Stores either provider's secret under authToken, the only field listed in SMS_SECRET_FIELDS,
  // so the adapter handles one key name for both providers.
  private Blob encryptedSmsSecret(JsonObject reqBody) throws SQLException {
    String secret = reqBody.getString(smsSecretField(reqBody));
    JsonObject secretBody =
        Json.createObjectBuilder(reqBody).remove("apiSecret").add("authToken", secret).build();
    String encrypted =
        new SmsSecretStoreAdapter(crypto).convertToKeyStore(
            secretBody.toString().getBytes(StandardCharsets.UTF_8));
    // The blob is created on the same connection that later binds it in configureSms.
    Blob secretBlob = conn.createBlob();
    secretBlob.setBytes(1, encrypted.getBytes(StandardCharsets.UTF_8));
    return secretBlob;
  }

  // Bind order follows CONFIGURE_SMS_PLSQL: project id, config JSON text, secret blob or SQL NULL,
  // then status and response outputs.
  private void configureSms(
      String projectId, JsonObject smsConfig, Blob smsSecret, HttpServletResponse resp)
      throws SQLException, IOException {
    try (CallableStatement stmt = conn.prepareCall(CONFIGURE_SMS_PLSQL)) {
      stmt.setString(1, projectId);
      stmt.setString(2, smsConfig.toString());
      if (smsSecret == null) {
        stmt.setNull(3, Types.BLOB);
      } else {
        stmt.setBlob(3, smsSecret);
      }
      stmt.registerOutParameter(4, Types.INTEGER);
      stmt.registerOutParameter(5, Types.CHAR);
      stmt.execute();

      int status = stmt.getInt(4);
      if (status == HttpServletResponse.SC_OK) {
        BAAS.Response.onSuccess(resp, "{\"success\": 1}");
        return;
      }

      // The response output is read only after a failure; on 200 it is ignored.
      String response = stmt.getString(5);
      if (response == null || response.isBlank()) {
        log.warning(
            "BaaS SMS provider configuration failed with empty PL/SQL response. status="
                + status);
        BAAS.Response.onError(resp, status, "Internal server error");
        return;
      }

      try {
        log.warning(
            "BaaS SMS provider configuration failed with PL/SQL error response. status="
                + status);
        BAAS.Response.onError(
            resp,
            status,
            Json.createReader(new java.io.StringReader(response)).readObject());
      } catch (JsonException je) {
        log.warning(
            "BaaS SMS provider configuration failed with non-JSON PL/SQL response. status="
                + status);
        BAAS.Response.onError(resp, status, response);
      }
    }
  }

  // When an OIDC or social POST omits cs, the stored client secret is copied in so that saving
  // other fields keeps the existing secret; SAML and other methods pass through unchanged.
  private JsonObject preserveExistingClientSecret(String method, JsonObject reqBody) {
    if (reqBody == null
        || reqBody.containsKey("cs")
        || (!method.startsWith("oidc_") && !SOCIAL_PROVIDERS.contains(method))) {
      return reqBody;
    }

    try {
      BAASSocialFlowDriver socialDriver = new BAASSocialFlowDriver(conn, crypto, log);
      BAASSecretHandler existingCredentials = socialDriver.getCredentials(method);
      String existingSecret;
      if (method.startsWith("oidc_")) {
        existingSecret = ((OIDCCredentials) existingCredentials).getClientSecret();
      } else {
        existingSecret = ((OAuthCredentials) existingCredentials).getClientSecret();
      }
      // If nothing is stored or the lookup fails, the body goes on without cs.
      if (existingSecret == null) {
        return reqBody;
      }
      JsonObjectBuilder builder = Json.createObjectBuilder(reqBody);
      builder.add("cs", existingSecret);
      return builder.build();
    } catch (BAASSecretHandlerProvider.GetException e) {
      return reqBody;
    }
  }

  // Same idea as preserveExistingClientSecret for SMS: the stored secret is reused only when the
  // request omits the secret field and the stored provider equals the requested one.
  private JsonObject preserveExistingSmsSecret(JsonObject reqBody) {
    if (reqBody == null) {
      return reqBody;
    }
    String field = smsSecretField(reqBody);
    if (reqBody.containsKey(field)) {
      return reqBody;
    }
    try {
      SmsCredentials credentials =
          (SmsCredentials) new SmsSecretHandlerProvider(conn, crypto).getHandler();
      // Switching provider without sending a new secret leaves the body without one, which
      // smsSecret then turns into a 400.
      if (!credentials.provider().equals(reqBody.getString("provider", ""))
          || credentials.secret() == null
          || credentials.secret().isBlank()) {
        return reqBody;
      }
      return Json.createObjectBuilder(reqBody).add(field, credentials.secret()).build();
    } catch (BAASSecretHandlerProvider.GetException e) {
      return reqBody;
    }
  }

  // Keystore adapter whose confidential-field list is SMS_SECRET_FIELDS, used only by
  // encryptedSmsSecret.
  private static final class SmsSecretStoreAdapter extends BAASSecretStoreAdapter {
    private SmsSecretStoreAdapter(CryptoAgent crypto) {
      super(crypto);
    }

    @Override
    protected String[] returnConfidentialFields() {
      return SMS_SECRET_FIELDS;
    }
  }

  // Any provider other than the VONAGE_PROVIDER value, including a missing one, maps to authToken.
  private static String smsSecretField(JsonObject reqBody) {
    return hasValue(reqBody, "provider", VONAGE_PROVIDER) ? "apiSecret" : "authToken";
  }

  // Bare names handled as social sign-in methods by GET and POST, next to the saml_ and oidc_
  // prefixes.
  private static final List<String> SOCIAL_PROVIDERS =
      List.of("google", "facebook", "github");
  private static final Set<String> TOTP_CONFIG_FIELDS = Set.of("active");
  private static final Set<String> TWILIO_SMS_FIELDS =
      Set.of("active", "provider", "accountSid", "authToken", "verifyServiceSid");
  private static final Set<String> VONAGE_SMS_FIELDS =
      Set.of("active", "provider", "apiKey", "apiSecret", "sender");
  private static final Set<String> SMS_DISABLE_FIELDS = Set.of("active");
  private static final String SMS_METHOD = "sms";
  private static final String TOTP_METHOD = "totp";
  private static final String TWILIO_PROVIDER = "twilio";
  private static final String VONAGE_PROVIDER = "vonage";
  private static final String[] SMS_SECRET_FIELDS = new String[] {"authToken"};
  private static final int MAX_MFA_CONFIG_BODY_BYTES = 128 * 1024;
  private static final int MAX_SMS_FIELD_LENGTH = 128;
  private static final int MAX_SMS_SECRET_LENGTH = 256;
  // Each pattern must match the whole issuer base left after isSupportedOIDCDiscoveryURL strips
  // the discovery suffix, not a prefix of it.
  private static final List<Pattern> OIDC_ISSUER_URL_PATTERNS =
      List.of(
          Pattern.compile("https://accounts\\.google\\.com"),
          Pattern.compile("https://login\\.microsoftonline\\.com/common/v2\\.0"),
          Pattern.compile("https://login\\.microsoftonline\\.com/[A-Za-z0-9.-]+/v2\\.0"),
          Pattern.compile("https://[A-Za-z0-9-]+\\.okta\\.com/oauth2/default"),
          Pattern.compile("https://[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)?\\.auth0\\.com/?"),
          Pattern.compile(
              "https://cognito-idp\\.[A-Za-z0-9-]+\\.amazonaws\\.com/[A-Za-z0-9_-]+"),
          Pattern.compile("https://idcs-[A-Za-z0-9-]+\\.identity\\.oraclecloud\\.com"));
  private static final String[] DELEGATE_XMLS = {
    "META-INF/modules/baas/baas_console.xml"
  };

  // Assigns the error text only when status is not 200, so the fifth output is unset on success.
  private static final String ROTATE_AUTH_KEY =
      new StringBuilder()
          .append("DECLARE\n")
          .append("    prvt_key       CLOB := ?;\n")
          .append("    pub_key        CLOB := ?;\n")
          .append("    l_response     json_object_t;\n")
          .append("    status         NUMBER;\n")
          .append("BEGIN\n")
          .append(
              "    BAASSYS.DBMS_BAAS.OBAAS_ROTATE_AUTHKEY(?, prvt_key, pub_key, l_response, status);\n")
          .append("    ? := status; \n")
          .append("    IF (status <> 200) THEN\n")
          .append("        ? := l_response.get_string('error'); \n")
          .append("    END IF;\n")
          .append("END;\n")
          .toString();
  // Returns status and the stringified profile through the two trailing placeholders.
  private static final String GET_SMS_PROFILE_PLSQL =
      new StringBuilder()
          .append("DECLARE\n")
          .append("    l_response     json_object_t;\n")
          .append("    status         NUMBER;\n")
          .append("BEGIN\n")
          .append(
              "    BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GETAUTHPROFILE(?, 'sms', l_response, status);\n")
          .append("    ? := status;\n")
          .append("    ? := l_response.stringify;\n")
          .append("END;\n")
          .toString();
  // Parses the second bind, the config JSON text, into json_object_t inside the block.
  private static final String CONFIGURE_SMS_PLSQL =
      new StringBuilder()
          .append("DECLARE\n")
          .append("    l_response     json_object_t;\n")
          .append("    status         NUMBER;\n")
          .append("BEGIN\n")
          .append(
              "    BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GET_SMS_CONFIG(?, json_object_t(?), ?, l_response, status);\n")
          .append("    ? := status;\n")
          .append("    ? := l_response.stringify;\n")
          .append("END;\n")
          .toString();

  private final CryptoAgent crypto;
  private final Log log;
  private final ResourceModuleDelegate delegate;
  private final HttpRequests requests;
  private final Connection conn;
  private final PathTemplates pathTemplates;
  // Public so the @PathTemplate annotations can reference them; service compares the matched
  // template name against them.
  public static final String SETUP_SOCIAL_LOGIN = "SetupSocialAuth";
  public static final String SETUP_AUTH_KEY = "SetupOnpremAuthkey";
  private static final String PROJECT_NOT_AUTHORIZED =
      "Insufficient project role";
  // Suffix every accepted OIDC discovery URL must end with, after one trailing slash is dropped.
  private static final String OPENID_CONFIGURATION = "/.well-known/openid-configuration";

  // Returns input that already begins with the PEM header trimmed and unchanged; otherwise strips
  // all whitespace and wraps the Base64 in PEM header and footer lines of at most 64 characters.
  public static String toPemFormat(String inputCert) {
    if (inputCert.trim().startsWith("-----BEGIN CERTIFICATE-----")) {
      return inputCert.trim();
    }

    String base64Cert = inputCert.replaceAll("\\s+", ""); // Remove all whitespace
    StringBuilder pem = new StringBuilder();
    pem.append("-----BEGIN CERTIFICATE-----\n");

    // A 100-character body yields lines of 64 and 36 characters, each ending in a newline before
    // the footer.
    for (int i = 0; i < base64Cert.length(); i += 64) {
      int end = Math.min(i + 64, base64Cert.length());
      pem.append(base64Cert, i, end).append("\n");
    }
    pem.append("-----END CERTIFICATE-----");

    return pem.toString();
  }

  // Accepts a discovery URL only if it is the issuer base plus the well-known suffix and that base
  // fully matches one of the listed issuer patterns.
  private static boolean isSupportedOIDCDiscoveryURL(String discoveryUrl) {
    if (discoveryUrl == null) {
      return false;
    }
    // Only a single trailing slash is removed, so "…/openid-configuration/" passes while
    // "…/openid-configuration//" does not.
    final String normalizedUrl =
        discoveryUrl.endsWith("/")
            ? discoveryUrl.substring(0, discoveryUrl.length() - 1)
            : discoveryUrl;
    if (!normalizedUrl.endsWith(OPENID_CONFIGURATION)) {
      return false;
    }
    // For a URL of the form base + "/.well-known/openid-configuration", this leaves base, which
    // must then match a pattern exactly.
    final String issuerBaseUrl =
        normalizedUrl.substring(0, normalizedUrl.length() - OPENID_CONFIGURATION.length());
    return OIDC_ISSUER_URL_PATTERNS.stream()
        .anyMatch(pattern -> pattern.matcher(issuerBaseUrl).matches());
  }
}
