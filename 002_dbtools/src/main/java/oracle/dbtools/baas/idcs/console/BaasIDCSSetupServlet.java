/*
 * Runs IDCS setup for a project: an OWNER posts a JSON body with domain and access_token, and the
 * servlet configures the domain and registers the project's apps with callback and error URIs
 * built from the request's own URL. The steps run in a fixed order: role check, body checks,
 * helper creation and URL prefix extraction. Then come claim and signing-key changes whose
 * failures are only logged, and finally setupIDCSApps, the one late step whose failure aborts with
 * 500. The JSON that setupIDCSApps returns is passed through convertToKeyStore, and that string is
 * the response.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.idcs.IDCSSetup;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/setup"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BaasIDCSSetupServlet extends BAASOperationServlet {
  private final CryptoAgent crypto;
  private final BAASHttpClients httpClients;
  /**
   * A body larger than 8 * 1024 = 8192 bytes makes safeReadBody throw BodyTooLargeException,
   * answered with 413.
   */
  static final int MAX_SETUP_BODY_BYTES = 8 * 1024;
  private static final long serialVersionUID = -7147812646568104501L;

  @Inject
  public BaasIDCSSetupServlet(final Connection conn, final Log log, final PathTemplates pathTemplates, final CryptoAgent crypto, BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    this.crypto = crypto;
    this.httpClients = httpClients;
    log.fine("BaasIDCSSetupServlet constructor called");
  }

  @Override
  public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
    final PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(request);
    // Read before the role check, but used only to build the callback and error URIs and to set up
    // the project's apps.
    final String projectId = uriTemplate.parameters(true).get("project_id");
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(response, 403, "Not Authorized to Setup Authentication!");
      return;
    }
    final JsonObject data;
    try {
      data = BAAS.Request.safeReadBody(request, MAX_SETUP_BODY_BYTES);
    }
    catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(response, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
      return;
    }
    // Both domain and access_token are required; enterprise is optional and defaults to false.
    if (!BAAS.Request.checkBody(data, new String[]{"domain", "access_token"})) {
      BAAS.Response.onError(response, 400, "Invalid Request Body");
      return;
    }
    boolean enterpriseMode = data.getBoolean("enterprise", false);
    IDCSSetup helper;
    // A failure while constructing IDCSSetup is reported as a bad domain with 400, not 500.
    try{
       helper = new IDCSSetup(data.getString("domain"), data.getString("access_token"), enterpriseMode, this.log, this.httpClients);
    } catch (Exception e) {
      log.warning(IDCSSafeMessages.operationError("setupIDCS"));
      BAAS.Response.onError(response, 400, "Invalid Domain URL from IDCS");
      return;
    }
    String requestURL = request.getRequestURL().toString();
    // Keeps the URL up to the "baas-panel" marker. For a request ending in
    // _/baas-panel/idcs/p1/setup, the prefix ends in "_/", so the callback URI below ends in
    // _/baas-services/idm/idcs/p1/callback. This runs before any of the add, make or setup calls.
    int index = requestURL.indexOf("baas-panel");
    if (index != -1) {
      requestURL = requestURL.substring(0, index);
    } else {
      BAAS.Response.onError(response, 400, "Incorrect url");
      return;
    }
    // Each of the next four steps has its own catch, so one failure doesn't skip the rest; only a
    // signing-key failure is logged as severe.
    try {
      helper.addCustomClaim("email_verified", "$user.emails.0.verified", IDCSSetup.CustomClaimTokenType.BOTH);
    } catch (Exception e) {
      log.warning(IDCSSafeMessages.operationError("addCustomClaim:emailVerified"));
    }
    try {
      helper.addCustomClaim("group", "$user.groups.*.display", IDCSSetup.CustomClaimTokenType.BOTH);
    } catch (Exception e) {
      log.warning(IDCSSafeMessages.operationError("addCustomClaim:groups"));
    }
    try {
      helper.makeSigningKeyPublic();
    } catch (Exception e) {
      log.severe(IDCSSafeMessages.operationError("makeSigningKeyPublic"));
    }

    JsonObject response_json = null;
    String redirectUri = requestURL + "baas-services/idm/idcs/" + projectId + "/callback";
    String errorUri = requestURL + "baas-services/idm/idcs/" + projectId + "/error";
    try {
      helper.configureFusabaseClaims();
    } catch (Exception e) {
        log.warning(IDCSSafeMessages.operationError("configureFusabaseClaims"));
    }
    try {
      response_json = helper.setupIDCSApps(projectId, project.getProjectInfo().getString("project_name"), redirectUri, errorUri);
    } catch (Exception e) {
      log.warning(IDCSSafeMessages.operationError("setupIDCSApps"));
      BAAS.Response.onError(response, 500, "Unable to setup IDCS");
      return;
    }
    // The app details are not sent as plain JSON; their bytes go through convertToKeyStore first.
    IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
    String response_encrypted = adapter.convertToKeyStore(response_json.toString().getBytes());
    BAAS.Response.onSuccess(response, response_encrypted);
  }
}
