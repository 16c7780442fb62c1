package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonArray;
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
 * HTTP Endpoints for the user resource
 * <pre>
 * PATH 
 * /_/baas-panel/idcs/:project_id/user?filter={filter}&startIndex={startIndex}&count={count}
 * 
 * Operations
 *  POST	Create an IDCS user. Must have valid JSON Body
 *  GET		Get IDCS users
 *  PUT		Update an IDCS user. Must have valid JSON Body
 *  DELETE  Delete an IDCS user (Enterprise: remove the user from the project user group)
 *  
 *  Parameters
 *  POST
 *  None
 *  
 *  PUT
 *  username={username}
 *  
 *  DELETE
 *  username={username}
 *  
 *  GET
 *  filter 		Filter expression passed on to the IDCS user search (required)
 *  startIndex 	Fetch records beginning at this starting index number (optional) (ex. startIndex=2)
 *  count 		Number of users to get (optional) (ex. count=2)
 *  sortBy 		Field to sort by (optional)
 *  sortOrder 	Sort order (optional, requires sortBy)
 *  
 * JSON Body
 * POST
 * {
 * 	"first_name" : "first name",
 * 	"last_name" : "last name",
 * 	"email" : "email address",
 * 	"password" : "password"
 * }
 * 
 * PUT
 * {
 * 	"<field to update>" : "<update value>",
 * 	"<field to update>" : "<update value>",
 * 	...
 * }
 * 
 * Status Codes
 * 200	OK				Success
 * 400	Bad Request		Missing or invalid parameters or request body
 * 403	Forbidden		Caller lacks the required project role
 * 500	Internal Err	Some other error occured
 * </pre>
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/user"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
public class IDCSUsersServlet extends BAASOperationServlet{
	
	private final CryptoAgent crypto;
	// Shared by the secret handler provider and the helper built on each request.
	private final BAASHttpClients httpClients;
	private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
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
	public IDCSUsersServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
		this.httpClients = httpClients;
	}
	
	/**
	 * Handle GET	
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException{
		log.fine("IDCSUsersServlet GET");
		
		//Check role
		if(!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
        	BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
        	return;
		}
		
		// Enterprise projects are marked by auth type "e-idcs"; the flag and the project id are
		// passed on to searchUsers.
		boolean enterprise = "e-idcs".equals(project.getAuthType());
		
		//Set Path Params
		pathTemplates.matchedTemplate(req);
		String filter = req.getParameter("filter");	
		String stIndex = req.getParameter("startIndex");
		String stCount = req.getParameter("count");
		String sortBy = req.getParameter("sortBy");
		String sortOrder = req.getParameter("sortOrder");
		
		// All query parameters are validated before credentials are fetched, so bad input never
		// triggers a credential lookup or an IDCS call.
		if(filter == null) {
			BAAS.Response.onError(response, 400, "Missing required parameter filter");
			return;
		}

		if(sortBy != null && !ConsoleIDCSHelper.isSupportedUserSortField(sortBy)) {
			BAAS.Response.onError(response, 400, "Unsupported sortBy field");
			return;
		}

		// The allowed-value checks run before the pairing check below, so an unsupported sortOrder
		// sent without sortBy reports "Unsupported sortOrder value".
		if(sortOrder != null && !ConsoleIDCSHelper.isSupportedSortOrder(sortOrder)) {
			BAAS.Response.onError(response, 400, "Unsupported sortOrder value");
			return;
		}

		// sortOrder on its own is rejected, while sortBy on its own is accepted.
		if(sortBy == null && sortOrder != null) {
			BAAS.Response.onError(response, 400, "sortOrder requires sortBy");
			return;
		}
		
		//Set startIndex and count
		//-1 is default value (or any other negative number)
		int startIndex = -1;
		// Integer.parseInt throws NumberFormatException on null or non-numeric text, so an absent
		// or malformed value, e.g. startIndex=abc, keeps -1. An explicit negative value, e.g.
		// count=-5, is passed on unchanged.
		int count = -1;
		
		try {
			startIndex = Integer.parseInt(stIndex);
		} catch(Exception e) {
			log.fine("default value startIndex: 1");
		}
		
		try {
			count = Integer.parseInt(stCount);
		} catch(Exception e) {
			log.fine("default value count: 10");
		}
		
		//Retrieve IDCS Admin Credentials 
		IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		BAASSecretHandlerProvider provider;
		IDCSSecretHandler handler;
		try {
			provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			//Don't log user credentials
			log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}
		ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
		
		// An IllegalArgumentException from searchUsers is treated as bad client input and returned
		// as 400 with its message.
		try {
			JsonObject res = helper.searchUsers(startIndex, count, filter, enterprise, project.getProjectId(), sortBy, sortOrder);
			BAAS.Response.onSuccess(response, res);
		} catch(IllegalArgumentException e) {
			BAAS.Response.onError(response, 400, e.getMessage());
		} catch(IDCSException e ) {
			log.warning("Unable to search IDCS users. IDCS status code: " + e.getErrorCode());
			BAAS.Response.onError(response, e.getErrorCode(), "Unable to search IDCS users");
		} catch (Exception e) {
			log.warning("Unable to search IDCS users due to an unexpected error.");
			BAAS.Response.onError(response, 500, "Internal server error.");
		}
	}
	
	/**
	 * Create a new user
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		log.fine("IDCSUsersServlet POST");
		
		//Check role
		if(!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
        	BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
        	return;
		}
		
		//Set Path Params
		pathTemplates.matchedTemplate(request);
		
		//Get request body json
		JsonObject userData = BAAS.Request.readBody(request.getInputStream());
		
		//Check that userData has all necessary user input params
		if(!BAAS.Request.checkBody(userData, new String[]{"first_name", "last_name", "email", "password"})) {
    		// All four keys must be present before a user is created.
    		BAAS.Response.onError(response, 400, "Invalid Request Body");
    		return;
    	}
		
		//Retrieve IDCS Admin Credentials 
		IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		BAASSecretHandlerProvider provider;
		IDCSSecretHandler handler;
		try {
			provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			//Don't include user credentials in logs
			log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}
		ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
		
		try {
			JsonObject responseJson = helper.createUser(userData);

			// Default group assignment runs only after createUser succeeds. It logs its failures
			// instead of throwing them, so the created-user response is still returned when no
			// group could be assigned. The new user is looked up again by email to get its id.
			assignSelfRegistrationDefaultGroups(helper, userData.getString("email"));
			
    		BAAS.Response.onSuccess(response, responseJson);
		} catch (IDCSException e) {
			log.warning("Unable to create IDCS user. IDCS status code: " + e.getErrorCode());
			BAAS.Response.onError(response, e.getErrorCode(), "Unable to create IDCS user");
		} catch (Exception e) {
			log.warning("Unable to create IDCS user due to an unexpected error.");
			BAAS.Response.onError(response, 500, "Internal server error.");
		}
	}
	
	/**
	 * Add the newly created user to the default groups of the project's
	 * self-registration profile. Failures are logged and do not fail the request.
	 */
	private void assignSelfRegistrationDefaultGroups(ConsoleIDCSHelper helper, String email) 
		{
		JsonObject idcsApp = project.getIDCSApp();
		// A project with no IDCS app, or with no selfRegistrationProfile key, has no default
		// groups; this is logged and skipped.
		if(idcsApp == null || !idcsApp.containsKey("selfRegistrationProfile")) {
			log.warning("Unable to retrieve IDCS self-registration profile configuration");
			return;
		}
		// getString with a default returns "" when the value is not a JSON string, so a non-string
		// profile id falls through to the blank check below.
		String profileId = idcsApp.getString("selfRegistrationProfile", "");
		
		if (profileId.isBlank()) {
			log.warning("Unable to retrieve IDCS self-registration profile configuration");
			return;
		}
		JsonArray groupIds;
		String userId;
		// An IOException carries no IDCS status, so it is logged as 500 in the catch below.
		try {
			groupIds = helper.getSelfRegistrationProfileDefaultGroupIds(profileId);
			// An empty default group list ends here, before the user lookup is made.
			if (groupIds.isEmpty()) {
				return;
			}
			userId = helper.findUserId(email);
		} catch (IDCSException | IOException e) {
			log.warning("Unable to retrieve IDCS default group assignments. IDCS status code: "
					+ (e instanceof IDCSException idcsException ? idcsException.getErrorCode() : 500));
			return;
		} catch (InterruptedException e) {
			// The interrupt flag is restored so that code further up the thread still sees the
			// interruption.
			Thread.currentThread().interrupt();
			log.warning("Interrupted while retrieving IDCS default group assignments");
			return;
		} catch (Exception e) {
			log.warning("Unable to retrieve IDCS default group assignments");
			return;
		}
		
		// If the user just created cannot be found by email, nothing is assigned, and the request
		// itself still succeeds.
		if (userId == null) {
			log.warning("Unable to find newly created IDCS user for default group assignment");
			return;
		}
		// Each group is added on its own, so one failing group is logged and the loop goes on. An
		// interrupt stops all remaining assignments.
		for (int i = 0; i < groupIds.size(); i++) {
			try {
				helper.addUserToGroup(groupIds.getString(i), userId);
			} catch (IDCSException | IOException e) {
				log.warning("Unable to update IDCS group membership. IDCS status code: "
						+ (e instanceof IDCSException idcsException ? idcsException.getErrorCode() : 500));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.warning("Interrupted while updating IDCS group membership");
				return;
			} catch (Exception e) {
				log.warning("Unable to update IDCS group membership");
			}
		}
	}
	
	/**
	 * Update a user
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		log.fine("IDCSUsersServlet PUT");
		
		//Check role
		if(!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
			BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
			return;
		}
		
		//Get path params
		pathTemplates.matchedTemplate(request);
		String username = request.getParameter("username");
		
		//Make sure user is given	
		if(username == null) {
			BAAS.Response.onError(response, 400, "Missing required parameter username");
			return;
		}
		
		//Get request body json
		JsonObject userData = BAAS.Request.readBody(request.getInputStream());
		
		//Retrieve admin credentials		
		IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		BAASSecretHandlerProvider provider;
		IDCSSecretHandler handler;
		try {
			provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			//Don't include user credentials in logs
			log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}
		
		ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
		
		try {
			// The PUT body is forwarded as read, with no required keys checked here.
			JsonObject res = helper.updateUser(username, userData);
			
    		BAAS.Response.onSuccess(response, res);
		} catch(IDCSException e ) {
			log.warning("Unable to update IDCS user. IDCS status code: " + e.getErrorCode());
			BAAS.Response.onError(response, e.getErrorCode(), "Unable to update IDCS user");
		} catch (Exception e) {
			log.warning("Unable to update IDCS user due to an unexpected error.");
			BAAS.Response.onError(response, 500, "Internal server error.");
		}
	}
	
	/**
	 * Delete a user
	 */
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		log.fine("IDCSUsersServlet DELETE");
		
		//Check role 
		if(!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
			BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
			return;
		}
		
		boolean enterprise = "e-idcs".equals(project.getAuthType());
		
		//Get path params
		pathTemplates.matchedTemplate(request);
		// The username parameter holds the value used as the IDCS user id for both group removal
		// and deletion.
		String userId = request.getParameter("username");

    	//Make sure user is given	
    	if(userId == null) {
    		BAAS.Response.onError(response, 400, "Missing required parameter username");
    		return;
    	}
    	
    	//Retrieve admin credentials 
    	IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
    	BAASSecretHandlerProvider provider;
    	IDCSSecretHandler handler;
    	try {
			provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			//Don't include user credentials in logs
			log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}
    	
    	ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
    	
    	//Remove from group if enterprise
    	if(enterprise) {
    		// Enterprise projects only remove the user from the group named "fusa-" + projectId +
    		// "-usergroup", e.g. fusa-42-usergroup for project 42. The IDCS user account itself is
    		// kept.
    		try {
    			//Get group Id
    			String groupId = helper.findGroupId("fusa-" + project.getProjectId() + "-usergroup");
    			
    			// A group that findGroupId cannot resolve is answered with 404.
    			if(userId == null || groupId == null) {
    				BAAS.Response.onError(response, 404, "Unable to find IDCS user or group");
    				return;
    			}
    			
    			BAAS.Response.onSuccess(response, helper.removeUserFromGroup(groupId, userId));
    		} catch(IDCSException e) {
    			log.warning("Unable to remove IDCS user from group. IDCS status code: " + e.getErrorCode());
    			BAAS.Response.onError(response, e.getErrorCode(), "Unable to remove IDCS user from group");
    		} catch (Exception e) {
    			log.warning("Unable to remove IDCS user from group due to an unexpected error.");
    			BAAS.Response.onError(response, 500, "Internal server error.");
    		}
    		// Returning here keeps enterprise requests from ever reaching deleteUser.
    		return;
    	}
    	
    	//Delete user if not enterprise
    	try {
			// Only non-enterprise projects delete the IDCS user outright.
			JsonObject res = helper.deleteUser(userId);

			BAAS.Response.onSuccess(response, res);
		} catch (IDCSException e) {
			log.warning("Unable to delete IDCS user. IDCS status code: " + e.getErrorCode());
			BAAS.Response.onError(response, e.getErrorCode(), "Unable to delete IDCS user");
		} catch (Exception e) {
			log.warning("Unable to delete IDCS user due to an unexpected error.");
			BAAS.Response.onError(response, 500, "Internal server error.");
		}
	}
}
