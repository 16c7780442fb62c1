/*
 * Starts an IDCS social login. It checks the PKCE and device parameters and makes a random state,
 * nonce and request id. It saves everything the callback needs, including the IDCS client
 * credentials, as JSON text in the credentials map keyed by the state value. It then redirects the
 * browser to the IDCS authorize endpoint. The callback URI is built from the part of the request
 * URL before "baas-services" plus this project's path, and the project comes from the base
 * servlet.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

// Handles social login requests via the URI contexts
@Dispatches(
	@PathTemplate(
		name = "resources",
		value = "/_/baas-services/idm/idcs/:project_id/social"
   )
)
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
@Verifiers({BAASApiKeyVerifier.class, ContextUriOriginVerifier.class})
public class IDCSSocialServlet extends BAASOperationServlet {
	// Supplies the random long used for requestId.
	private final SecureEntropy secureEntropy;
	// Holds the per-login parameters under the state value that is sent to IDCS.
	private final BAASAuthCredentialsMap baasAuthCredentialsMap;
	private static final String authorizeEndpoint = "/oauth2/v1/authorize";
	// With CALLBACK_SUFFIX, this turns a request ending ".../baas-services/idm/idcs/p1/social"
	// into a callback ".../baas-services/idm/idcs/p1/callback".
	private static final String _AUTH_PREFIX = "baas-services/idm/idcs/";
	private static final String CALLBACK_SUFFIX = "/callback";
	private static final long serialVersionUID = -7147812646598104521L;
	
	@Inject
	public IDCSSocialServlet(Connection conn, Log log, PathTemplates pathTemplates,
				BAASAuthCredentialsMap baasAuthCredentialsMap, SecureEntropy secureEntropy) {
		super(conn, log, pathTemplates);
		this.secureEntropy = secureEntropy;
		this.baasAuthCredentialsMap = baasAuthCredentialsMap;
	}

	// Handles social login  requests.
	// This redirects the user to the IDCS authorize endpoint.
	// It also stores in local cache a key value pair with state and needed parameters for callback
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.fine("IDCSSocialServlet GET");
		String appID = req.getParameter("apiKey");
		String device = req.getParameter("device");
		String codeChallenge = req.getParameter("code_challenge");
		String codeChallengeMethod = req.getParameter("code_challenge_method");
		String context_uri = req.getParameter("context_uri");

		// Mobile logins store an empty context_uri whatever the client sent.
		if ("mobile".equals(device)) {
			context_uri = "";
		}
		
		// The PKCE checks run before the device check, so a request using "plain" and no device
		// gets 406, not 400.
		if(codeChallengeMethod != null && codeChallengeMethod.equalsIgnoreCase("plain")) {
			BAAS.Response.onError(resp, 406, "Code Challenge Method Plain not Supported!");
			return;
		}
		
		// A challenge without a method is accepted and stored, but it is not sent to IDCS, because
		// the redirect adds PKCE parameters only when a method is present.
		if(codeChallengeMethod != null && codeChallenge == null) {
			BAAS.Response.onError(resp, 406, "Code Challenge Method Not Specified!");
			return;
		}

		if (device == null) {
			BAAS.Response.onError(resp, 400, "Device not Specified!");
			return;
		}
		
		// The dashes are removed, giving 32 hex characters; this is both the map key and the OAuth
		// state.
		String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
		String requestId = "_"+Long.toString(Math.abs(secureEntropy.secureRandom().nextLong()),36);
		String nonce = UUID.randomUUID().toString().replaceAll("-", "");
		// A failure while getting the project id is logged and then handled like a null id, giving
		// 500.
		String projectID = null;
		try {
			projectID = project.getProjectId();
		} catch (Exception e) {
			log.severe(IDCSSafeMessages.operationError("getProjectId"));
		}
		if (projectID == null) {
			BAAS.Response.onError(resp, 500, "Unable to retrieve project details!");
			return;
		}

		JsonObject info = project.getIDCSApp();
		if (info == null) {
			BAAS.Response.onError(resp, 500, "Unable to retrieve IDCS credentials!");
			return;
		}

		String clientID = info.getString("clientID");
		String clientSecret = info.getString("clientSecret");
		String domainURL = info.getString("domainURL");
		
		// Everything before "baas-services" is kept as the base for the callback URI.
		String requestURL = req.getRequestURL().toString();
		// Find the position of the substring
		int index = requestURL.indexOf("baas-services");

		// Check if the substring is found
		if (index != -1) {
			// Extract the part of the URL up to the substring
			requestURL = requestURL.substring(0, index);
			String callbackURI= requestURL+_AUTH_PREFIX+projectID+CALLBACK_SUFFIX;
			
			JsonObject sessionParams = Json.createObjectBuilder()
					.add("projectId", projectID)
					.add("device", device)
					.add("redirect_uri", callbackURI)
					.add("appId", appID)
					.add("clientId", clientID)
					.add("clientSecret", clientSecret)
					.add("domainURL", domainURL)
					.add("state", sessionId)
					.add("context_uri", (context_uri == null) ? "" : context_uri)
					.add("code_challenge", (codeChallenge == null) ? "" : codeChallenge)
					.add("nonce", nonce)
					.add("requestId",requestId)
					.add("code_challenge_method", (codeChallengeMethod == null) ? "" : codeChallengeMethod)
					.build();

			// Must happen before the redirect so the entry already exists when IDCS sends the
			// browser back with this state.
			baasAuthCredentialsMap.put(sessionId,sessionParams.toString());

			// prompt=login asks IDCS to authenticate again. For project id "p1" the scope is
			// "openid offline_access p1baas-database p1baas-auth p1baas-storage".
			String redirectURI = domainURL + authorizeEndpoint+"?prompt=login&response_type=code&client_id=" + clientID +
					"&redirect_uri=" + callbackURI + "&scope=openid offline_access " + projectID + "baas-database " +
					projectID + "baas-auth " + projectID + "baas-storage" + "&state=" + sessionId;
			if (codeChallengeMethod != null) {
				// request parameters are encoded so they cannot add parameters to the authorize URL
				redirectURI += "&code_challenge_method=" + URLEncoder.encode(codeChallengeMethod, StandardCharsets.UTF_8)
						+ "&code_challenge=" + URLEncoder.encode(codeChallenge, StandardCharsets.UTF_8);
			}
			resp.sendRedirect(redirectURI);
		} else {
			// Nothing is stored in the map on this path.
			log.finest("Substring not found in the URL.");
			BAAS.Response.onError(resp, 500, "Unexpected ERROR");
			return;
		}
	}
}
