/*
 * Reads and writes custom claims for one IDCS user of a project, named by the uid query parameter.
 * Both GET and PUT require DEVELOPER access as checked by BAASProjectRoleAccess and reject a
 * missing or blank uid with 400. They then get an IDCSSecretHandler from IDCSSecretHandlerProvider
 * and hand it to a fresh ConsoleIDCSHelper. Errors from the handler lookup and from the helper
 * keep their own codes as the response status, so the caller sees that status rather than a
 * generic 500.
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
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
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

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/user/customclaims"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSCustomClaimsServlet extends BAASOperationServlet {
  /**
   * Used only to build the IDCSSecretStoreAdapter for each request.
   */
  private final CryptoAgent crypto;
  private final BAASHttpClients httpClients;

  private static final long serialVersionUID = 1517151324474724438L;

  @Inject
  public IDCSCustomClaimsServlet(final Connection conn, final Log log, final PathTemplates pathTemplates, final CryptoAgent crypto, BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    this.crypto = crypto;
    this.httpClients = httpClients;
  }

  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
    // The role check comes before the parameter check, so an unauthorized caller gets 403 even
    // without a uid.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(response, 403, "Insufficient project role");
      return;
    }
    final String userId = request.getParameter("uid");
    if (userId == null || userId.isBlank()) {
      BAAS.Response.onError(response, 400, "Missing required parameter uid");
      return;
    }

    // Adapter, provider, handler and helper are built anew per request; none is cached.
    try {
      IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
      IDCSSecretHandler handler = (IDCSSecretHandler) new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients).getHandler();
      final ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);
      BAAS.Response.onSuccess(response, helper.getCustomUserClaims(userId));
    } catch (BAASSecretHandlerProvider.GetException e) {
      BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
    } catch (IDCSException e) {
      BAAS.Response.onError(response, e.getErrorCode(), "Unable to retrieve IDCS custom claims");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      BAAS.Response.onError(response, 500, "Request interrupted");
    }
  }

  @Override
  public void doPut(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(response, 403, "Insufficient project role");
      return;
    }
    final String userId = request.getParameter("uid");
    if (userId == null || userId.isBlank()) {
      BAAS.Response.onError(response, 400, "Missing required parameter uid");
      return;
    }
    // A null result from readBody is handled like a missing customClaims.
    final JsonObject data = BAAS.Request.readBody(request.getInputStream());
    final JsonObject customClaims;
    try {
      // getJsonObject returns null when the key is absent and throws ClassCastException when the
      // value is not an object, as in {"customClaims":"x"}; both cases answer 400 with the same
      // message.
      customClaims = data == null ? null : data.getJsonObject("customClaims");
    } catch (ClassCastException e) {
      BAAS.Response.onError(response, 400, "customClaims must be a JSON object");
      return;
    }
    if (customClaims == null) {
      BAAS.Response.onError(response, 400, "customClaims must be a JSON object");
      return;
    }
    // The handler lookup is kept apart from the update so its failure is logged with its code and
    // returns early; only the helper call below can reach the catch-all 500.
    IDCSSecretHandler handler;
    try {
      final IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
      final BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
      handler = (IDCSSecretHandler) provider.getHandler();
    } catch (BAASSecretHandlerProvider.GetException e) {
       this.log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
       BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
       return;
    }

    final ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);
    try {
       BAAS.Response.onSuccess(response, helper.setCustomUserClaims(userId, customClaims));
    } catch (IDCSException e) {
       this.log.warning("Unable to set IDCS custom claims. IDCS status code: " + e.getErrorCode());
       BAAS.Response.onError(response, e.getErrorCode(), "Unable to set IDCS custom claims");
    } catch (Exception e) {
       this.log.warning("Unable to set IDCS custom claims due to an unexpected error.");
       BAAS.Response.onError(response, 500, "Internal server error.");
    }
  }
}
