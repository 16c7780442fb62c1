/*
 * Serves the per-project pwdpolicy path and reads or changes the IDCS password policy named
 * "PasswordPolicy". GET returns the policy to any VIEWER. POST requires DEVELOPER, refuses
 * projects whose auth type is e-idcs, and validates the body's keys, value types and length bounds
 * before forwarding it. Both handlers build an IDCSSecretHandler and a ConsoleIDCSHelper per
 * request, and log failures through IDCSSafeMessages.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name="resources", value="/_/baas-panel/idcs/:project_id/pwdpolicy"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSPwdPolicy extends BAASOperationServlet {
  
  private final CryptoAgent crypto;
  private final BAASHttpClients httpClients;
  private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
  /**
   * Policy bodies are small, so reads stop at 2 KiB and larger input gets 413.
   */
  private static final int MAX_PASSWORD_POLICY_BODY_BYTES = 2 * 1024;
  @Inject
  public IDCSPwdPolicy(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto,
      BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    this.crypto = crypto;
    this.httpClients = httpClients;
  }
  
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    log.fine("IDCSPwdPolicy POST");

    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }
    
    // Projects with auth type e-idcs are refused even when the role check passes. GET has no such
    // check.
    if ("e-idcs".equals(project.getAuthType())) {
      BAAS.Response.onError(response, 403, "Cannot modify the password policy for Enterprise.");
      return;
    }

    pathTemplates.matchedTemplate(request);

    JsonObject policyData;
    try {
      policyData = BAAS.Request.safeReadBody(request, MAX_PASSWORD_POLICY_BODY_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(response, 413, e.getMessage());
      return;
    }

    // All six keys must be present; only the two lengths and special_char have their JSON types
    // checked below.
    if (!BAAS.Request.checkBody(policyData, new String[] {"min_pwd_len", "max_pwd_len", "upper_case", "lower_case", "num_char", "special_char"})) {
      BAAS.Response.onError(response, 400, "Invalid Request Body");
      return;
    }

    // The type check comes before getJsonNumber, so a string such as "8" is answered with 400
    // rather than a cast failure.
    if (policyData.get("min_pwd_len").getValueType() != JsonValue.ValueType.NUMBER ||
        policyData.get("max_pwd_len").getValueType() != JsonValue.ValueType.NUMBER ||
        policyData.get("special_char").getValueType() != JsonValue.ValueType.STRING) {
      BAAS.Response.onError(response, 400, "Invalid Request Body");
      return;
    }

    JsonNumber minPwdLength = policyData.getJsonNumber("min_pwd_len");
    JsonNumber maxPwdLength = policyData.getJsonNumber("max_pwd_len");
    int minPasswordLength;
    int maxPasswordLength;
    try {
      // intValueExact rejects fractions and values outside int range, so 8.5 or 3000000000 are
      // answered with 400 instead of being truncated.
      minPasswordLength = minPwdLength.intValueExact();
      maxPasswordLength = maxPwdLength.intValueExact();
    } catch (ArithmeticException e) {
      BAAS.Response.onError(response, 400, "Invalid Request Body");
      return;
    }
    // Accepted range, for example: 6 and 30 pass, 5 and 10 fail on the minimum, 8 and 31 fail on
    // the maximum, and 12 and 10 fail because min exceeds max.
    if (minPasswordLength < 6 || maxPasswordLength > 30 || minPasswordLength > maxPasswordLength) {
      BAAS.Response.onError(response, 400, "Password length must be between 6 and 30, and minimum length cannot exceed maximum length");
      return;
    }

    IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
    IDCSSecretHandler handler;
    
    try {
      BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
      handler = (IDCSSecretHandler)provider.getHandler();
    }
    catch (BAASSecretHandlerProvider.GetException e) {
      this.log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", e.getCode(), e.getCode()));
      BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
      return;
    }
    
    ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);
    
    try {
      // The whole parsed body is forwarded, not only the fields validated above.
      JsonObject res = helper.updatePasswordPolicy(policyData, "PasswordPolicy");
      BAAS.Response.onSuccess(response, res);
    } 
    catch (IDCSException e) {
      // The log gets the operation name and the original IDCS status, while the client gets only
      // the mapped error code and a client-facing message.
      this.log.warning(IDCSSafeMessages.operationFailed(e.getOperation(), e.getOriginalStatus(), e.getErrorCode()));
      BAAS.Response.onError(response, e.getErrorCode(), e.getClientMessage());
    } catch (Exception e) {
      // Unexpected errors are logged by operation name only and reported as a generic 500.
      this.log.warning(IDCSSafeMessages.operationError("updatePasswordPolicy"));
      BAAS.Response.onError(response, 500, "Internal server error.");
    }

  }
  
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    log.fine("IDCSPwdPolicy GET");

    // Reading the policy needs only VIEWER, a lower role than the DEVELOPER role POST requires.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
      BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }
    
    pathTemplates.matchedTemplate(request);
    
    IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
    IDCSSecretHandler handler;
    
    try {
      BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
      handler = (IDCSSecretHandler)provider.getHandler();
    }
    catch (BAASSecretHandlerProvider.GetException e) {
      this.log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", e.getCode(), e.getCode()));
      BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
      return;
    }
    
    ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);

    try {
      JsonObject res = helper.getPasswordPolicy("PasswordPolicy");
      BAAS.Response.onSuccess(response, res);
    } 
    catch (IDCSException e) {
      this.log.warning(IDCSSafeMessages.operationFailed(e.getOperation(), e.getOriginalStatus(), e.getErrorCode()));
      BAAS.Response.onError(response, e.getErrorCode(), e.getClientMessage());
    } catch (Exception e) {
      this.log.warning(IDCSSafeMessages.operationError("getPasswordPolicy"));
      BAAS.Response.onError(response, 500, "Internal server error.");
    }
  }
  
  private static final long serialVersionUID = -7147812646598104521L;
  private static final int SUCCESS = 1;
}
