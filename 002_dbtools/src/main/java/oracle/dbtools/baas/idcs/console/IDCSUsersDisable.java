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

/**
 * HTTP Endpoints for the disable users operation.
 * <pre>
 * PATH 
 * /_/baas-panel/idcs/:project_id/user/status?username={username}
 * 
 * Operations
 *  PUT	Set IDCS user status. Must have valid JSON Body 
 *  
 *  Parameters
 *  PUT
 *  username={username}
 *  
 * JSON Body
 * {
 * 	"active" : <boolean>
 * }
 * 
 * Status Codes
 * 200	OK				Success
 * 400	Bad Request		Missing username or invalid request body
 * 403	Forbidden		Caller must have the project DEVELOPER role
 * 413	Too Large		Request body is too large
 * 500	Internal Err	Some other error occurred (see error message for details)
 * </pre>
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/user/status"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
public class IDCSUsersDisable extends BAASOperationServlet{
	
	private final CryptoAgent crypto;
	private final BAASHttpClients httpClients;
	private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
	// Upper bound in bytes for the status body; a larger body is answered with 413 before any JSON
	// field is checked.
	private static final int MAX_STATUS_BODY_BYTES = 4096;
	
	private static final long serialVersionUID = -7147812646598104521L;
	private static final int SUCCESS = 1;
	
	/**
	 * Create the servlet
	 * @param conn the database connection
	 * @param log logger
	 * @param pathTemplates the path templates
	 * @param crypto secret encryption handler
	 * @param httpClients HTTP clients used for IDCS requests
	 */
	@Inject
	public IDCSUsersDisable(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
		this.httpClients = httpClients;
		log.fine("IDCSUsersDisable Servlet");
	}
	
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		
		//Check role
		if(!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
			BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
		}
		
		//Set Path Params
		pathTemplates.matchedTemplate(request);
		String username = request.getParameter("username");	
		
		// The Enterprise check comes before the username check, so an 'e-idcs' project gets 403
		// even when no username is sent.
		if("e-idcs".equals(project.getAuthType())){
			BAAS.Response.onError(response, 403, "Cannot modify the password policy for Enterprise.");
			return;
		}
		
		// Only a null username is rejected here; an empty string still goes on to the helper.
		if(username == null) {
			BAAS.Response.onError(response, 400, "Missing required parameter username");
			return;
		}
		
    	JsonObject userData;
		try {
			// The body is read with the 4096-byte limit, so an oversized request never reaches
			// checkBody.
			userData = BAAS.Request.safeReadBody(request, MAX_STATUS_BODY_BYTES);
		} catch (BAAS.Request.BodyTooLargeException e) {
			BAAS.Response.onError(response, 413, e.getMessage());
			return;
		}
    	
    	// A body that fails checkBody for the "active" key is rejected with 400 before any
    	// credential lookup.
    	if(!BAAS.Request.checkBody(userData, new String[]{"active"})) {
    		BAAS.Response.onError(response, 400, "Invalid Request Body");
    		return;
    	}
    	
    	//Validate that there is a boolean value to the active param
    	boolean activeValue;
		try {
			// getBoolean throws NullPointerException when "active" has no mapping, and that case
			// is answered with 400 below.
			activeValue = userData.getBoolean("active");
		} catch (NullPointerException e) {
			BAAS.Response.onError(response, 400, "Invalid Request Body");
			return;
		}
		
		IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		BAASSecretHandlerProvider provider;
		IDCSSecretHandler handler;
		try {
			// The admin credentials are read through the database connection on every request,
			// using the shared HTTP clients.
			provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			//Don't include user credentials in logs
			log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
			// Only the error code is logged and the client gets a fixed message, so no credential
			// detail leaves this method.
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}
		ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
		
		try {
			// The parsed boolean is passed unchanged with the username from the query string.
			JsonObject res = helper.changeAccountStatus(activeValue, username);

			BAAS.Response.onSuccess(response, res);
		} catch(IDCSException e ) {
			log.warning("Unable to update IDCS user status. IDCS status code: " + e.getErrorCode());
			// The IDCS status code becomes the HTTP status, while the IDCS error text stays out of
			// both the response and the log.
			BAAS.Response.onError(response, e.getErrorCode(), "Unable to update IDCS user status");
		} catch (Exception e) {
			log.warning("Unable to update IDCS user status due to an unexpected error.");
			// Unexpected failures map to a generic 500 with no exception details.
			BAAS.Response.onError(response, 500, "Internal server error.");
		}
	}
}
