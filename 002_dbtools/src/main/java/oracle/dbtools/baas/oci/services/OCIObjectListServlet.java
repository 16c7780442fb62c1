/*
 * Lists the objects in a project's object-storage bucket for GET requests, along two routes. The
 * "resources" route reads its options from a JSON header. It requires stored CEL list rules for
 * the folder, lists objects directly through OCIBucket, and checks every returned object against
 * those rules before reshaping the result. The "root" and "common" routes take their options from
 * the path and query string, bind an end-user security context to the connection and delegate the
 * listing to ObjectStoreGateway. On those routes, authenticate stores the auth stream as a request
 * attribute, and prepareSecurityContext reads it later in the same request.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASServiceDocumentCelAuthorizer;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.eusc.BAASEndUserSecurityContextProvider;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.baas.oci.ObjectStoreGateway;
import oracle.dbtools.cel.CelDAO;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.oci.OCIBucket;
import oracle.dbtools.oci.OCIException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The "resources" template is handled by resourcesGet, and both "storage" templates are handled by
 * commonGet.
 */
@Dispatches({
	@PathTemplate(name="resources", value="/_/baas-services/oci-objs/:project_id/listallobj/b/:bucket")
	,@PathTemplate(name="root", value="/_/baas-services/storage/:project_id/b/:bucket/dir/")
	,@PathTemplate(name="common", value="/_/baas-services/storage/:project_id/b/:bucket/dir/:resourcePath*")
})


@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class OCIObjectListServlet extends BAASOperationServlet {

	// Upper bound for maxResults on the resources route, and its value when the header leaves
	// maxResults out.
	private static final int MAX_LIST_RESULTS = 1000;
	// Request attribute key that carries the auth stream from authenticate to
	// prepareSecurityContext within one request.
	private static final String AUTH_ATTRIBUTE = OCIObjectListServlet.class.getName() + ".authObject";
	private final CryptoAgent crypto;
	private final BAASHttpClients httpClients;
	// May be null because it is injected as optional; commonGet then answers 500 through
	// prepareSecurityContext.
	private final BAASEndUserSecurityContextProvider securityContextProvider;
	private static final long serialVersionUID = -7147812646598104520L;

	@Inject
	OCIObjectListServlet(Log log, Connection conn, PathTemplates pathTemplates,
			CryptoAgent crypto, BAASHttpClients httpClients,
			@Optional BAASEndUserSecurityContextProvider securityContextProvider) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
		this.httpClients = httpClients;
		this.securityContextProvider = securityContextProvider;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		log.fine("BaaS OCIObjectListServlet doGet");
		PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
		// Any template other than "resources" falls to commonGet, which covers both the root and
		// the nested-directory routes.
		switch(matched.name()) {
		case "resources":
			resourcesGet(req, resp);
			break;
		default:
			commonGet(req, resp);
			break;
		}
	}

	private void resourcesGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		log.fine("BaaS OCIObjectListServlet doGet");
		JsonObject authObject;
		// Any failure while validating or reading the token gives 401. A missing token leaves
		// authObject null, and it is passed on as null to rule evaluation.
		try {
			InputStream authStream;
			authStream = BAAS.Request.getAuthIfValid(conn, log, req);
			authObject = authStream == null ? null : BAAS.Request.readBody(authStream);
		} catch (Exception e) {
			BAAS.Response.onError(resp, 401, "Invalid authorization token");
			return;
		}
		
		JsonObject metadata = null;
		String baseFolder, prefix, token = null;
		Boolean recurse;
		Integer limit = null;
		PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
		
		try {
			// For this route listOptions parses the x-dbfs-list-opts header. A missing header
			// throws IllegalArgumentException, which becomes 400 below.
			metadata = listOptions(req);
			// A missing "path" key throws NullPointerException, which gives 400.
			baseFolder = metadata.getString("path");
			// The prefix keeps a trailing slash while baseFolder loses it. For example,
			// "docs/2024" and "docs/2024/" both give prefix "docs/2024/" and baseFolder
			// "docs/2024", and "" stays "" for both.
			prefix = baseFolder.equals("") ? "" 
					: baseFolder.endsWith("/") ? baseFolder: baseFolder + "/"; 
			int pathLen = baseFolder.length();
			baseFolder = baseFolder.endsWith("/") ? baseFolder.substring(0, pathLen-1): baseFolder;
			recurse =  metadata.getBoolean("recurse");
			// "maxResults" is optional. A missing key throws NullPointerException, which is
			// swallowed, so limit stays null and becomes 1000.
			try {
				limit = metadata.getInt("maxResults");
			} catch(NullPointerException e) {}
			limit = limit == null ? MAX_LIST_RESULTS : limit;
			// Values such as 0 or 1001 are rejected with 400 before any storage call.
			if (limit <= 0 || limit > MAX_LIST_RESULTS) {
				resp.sendError(400, "maxResults must be between 1 and " + MAX_LIST_RESULTS);
				return;
			}
			// With no "pageToken", token stays null and the first page is requested.
			try {
				token = metadata.getString("pageToken");	
			} catch(NullPointerException e) {}
		} catch (NullPointerException | IllegalArgumentException e) {
			resp.sendError(400, "Invalid Request Header");
			return;
		}
		String bucketName = matched.parameters().get("bucket");
		OCIBucket bucket;
		JsonObject opResponse=null;
		// A failed secret lookup gives 404, and an invalid bucket configuration gives 500.
		try { 
			bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);
		} catch (BAASSecretHandlerProvider.GetException e) { 
			log.warning("OCI bucket fetch failed");
			BAAS.Response.onError(resp, 404, "Failed to fetch OCI Bucket instance");
			return;
		} catch (IllegalArgumentException e) {
			log.warning("OCI bucket configuration invalid");
			BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
			return;

		}
		try {
			// For baseFolder "a/b", requestPath is ["a","b"] and securityPath is
			// ["a","b","_docId"].
			JsonArray requestPath = pathArray(baseFolder);
			JsonArray securityPath = securityPath(requestPath);
			// For recursive listings, only rules whose payload covers the recursive scope of
			// requestPath are kept. Non-recursive listings keep every fetched rule. With no rule
			// left, the request is refused before object storage is contacted.
			List<PersistedCelRule> persistedRules = fetchPersistedCelRules(project.getProjectId(), securityPath).stream()
					.filter(rule -> !recurse || BAASServiceDocumentCelAuthorizer.coversRecursiveListScope(rule.payload(), requestPath))
					.toList();
			if (persistedRules.isEmpty()) {
				BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
				return;
			}
			// Objects are listed first, so that each object's metadata can be fed to the rules.
			opResponse = bucket.listObjects(prefix, recurse, limit, token);
			JsonArray resMetadata = convertToResourceMetadata(opResponse, bucketName);
			// One object that no rule allows denies the whole page with 403.
			boolean allowedBySecRule = evaluateListRules(project.getProjectId(), authObject, requestPath, limit, resMetadata, persistedRules);
			if(!allowedBySecRule) {
				BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
				return;
			}
			// The response is reshaped only after authorization succeeds, because the rules see
			// the richer metadata from convertToResourceMetadata.
			opResponse = responseAdapter(opResponse);
			BAAS.Response.onSuccess(resp, opResponse);
		} catch (OCIException e) {
			log.warning(e.getLogMessage());
			BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
		} catch (SignatureException e) {
			log.warning("OCI credential processing failed");
			BAAS.Response.onError(resp, 500, "Could not process credentials");
		} catch (InterruptedException | IOException e) {
			log.warning("OCI ObjectStore request failed");
			BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
		}
	}

	// Asks CelDAO for a method code for "listallobj" at the depth of the security path, then runs
	// the rule query with it. Only rows with a non-empty "result" byte array are kept, together
	// with their path and payload. SQL errors are logged by SQLState and vendor code only, then
	// rethrown as InternalServerException.
	private List<PersistedCelRule> fetchPersistedCelRules(String projectId, JsonArray securityPath) {
		try {
			var dao = new CelDAO(log);
			int smethod = dao.secRuleGetMethodCode("listallobj", securityPath.size(), false, 2);
			List<HashMap<String, Object>> daoResult = dao.execSecRuleGet(conn, projectId, 2, securityPath, smethod);
			var persistedRules = new ArrayList<PersistedCelRule>();
			for (Map<String, Object> row : daoResult) {
				byte[] serializedAst = (byte[]) row.get("result");
				if (serializedAst != null && serializedAst.length > 0) {
					persistedRules.add(new PersistedCelRule(
						(String) row.get("path"),
						(String) row.get("payload"),
						serializedAst));
				}
			}
			return persistedRules;
		} catch (SQLException e) {
			log.warning("Error fetching persisted CEL list rule: SQLState=" + e.getSQLState()
				+ ", vendorCode=" + e.getErrorCode());
			throw new InternalServerException(e);
		}
	}

	// With no rules the result is false. An empty listing is still evaluated once, against an
	// empty resource and the securityPath binding, so an empty folder also needs a rule to pass.
	// Otherwise each object is bound by the segments of its name, and the first object that fails
	// ends the loop with false.
	private boolean evaluateListRules(String projectId, JsonObject authObject, JsonArray requestPath,
			Integer limit, JsonArray resources, List<PersistedCelRule> persistedRules) {
		if (persistedRules.isEmpty()) {
			return false;
		}
		JsonObject requestBody = listRequestBody(limit);
		if (resources.isEmpty()) {
			return evaluateResource(projectId, authObject, requestBody, requestPath, securityPath(requestPath),
				Json.createObjectBuilder().build(), persistedRules);
		}
		for (JsonValue resourceValue : resources) {
			var resource = resourceValue.asJsonObject();
			JsonArray bindingPath = pathArray(resource.getString("name"));
			if (!evaluateResource(projectId, authObject, requestBody, requestPath, bindingPath, resource, persistedRules)) {
				return false;
			}
		}
		return true;
	}

	// Rules are tried in order, and the first one whose program evaluates true allows the
	// resource. Each rule's program is rebuilt from its serialized AST. The request time is taken
	// once, so every rule sees the same timestamp for this resource.
	private boolean evaluateResource(String projectId, JsonObject authObject, JsonObject requestBody,
			JsonArray requestPath, JsonArray bindingPath, JsonObject resource, List<PersistedCelRule> persistedRules) {
		String requestTime = Instant.now().toString();
		for (PersistedCelRule persistedRule : persistedRules) {
			var authorizer = BAASServiceDocumentCelAuthorizer.fromSerializedAst(conn, "persisted-listallobj",
				persistedRule.payload(), persistedRule.serializedAst());
			Map<String, Object> context = BAASServiceDocumentCelAuthorizer.buildListContext(authObject, requestBody,
				resource, persistedRule.payload(), requestPath, bindingPath, "list", requestTime);
			if (BAASServiceDocumentCelAuthorizer.evaluateProgram(authorizer.program(projectId), context)) {
				return true;
			}
		}
		return false;
	}

	// Builds {"data":null,"limit":n}, and leaves out "limit" when it is null. In resourcesGet,
	// limit is never null by this point.
	private static JsonObject listRequestBody(Integer limit) {
		var builder = Json.createObjectBuilder()
			.addNull("data");
		if (limit != null) {
			builder.add("limit", limit.intValue());
		}
		return builder.build();
	}

	// Splits on "/" and drops empty segments, so "/a//b/" gives ["a","b"]. Null or blank input
	// gives an empty array.
	private static JsonArray pathArray(String path) {
		if (path == null || path.isBlank()) {
			return Json.createArrayBuilder().build();
		}
		var builder = Json.createArrayBuilder();
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				builder.add(segment);
			}
		}
		return builder.build();
	}

	// Copies the path and appends "_docId". For example, [] gives ["_docId"] and ["a"] gives
	// ["a","_docId"].
	private static JsonArray securityPath(JsonArray requestPath) {
		var builder = Json.createArrayBuilder();
		requestPath.forEach(builder::add);
		builder.add("_docId");
		return builder.build();
	}

	// Authentication must run first, because it stores the auth stream that prepareSecurityContext
	// reads.
	private void commonGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (!authenticate(req, resp)) {
			return;
		}
		String prefix;
		boolean recurse;
		try {
			JsonObject metadata = listOptions(req);
			// listOptions always sets "prefix" on the root and common routes. The fallbacks to
			// "path" and then "" apply only when it is absent.
			prefix = metadata.getString("prefix", metadata.getString("path", ""));
			recurse = metadata.getBoolean("recurse", false);
		} catch (IllegalArgumentException e) {
			BAAS.Response.onError(resp, 400, "Invalid Request Header");
			return;
		}

		// A null limit means no limit is passed to the gateway.
		Integer limit;
		try {
			limit = limit(req);
		} catch (IllegalArgumentException e) {
			BAAS.Response.onError(resp, 400, "Invalid limit");
			return;
		}

		// Any failure to build the security context, including a missing provider, gives 500.
		var gateway = new ObjectStoreGateway(project, log);
		try {
			prepareSecurityContext(req, "list");
		} catch (Exception e) {
			log.warning(e.getMessage());
			BAAS.Response.onError(resp, 500, "Unknown Server State!");
			return;
		}

		// The security context stays bound to the connection only for this try block. The gateway
		// call must run inside it.
		try (var ignored = securityContextProvider.setFor(conn)) {
			PLSQLResponse response = gateway.listObjects(prefix, recurse, limit, pageToken(req), Collections.emptyList());
			BAAS.Response.sendResponse(resp, response);
		} catch (SQLException e) {
			log.warning("Unable to manage End User Security context!");
			throw new InternalServerException(e);
		}
	}

	// Stores the auth stream, possibly null, for later use. Any validation failure gives 401 and
	// false, and the caller then stops.
	private boolean authenticate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			req.setAttribute(AUTH_ATTRIBUTE, BAAS.Request.getAuthIfValid(conn, log, req));
			return true;
		} catch (Exception e) {
			BAAS.Response.onError(resp, 401, "Invalid authorization token");
			return false;
		}
	}

	// Reads the stored stream and takes its "auth" object, then describes the operation as service
	// "objs". For projects of type "e-idcs", the bearer token is passed as well.
	private void prepareSecurityContext(HttpServletRequest req, String operation) throws Exception {
		if (securityContextProvider == null) {
			throw new Exception("Failed to initialize request context");
		}
		InputStream authStream = (InputStream) req.getAttribute(AUTH_ATTRIBUTE);
		JsonObject auth = authStream == null ? null : BAAS.Request.readBody(authStream).getJsonObject("auth");
		var opObject = Json.createObjectBuilder()
			.add("service", "objs")
			.add("operation", operation)
			.build();
		if ("e-idcs".equals(project.getAuthType())) {
			securityContextProvider.prepareAttributes(project, BAAS.Request.getBearerToken(req), auth, opObject);
		} else {
			securityContextProvider.prepareAttributes(project, auth, opObject);
		}
	}

	// An empty token is treated the same as an absent one, which requests the first page.
	private static String pageToken(HttpServletRequest req) {
		String token = req.getParameter("pageToken");
		return token == null || token.isEmpty() ? null : token;
	}

	// Integer.decode also accepts hex, so "0x10" gives 16. A non-numeric value throws
	// NumberFormatException, an IllegalArgumentException, which becomes a 400 in commonGet.
	private static Integer limit(HttpServletRequest req) {
		String value = req.getParameter("limit");
		if (value == null || value.isBlank()) {
			return null;
		}
		int limit = Integer.decode(value);
		if (limit <= 0) {
			throw new IllegalArgumentException("Invalid limit");
		}
		return limit;
	}

	private JsonObject listOptions(HttpServletRequest req) {
		PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
		String recurseStr = req.getParameter("recurse");
		// Only the exact string "true" enables recursion; any other value or a missing parameter
		// means false.
		boolean recurse = recurseStr != null && recurseStr.equals("true");
		if ("root".equals(matched.name())) {
			return Json.createObjectBuilder()
				.add("prefix", "")
				.add("recurse", recurse)
				.build();
		} else if ("common".equals(matched.name())) {
			String resourcePath = matched.parameters().get("resourcePath");
			return Json.createObjectBuilder()
				.add("prefix", resourcePath.endsWith("/") ? resourcePath : resourcePath + "/")
				.add("recurse", recurse)
				.build();
		} else {
			return parseHeaderToJsonObject(req, "x-dbfs-list-opts");
		}
	}

	// Missing header throws IllegalArgumentException so callers can answer 400.
	private static JsonObject parseHeaderToJsonObject(HttpServletRequest req, String headerName) {
		String value = req.getHeader(headerName);
		if (value == null) {
			throw new IllegalArgumentException("Missing header");
		}
		try (JsonReader reader = Json.createReader(new StringReader(value))) {
			return reader.readObject();
		}
	}

	// Renames timeModified to updated and md5 to md5Hash. If a key is missing or not a string, the
	// exception is swallowed and that field is left unchanged.
	private static JsonObject objectSummaryAdapter(JsonObject object) {
		JsonObjectBuilder objectBuilder = Json.createObjectBuilder(object);
		try {
			String timeModified = object.getString("timeModified");
			objectBuilder.add("updated", timeModified);
			objectBuilder.remove("timeModified");
		} catch (Exception e) {
		}
		try {
			String md5 = object.getString("md5");
			objectBuilder.add("md5Hash", md5);
			objectBuilder.remove("md5");
		} catch (Exception e) {
		}
		return objectBuilder.build();
	}

	// Copies each object and adds "bucket", "updated" and "md5Hash" beside the original keys
	// rather than replacing them. The copies serve only as the resource input to rule evaluation.
	private JsonArray convertToResourceMetadata(JsonObject response, String bucket) {
		JsonArray itemsArray = response.getJsonArray("objects");
		JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();
		itemsArray.forEach(item -> {
			JsonObject object = item.asJsonObject();
			JsonObjectBuilder newItemBuilder = Json.createObjectBuilder(object).add("bucket", bucket);
			try {
				String timeModified = object.getString("timeModified");
				newItemBuilder.add("updated", timeModified);
			} catch (Exception e) {
			}
			try {
				String md5sum = object.getString("md5");
				newItemBuilder.add("md5Hash", md5sum);
			} catch (Exception e) {
			}
			itemsBuilder.add(newItemBuilder.build());
		});
		return itemsBuilder.build();
	}

	// Drops names ending in "/" and adapts the remaining objects. "nextStartWith" is renamed to
	// nextPageToken, which becomes "" when it is absent. Missing prefixes give an empty array,
	// because adding a null value throws and is caught.
	private static JsonObject responseAdapter(JsonObject response) {
		JsonArray itemsArray = response.getJsonArray("objects");
		JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();
		itemsArray.forEach(item -> {
			String name = item.asJsonObject().getString("name");
			// folder placeholders are not listed as items
			if(name.endsWith("/"))
				return;
			itemsBuilder.add(objectSummaryAdapter(item.asJsonObject()));
		});
		JsonObjectBuilder resBuilder = Json.createObjectBuilder().add("items", itemsBuilder);
		try {
			String nextPageToken = response.getString("nextStartWith");
			resBuilder.add("nextPageToken", nextPageToken);
		} catch (Exception e) {
			resBuilder.add("nextPageToken", "");
		}
		try {
			JsonArray prefixes = response.getJsonArray("prefixes");
			resBuilder.add("prefixes", prefixes);
		} catch (Exception e) {
			resBuilder.add("prefixes", Json.createArrayBuilder());
		}
		return resBuilder.build();
	}

	// One stored rule row, holding its path, its rule payload and the serialized CEL AST used to
	// rebuild the program.
	private record PersistedCelRule(String path, String payload, byte[] serializedAst) {
	}

}
