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

/**
 * HTTP Endpoints for the revoke refresh token operation for a user.
 * <pre>
 * PATH 
 * /_/baas-panel/idcs/{project_id}/token/revoke?userId={userId}
 * 
 * Operations
 *  POST	Revoke all the user's refresh tokens in IDCS
 * 
 * Status Codes
 * 200	OK				Success
 * 400	Bad Request		Request must have a userId parameter
 * 403	Forbidden		Caller must have the project DEVELOPER role
 * 500	Internal Err	Some other error occured (see error message for details)
 * </pre>
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/token/revoke"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
public class IDCSRevokeRefreshTokensServlet extends BAASOperationServlet{	
	private final CryptoAgent crypto;
	private static final long serialVersionUID = -7147812646598104522L;
	
	/**
	 * Creates the servlet
	 * @param conn the database connection
	 * @param log logger
	 * @param pathTemplates the path templates
	 * @param crypto secret encryption handler
	 */
	@Inject
	public IDCSRevokeRefreshTokensServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
	}
	
	/**
	 * Revoke all refresh tokens for a user
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		// The role check runs before the userId check, so a caller without the DEVELOPER role gets
		// 403 even when userId is missing.
		log.fine("IDCSRevokeRefreshTokensServlet POST");
		
		//Check role
		if(!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
			// Returning here stops the request before any credential lookup or IDCS call is made.
			BAAS.Response.onError(response, 403, "Insufficient project role");
            return;
		}
		
		String userId = request.getParameter("userId");
        // An empty userId is rejected the same as an absent one, so the helper never receives a
        // blank id.
        if (userId == null || userId.isEmpty()) {
            BAAS.Response.onError(response, 400, "Missing required parameter userId");
            return;
        }
		
        //Retrieve IDCS Admin Credentials 
		IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		BAASSecretHandlerProvider provider;
		IDCSSecretHandler handler;
		try {
			// This provider is built without BAASHttpClients, unlike the ones in the user
			// servlets.
			provider = new IDCSSecretHandlerProvider(conn, adapter);
			// The cast relies on IDCSSecretHandlerProvider handing back an IDCSSecretHandler.
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning(e.getMessage());
			// The HTTP status comes from the provider's error code, not a fixed 500.
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}
		ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log);
		
		// An IDCS failure passes its own error code through as the HTTP status; any other failure
		// becomes 500.
		try {
			JsonObject result = helper.revokeRefreshTokens(userId);
    		BAAS.Response.onSuccess(response, result);
		} catch (IDCSException e) {
			BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
		} catch (Exception e) {
			BAAS.Response.onError(response, 500, e.getMessage());
		}
	}
}
