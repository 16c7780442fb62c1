/*
 * Serves the per-project signmethod path and lets project members read, create or update, and
 * delete sign-in identity providers held in IDCS. Each handler first checks the caller's project
 * role and normalises the smethod query parameter through parsesMethod. It then builds an
 * IDCSSecretHandler from the database connection, a crypto-backed adapter and the shared HTTP
 * clients, and wraps it in a ConsoleIDCSHelper that performs the IDCS calls. The provider type
 * sent with each call is derived from smethod: LOCAL for Username-Password, SAML for saml_
 * prefixes, and SOCIAL for the rest. After POST creates a provider that did not exist before, it
 * also attaches the project's self-registration default groups to that provider.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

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

@Dispatches(value = { @PathTemplate(name="resources", value="/_/baas-panel/idcs/:project_id/signmethod")})
@Provides(HttpServletBase.class)
@EnabledBy(value = {"feature.fusabase"})
public class IDCSIdpServlet extends BAASOperationServlet {
  
  private final CryptoAgent crypto;
  private final BAASHttpClients httpClients;
  private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
  // Cap passed to safeReadBody in doPost, 16 KiB; a larger body is answered with 413.
  private static final int MAX_IDP_BODY_BYTES = 16 * 1024;
  @Inject
  public IDCSIdpServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto,
      BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    this.crypto= crypto;
    // Set here because the field is final; every handler in this class writes its fine and warning
    // messages through it.
    this.log = log;
    this.httpClients = httpClients;
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
    this.log.fine("IDCSIdpServlet GET");

    // Reading provider settings needs only VIEWER, while doPost and doDelete require OWNER.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
      BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    String smethod = req.getParameter("smethod");
    // After normalisation, null covers both a missing parameter and any value parsesMethod does
    // not recognise, so both give 400.
    smethod = parsesMethod(smethod);
    if (smethod == null) {
      BAAS.Response.onError(response, 400, "Invalid parameter smethod");
      return;
    }

    // A new handler and helper are built on every request, so admin credentials are fetched per
    // call, and a failure is answered with the provider's own error code.
    IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
    IDCSSecretHandler handler;
    try {
      BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
      handler = (IDCSSecretHandler)provider.getHandler();
    } catch (BAASSecretHandlerProvider.GetException e) {
      this.log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
      BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
      return;
    }
    ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);
    JsonObject finalResponse = null;
    try {
      finalResponse = getIdPDetails(helper, smethod);
    } catch (IDCSException e) {
      this.log.warning("Unable to fetch IDCS identity provider details. IDCS status code: " + e.getErrorCode());
      BAAS.Response.onError(response, 500, "Unable to fetch IDCS identity provider details");
      return;
    } 

    // The response map is keyed by the short name, so "google-idcs" becomes "google". Values
    // without the -idcs suffix, such as "saml_x" or "Username-Password", are used as they are.
    String IdpKey = smethod.endsWith("-idcs") ? smethod.split("-")[0] : smethod;

    // For ALL the whole map is returned; otherwise only the entry for IdpKey, which is null when
    // the project has no such provider.
    if (smethod.equals("ALL")) {
      BAAS.Response.onSuccess(response, finalResponse);
    } else {
      BAAS.Response.onSuccess(response, finalResponse.getJsonObject(IdpKey));
    } 
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    this.log.fine("IDCSIdpServlet POST");

    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    String smethod = parsesMethod(request.getParameter("smethod"));
    if (smethod == null) {
      BAAS.Response.onError(response, 400, "Invalid parameter smethod");
      return;
    } 

    JsonObject data;
    try {
      // Bounded read of the JSON body; oversize input stops here with 413 before any IDCS work is
      // done.
      data = BAAS.Request.safeReadBody(request, MAX_IDP_BODY_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(response, 413, e.getMessage());
      return;
    }

    JsonObjectBuilder parsedDataBuilder = Json.createObjectBuilder();

    // Short body keys are renamed for IDCS: ci becomes clientId and cs becomes clientSecret. The
    // secret is forwarded only when present in the body.
    if (smethod.equals("google-idcs") || smethod.equals("facebook-idcs") || smethod.equals("github-idcs")) {
      if (!BAAS.Request.checkBody(data ,
          new String[] {"ci","active"})) {
        BAAS.Response.onError(response, 400, "Invalid Request Body");
        return;
      }
      parsedDataBuilder.add("clientId", data.getString("ci"));
      if (data.containsKey("cs")) {
        parsedDataBuilder.add("clientSecret", data.getString("cs"));
      }
      parsedDataBuilder.add("active", data.getInt("active"));
    } else if (smethod.startsWith("oidc_")) {
      if (!BAAS.Request.checkBody(data ,
          new String[] {"ci","discoveryUrl","active"})) {
        BAAS.Response.onError(response, 400, "Invalid Request Body");
        return;
      }
      parsedDataBuilder.add("clientId", data.getString("ci"));
      if (data.containsKey("cs")) {
          parsedDataBuilder.add("clientSecret", data.getString("cs"));
      }
      parsedDataBuilder.add("discoveryUrl", data.getString("discoveryUrl"));
      parsedDataBuilder.add("active", data.getInt("active"));
    } else if (smethod.startsWith("saml_")) {
      if (!BAAS.Request.checkBody(data ,
          new String[] {"entityID","SSOurl", "certificate", "active"})) {
        BAAS.Response.onError(response, 400, "Invalid Request Body");
        return;
      }
      parsedDataBuilder.add("entityID", data.getString("entityID"));
      parsedDataBuilder.add("SSOurl", data.getString("SSOurl"));
      parsedDataBuilder.add("certificate", data.getString("certificate"));
      parsedDataBuilder.add("active", data.getInt("active"));
    } else if (smethod.equals("Username-Password")) {
      if (!BAAS.Request.checkBody(data, new String[] { "active" })) {
        BAAS.Response.onError(response, 400, "Invalid Request Body");
        return;
      } 
      parsedDataBuilder.add("active", data.getInt("active"));
    } 

    IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
    IDCSSecretHandler handler;
    try {
      BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
      handler = (IDCSSecretHandler)provider.getHandler();
    } catch (BAASSecretHandlerProvider.GetException e) {
      this.log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
      BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
      return;
    } 

    ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);

    JsonObject parsedData = parsedDataBuilder.build();

    try {
      String idpKey = smethod.endsWith("-idcs") ? smethod.split("-")[0] : smethod;
      // Existence is checked before the update so a newly created provider can be recognised
      // afterwards. Username-Password is never treated as new, so it never gets group assignments.
      boolean newIdentityProvider = !smethod.equals("Username-Password")
          && !getIdPDetails(helper, smethod).containsKey(idpKey);
      // The type argument: Username-Password maps to LOCAL, saml_ to SAML, and everything else,
      // including oidc_ and the social methods, to SOCIAL.
      JsonObject responseJson = helper.updateIdentityProvider(smethod, 
          smethod.equals("Username-Password") ? "LOCAL" : ((smethod.startsWith("saml_")) ? "SAML" : "SOCIAL"), 
          parsedData, project.getProjectId(), project.getProjectInfo().getString("project_name"));
      if (newIdentityProvider) {
        // The provider list is fetched again after the update to learn the id IDCS assigned to the
        // new provider; if it is still absent, the group step is skipped.
        JsonObject identityProvider = getIdPDetails(helper, smethod).getJsonObject(idpKey);
        if (identityProvider != null) {
          // Best effort: group assignment failures are only logged, and the client still receives
          // the update result below.
          addSelfRegistrationDefaultGroupsToJitProvisioning(helper,
              identityProvider.getString("id"),
              smethod.startsWith("saml_"));
        }
      }
      BAAS.Response.onSuccess(response, responseJson);
    } catch (IDCSException e) {
      this.log.warning("Unable to update IDCS identity provider. IDCS status code: " + e.getErrorCode());
      BAAS.Response.onError(response, e.getErrorCode(), "Unable to update IDCS identity provider");
    } catch (Exception exception) {
      this.log.warning("Unable to update IDCS identity provider due to an unexpected error.");
      BAAS.Response.onError(response, 500, "Internal server error.");
    } 
  }

  @Override
  public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    this.log.fine("IDCSIdpServlet DELETE");

    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    String smethod = parsesMethod(request.getParameter("smethod"));
    // ALL cannot be deleted as a whole, and the local Username-Password method cannot be deleted
    // at all.
    if (smethod == null || "ALL".equals(smethod) || "Username-Password".equals(smethod)) {
      BAAS.Response.onError(response, 400, "Invalid parameter smethod");
      return;
    }

    try {
      IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
      IDCSSecretHandler handler = (IDCSSecretHandler) new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients).getHandler();
      ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);

      // LOCAL is never needed here because Username-Password was rejected above.
      String type = smethod.startsWith("saml_") ? "SAML" : "SOCIAL";
      BAAS.Response.onSuccess(response, helper.deleteIdentityProvider(smethod, type, project.getProjectId(), project.getProjectInfo().getString("project_name")));
	  } catch (BAASSecretHandlerProvider.GetException e) {
	      BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
	  } catch (IDCSException e) {
	      BAAS.Response.onError(response, e.getErrorCode(), "Unable to delete IDCS identity provider");
	  } catch (InterruptedException e) {
	      Thread.currentThread().interrupt();
	      BAAS.Response.onError(response, 500, "Request interrupted");
	  }
  }

  // Maps the normalised smethod to the type the helper expects, with ALL passed through so every
  // provider is returned. It shares the same project id and name arguments as the update and
  // delete calls.
  private JsonObject getIdPDetails(ConsoleIDCSHelper helper, String smethod) throws IDCSException {
    return helper.getIdentityProvider(smethod, 
      smethod.equals("ALL") ? "ALL" : (smethod.equals("Username-Password") ? "LOCAL" : (smethod.startsWith("saml_") ? "SAML" : "SOCIAL")), 
      project.getProjectId(), project.getProjectInfo().getString("project_name"));
  }

  // Reads the self-registration profile id from the project's IDCS app, fetches that profile's
  // default group ids, and assigns each one to the given provider. Every failure is logged and
  // swallowed, so the caller's response is never affected.
  private void addSelfRegistrationDefaultGroupsToJitProvisioning(ConsoleIDCSHelper helper, String identityProviderId, boolean samlProvider) {
    JsonObject idcsApp = project.getIDCSApp();
    if (idcsApp == null || !idcsApp.containsKey("selfRegistrationProfile")) {
      this.log.warning("Unable to retrieve IDCS self-registration profile configuration");
      return;
    }

    // The default of "" covers a key whose value is not a string, so the blank check below rejects
    // it along with an empty id.
    String profileId = idcsApp.getString("selfRegistrationProfile", "");
    if (profileId.isBlank()) {
      this.log.warning("Unable to retrieve IDCS self-registration profile configuration");
      return;
    }

    JsonArray groupIds;
    try {
      groupIds = helper.getSelfRegistrationProfileDefaultGroupIds(profileId);
    } catch (IDCSException | IOException e) {
      this.log.warning("Unable to retrieve IDCS self-registration default groups. IDCS status code: "
          + (e instanceof IDCSException ? ((IDCSException) e).getErrorCode() : 500));
      return;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      this.log.warning("Interrupted while retrieving IDCS self-registration default groups");
      return;
    }

    // A failed assignment is logged and the loop moves on to the next group, but an interruption
    // stops the remaining assignments.
    for (int i = 0; i < groupIds.size(); i++) {
      String groupId = groupIds.getString(i);
      try {
        helper.updateIdentityProviderGroupAssignment(identityProviderId, samlProvider, groupId, true);
      } catch (IDCSException | IOException e) {
        this.log.warning("Unable to assign self-registration default group to IDCS identity provider. IDCS status code: "
            + (e instanceof IDCSException ? ((IDCSException) e).getErrorCode() : 500));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        this.log.warning("Interrupted while assigning self-registration default group to IDCS identity provider");
        return;
      }
    }
  }
  
  // Normalises the query value: "*" becomes "ALL", and values starting with saml_ or oidc_ pass
  // through unchanged as provider names. Short names are looked up in SUPPORTED_LOGIN_METHODS, so
  // "google" becomes "google-idcs", "epw" becomes "Username-Password", and an unknown value such
  // as "foo" yields null.
  private static String parsesMethod(String smethod) {
    if (smethod == null)
      return null;

    if (smethod.equals("*"))
      return "ALL"; 
  
    if (smethod.startsWith("saml_") || smethod.startsWith("oidc_")) {
      return smethod;
    }
    
    return SUPPORTED_LOGIN_METHODS.get(smethod);
  }

  // Immutable lookup from short request names to the internal method names used by the handlers.
  private static final Map<String, String> SUPPORTED_LOGIN_METHODS = Map.ofEntries(
		    Map.entry("google", "google-idcs"),
		    Map.entry("facebook", "facebook-idcs"),
		    Map.entry("github", "github-idcs"),
		    Map.entry("epw", "Username-Password"),
		    Map.entry("saml_", "saml_"),
		    Map.entry("oidc_", "oidc_")
	  );
  
  private final Log log;
  private static final long serialVersionUID = -7147812646598104521L;

  private static final int SUCCESS = 1;
}
