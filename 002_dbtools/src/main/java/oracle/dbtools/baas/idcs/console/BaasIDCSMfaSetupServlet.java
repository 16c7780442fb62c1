/*
 * Serves the console's MFA endpoints for a project: GET reports whether MFA is set for the
 * project's OAuth client, which factors are on, or one user's factors; POST turns MFA on, toggles
 * one factor or resets a user's factors; DELETE turns MFA off. Each handler first checks the
 * matched route name against the routes it serves (404 otherwise), then requires OWNER access on
 * the inherited project (403). It then builds a ConsoleIDCSHelper and, on every route except the
 * GET of one user's factors, reads the client ID from the project's IDCS app JSON. Both lookups
 * write their own error response and return null, so callers just stop on null. Failures from the
 * helper become 500 with a fixed message, and only an operation name is logged.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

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
import oracle.dbtools.idcs.IDCSMfaSetup;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Baas servlet to setup IDCS MFA.
 */
@Dispatches({
  // Handlers compare the matched route name against the constants below, so each constant must
  // equal the name given here; the per-user factors route is bound to GET only.
  @PathTemplate(name = BaasIDCSMfaSetupServlet.MFA_SETUP_ROUTE, value = "/_/baas-panel/idcs/:project_id/mfa/setup"),
  @PathTemplate(name = BaasIDCSMfaSetupServlet.MFA_FACTORS_ROUTE, value = "/_/baas-panel/idcs/:project_id/mfa/factors"),
  @PathTemplate(name = BaasIDCSMfaSetupServlet.MFA_FACTOR_ROUTE, value = "/_/baas-panel/idcs/:project_id/mfa/factors/:factor"),
  @PathTemplate(name = BaasIDCSMfaSetupServlet.MFA_USER_FACTORS_RESET_ROUTE, value = "/_/baas-panel/idcs/:project_id/mfa/users/factors/reset"),
  @PathTemplate(name = BaasIDCSMfaSetupServlet.MFA_USER_FACTORS_ROUTE, methods = "GET", value = "/_/baas-panel/idcs/:project_id/mfa/users/:user_guid/factors")
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BaasIDCSMfaSetupServlet extends BAASOperationServlet {
  // Used only to build the IDCSSecretStoreAdapter in consoleIDCSHelper.
  private final CryptoAgent crypto;
  // Passed to both the secret handler provider and ConsoleIDCSHelper.
  private final BAASHttpClients httpClients;

  public static final String MFA_SETUP_ROUTE = "mfa-setup";
  public static final String MFA_FACTORS_ROUTE = "mfa-factors";
  public static final String MFA_FACTOR_ROUTE = "mfa-factor";
  public static final String MFA_USER_FACTORS_RESET_ROUTE = "mfa-user-factors-reset";
  public static final String MFA_USER_FACTORS_ROUTE = "mfa-user-factors";

  private static final long serialVersionUID = 7460923137914272522L;

  @Inject
  public BaasIDCSMfaSetupServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    this.crypto = crypto;
    this.httpClients = httpClients;
  }

  @Override
  // get the MFA status
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    PathTemplateMatch matched = matchedTemplate(request);
    String routeName = matched.name();
    // The factor toggle and user reset routes are served only by POST, so a GET on them gets 404
    // here instead of falling through to the status branch.
    if (!MFA_SETUP_ROUTE.equals(routeName) && !MFA_FACTORS_ROUTE.equals(routeName) && !MFA_USER_FACTORS_ROUTE.equals(routeName)) {
      notFound(response);
      return;
    }
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(response, 403, "Not Authorized to Setup Authentication!");
      return;
    }
    // The helper is built before the client ID is looked up because the per-user factors branch
    // needs only the helper; if it can't be built, the error response is already written.
    ConsoleIDCSHelper helper = consoleIDCSHelper(response);
    if (helper == null) {
      return;
    }
    String projectId = project.getProjectId();
    // Any auth type other than exactly "e-idcs", including null, gives false.
    boolean isEnterprise = "e-idcs".equals(project.getAuthType());
    try {
      if (MFA_USER_FACTORS_ROUTE.equals(routeName)) {
        String userGuid = matched.parameters().get("user_guid");
        // An empty or whitespace-only segment is rejected with 400 before the helper is called.
        if (userGuid == null || userGuid.isBlank()) {
          BAAS.Response.onError(response, 400, "Invalid MFA user");
          return;
        }
        BAAS.Response.onSuccess(response, helper.getUserMfaFactors(userGuid, isEnterprise, projectId));
        return;
      }
      String appClientId = appClientId(response);
      if (appClientId == null) {
        return;
      }
      // Get the MFA factors
      if (MFA_FACTORS_ROUTE.equals(routeName)) {
        // When MFA is off for the client, no factors are queried; the reply is a fixed object with
        // totp and sms both at active 0.
        boolean active = helper.isMfaConfiguredForOAuthClientId(appClientId);
        BAAS.Response.onSuccess(
          response,
          active ?
            helper.getEnabledMfaFactors(appClientId) :
            Json.createObjectBuilder()
              .add("totp", Json.createObjectBuilder().add("active", 0))
              .add("sms", Json.createObjectBuilder().add("active", 0))
              .build());
        return;
      }
      // Get the MFA status
      boolean active = helper.isMfaConfiguredForOAuthClientId(appClientId);
      BAAS.Response.onSuccess(response, Json.createObjectBuilder().add("active", active).build());

    } catch (Exception e) {
      log.warning(IDCSSafeMessages.operationError("getIDCSMfaStatus"));
      BAAS.Response.onError(response, 500, "Unable to setup IDCS");
    }

  }

  @Override
  // setup MFA
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    PathTemplateMatch matched = matchedTemplate(request);
    String routeName = matched.name();
    // The factors list and per-user factors routes are GET-only, so POST on them gets 404.
    if (!MFA_SETUP_ROUTE.equals(routeName) && !MFA_FACTOR_ROUTE.equals(routeName) && !MFA_USER_FACTORS_RESET_ROUTE.equals(routeName)) {
      notFound(response);
      return;
    }
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(response, 403, "Not Authorized to Setup Authentication!");
      return;
    }
    // The client ID comes first here, so even the user reset route fails with 500 when the project
    // has no IDCS client ID. The helper is built only when an ID was found.
    String appClientId = appClientId(response);
    ConsoleIDCSHelper helper = appClientId == null ? null : consoleIDCSHelper(response);
    if (helper == null) {
      return;
    }

    try {
      // Reset a user's MFA factors
      if (MFA_USER_FACTORS_RESET_ROUTE.equals(routeName)) {
        JsonObject body = BAAS.Request.readBody(request.getInputStream());
        // A null body or a missing, blank or non-string userGuid throws IllegalArgumentException,
        // which the catch below turns into 400.
        String userGuid = userGuid(body);
        BAAS.Response.onSuccess(response, helper.resetUserMfaFactors(userGuid));
        return;
      }
      // Update MFA factor enablement.
      if (MFA_FACTOR_ROUTE.equals(routeName)) {
        JsonObject body = BAAS.Request.readBody(request.getInputStream());
        // Example: {"active":1} enables the factor and {"active":0} disables it; {"active":2} or a
        // missing key throws IllegalArgumentException, so the request ends with 400 before the
        // helper is called.
        int active = activeValue(body);
        // An IllegalArgumentException thrown by fromValue or the helper ends in 400 rather than
        // 500.
        IDCSMfaSetup.MfaFactor factor = IDCSMfaSetup.MfaFactor.fromValue(matched.parameters().get("factor"));
        helper.setMfaFactorEnabled(appClientId, factor, active == 1);
        BAAS.Response.onSuccess(response, Json.createObjectBuilder().add("success", 1).add("active", active).build());
        return;
      }
      helper.configureMfaForOAuthClientId(appClientId);
      BAAS.Response.onSuccess(response, Json.createObjectBuilder().add("success", 1).add("active", true).build());
    } catch (IllegalArgumentException e) {
      BAAS.Response.onError(response, 400, "Invalid MFA factor request");
    } catch (Exception e) {
      log.warning(IDCSSafeMessages.operationError("setupIDCSMfa"));
      BAAS.Response.onError(response, 500, "Unable to setup IDCS");
    }
  }

  @Override
  public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // Only the setup route supports DELETE, which switches MFA off for the client.
    if (!MFA_SETUP_ROUTE.equals(matchedTemplate(request).name())) {
      notFound(response);
      return;
    }
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(response, 403, "Not Authorized to Setup Authentication!");
      return;
    }
    String appClientId = appClientId(response);
    ConsoleIDCSHelper helper = appClientId == null ? null : consoleIDCSHelper(response);
    if (helper == null) {
      return;
    }

    try {
      helper.disableMfaForOAuthClientId(appClientId);
      BAAS.Response.onSuccess(response, Json.createObjectBuilder().add("success", 1).add("active", false).build());
    } catch (Exception e) {
      log.warning(IDCSSafeMessages.operationError("disableIDCSMfa"));
      BAAS.Response.onError(response, 500, "Unable to setup IDCS");
    }

  }

  private PathTemplateMatch matchedTemplate(HttpServletRequest request) {
    return pathTemplates.matchedTemplate(request);
  }

  private void notFound(HttpServletResponse response) throws IOException {
    BAAS.Response.onError(response, 404, "MFA route not found");
  }

  // Accepts only the numbers 0 and 1. getInt with a default yields -1 when the key is absent or
  // not a number, so a null body, a missing key or the string "1" all reach the final throw. A
  // runtime error while reading is wrapped, so callers see only IllegalArgumentException.
  private static int activeValue(JsonObject body) {
    try {
      int active = body == null ? -1 : body.getInt("active", -1);
      if (active == 0 || active == 1) {
        return active;
      }
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("active must be 0 or 1", e);
    }
    throw new IllegalArgumentException("active must be 0 or 1");
  }

  // Returns the trimmed clientID of the project's IDCS app; for example, " abc " becomes "abc". A
  // missing app, a missing or non-string key, or a blank value writes a 500 and returns null, so
  // callers must stop without writing again.
  private String appClientId(HttpServletResponse response) throws IOException {
    JsonObject idcsApp = project.getIDCSApp();
    String appClientId = idcsApp == null ? "" : idcsApp.getString("clientID", "").trim();
    if (appClientId.isEmpty()) {
      BAAS.Response.onError(response, 500, "IDCS configuration not found");
      return null;
    }
    return appClientId;
  }

  // Same pattern as activeValue: a null body or an absent, non-string or blank userGuid all end in
  // IllegalArgumentException.
  private static String userGuid(JsonObject body) {
    try {
      String userGuid = body == null ? "" : body.getString("userGuid", "").trim();
      if (!userGuid.isEmpty()) {
        return userGuid;
      }
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("userGuid is required", e);
    }
    throw new IllegalArgumentException("userGuid is required");
  }

  // Builds a fresh adapter, provider and handler on every call, so nothing is cached between
  // requests. A GetException sends its own code as the status, and any other failure sends 500.
  // Both paths write the response and return null.
  private ConsoleIDCSHelper consoleIDCSHelper(HttpServletResponse response) throws IOException {
    try {
      IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
      BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
      IDCSSecretHandler handler = (IDCSSecretHandler) provider.getHandler();
      return new ConsoleIDCSHelper(handler, log, httpClients);
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", e.getCode(), e.getCode()));
      BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
    } catch (Exception e) {
      log.warning(IDCSSafeMessages.operationError("retrieveAdminAccessToken"));
      BAAS.Response.onError(response, 500, "Unable to setup IDCS");
    }
    return null;
  }
}
