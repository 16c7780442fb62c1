/*
 * Authorizes incoming BAAS service requests against security rules before they are delegated
 * onward, using persisted CEL rules for document, duality-view and DBFS storage operations and the
 * legacy BAASRuleEvaluator for collection, join and collection-group queries. The two entry
 * points, prepareRunQueryRequest and prepare, classify a request by template name, HTTP method,
 * resource path and body shape, then read the caller's auth token, load the rules that match the
 * path and operation, and fetch the existing resource through PL/SQL procedures when a rule needs
 * it. Rules are tried in order until one allows. On denial or failure an error is written to the
 * response and null is returned; on success the caller gets a rebuilt request whose x-rule-bypass
 * header carries the decision, with the consumed body restored. All database work runs on the
 * single Connection given to the constructor.
 */
package oracle.dbtools.baas;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS.Request;
import oracle.dbtools.baas.BAAS.Response;
import oracle.dbtools.cel.CelDAO;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.jdbc.ResultSets;

/**
 * Builds delegated BAAS requests after CEL authorization has been evaluated.
 */
final class BAASDelegatedRequestBuilder {

	/**
	 * Header that carries the authorization outcome to the delegated request. Every builder path
	 * removes any incoming copy before adding its own value, so the delegated request holds
	 * exactly one value that this class chose.
	 */
	private static final String BYPASS_RULECHECK_HEADER = "x-rule-bypass";

	/**
	 * Body key used only for v2 setDocument option requests: it is stripped from the incoming body
	 * before evaluation and re-added afterwards holding the CEL method ("create" or "update") the
	 * rules were actually evaluated under.
	 */
	private static final String CEL_APPROVED_METHOD = "cel_approved_method";
	private static final String ACCESS_DENIED_BYRULE = "Access denied by security rule";
	private static final String RESOURCE_FETCH_FAILED = "Unable to load existing resource";
	private static final String CONDITIONAL_UPDATE_UNSUPPORTED = "Conditional updateDocument requests are not supported";
	/**
	 * Serves both as the default and upper bound for a listing's maxResults and as a hard cap on
	 * rows read from each listing cursor; a cursor yielding more rows fails the whole listing with
	 * a JsonException.
	 */
	private static final int MAX_STORAGE_LIST_RESULTS = 1000;

	/**
	 * Used for every PL/SQL call, rule lookup and rule program build; the builder never closes it.
	 */
	private final Connection conn;
	private final Log log;
	/**
	 * Factory that copies a servlet request with changed headers or body; every returned request
	 * is built through it.
	 */
	private final HttpRequests requests;

	BAASDelegatedRequestBuilder(Connection conn, Log log, HttpRequests requests) {
		this.conn = conn;
		this.log = log;
		this.requests = requests;
	}

	/**
	 * Authorizes a runQuery request and returns a rebuilt request, or null after writing a 401,
	 * 403 or fetch error. The branch is chosen from the body shape in a fixed order: join queries
	 * and duality-view collection queries, then collection-group queries, then document reads,
	 * then odd-length collection paths. A body matching none of them is forwarded with the header
	 * set to "false" and no check run. Body-size overflow surfaces as
	 * Request.BodyTooLargeException to the caller.
	 */
	HttpServletRequest prepareRunQueryRequest(HttpServletRequest request, HttpServletResponse response,
			String projectId, String resourcePath, int maxRequestBodyBytes)
			throws IOException, Request.BodyTooLargeException {

		JsonObject authObject;
		// Any failure while validating or parsing the token gives 401; a request without a token
		// continues with a null authObject, which the rule contexts receive as is.
		try {
			InputStream authStream = Request.getAuthIfValid(conn, log, request);
			authObject = (authStream == null) ? null : Request.readBody(authStream);
		} catch (Exception e) {
			Response.onError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
			return null;
		}

		// The servlet stream is consumed here, so the returned request must carry a body rebuilt
		// from reqBody.
		byte[] requestBodyBytes = Request.readBodyBytes(request, maxRequestBodyBytes);
		JsonObject reqBody = Request.readBody(new ByteArrayInputStream(requestBodyBytes));

		// True only when "path" exists and is a JSON array; all later path-length checks rely on
		// this guard.
		boolean pathArrayRequest = reqBody.containsKey("path")
				&& reqBody.get("path").getValueType().equals(ValueType.ARRAY);
		boolean joinRunQueryRequest = isJoinRunQueryRequest(reqBody);
		boolean dualityViewRunQueryRequest = isDualityViewRequest(reqBody);
		// Requires a non-empty string oid; a duality-view body without one is treated as a
		// collection query instead.
		boolean dualityViewDocumentReadRequest = dualityViewRunQueryRequest && hasDualityViewOid(reqBody);
		boolean collectionGroupRunQueryRequest = isCollectionGroupRunQueryRequest(reqBody);
		// The two flags split plain path requests by parity: ["users","u1"] (size 2) is a document
		// read using persisted CEL rules, while ["users"] (size 1) goes to the legacy evaluator.
		// Joins and duality views are excluded from both.
		boolean evenPathReadRequest = pathArrayRequest && !joinRunQueryRequest && !dualityViewRunQueryRequest
				&& (reqBody.getJsonArray("path").size() % 2 == 0);
		boolean evalLegacySecurityRule = pathArrayRequest && !joinRunQueryRequest && !dualityViewRunQueryRequest
				&& (reqBody.getJsonArray("path").size() % 2 != 0);
		// Captured once so every rule evaluated for this request sees the same time.
		String requestTime = Instant.now().toString();
		// Starts at 0 so a body matching no branch is forwarded with x-rule-bypass "false".
		Integer byPassRule = 0;

		// Joins are checked against [view_name] and duality-view queries against [dv_name];
		// withSecurityPath swaps that path into a copy used only for evaluation, while the
		// forwarded body keeps its original path.
		if (joinRunQueryRequest || (dualityViewRunQueryRequest && !dualityViewDocumentReadRequest)) {
			JsonArray securityPath = joinRunQueryRequest ? joinSecurityPath(reqBody) : dualityViewPath(reqBody);
			JsonObject authorizationBody = withSecurityPath(reqBody, securityPath);
			BAASRuleEvaluator evaluator = new BAASRuleEvaluator(this.conn, this.log);
			byPassRule = evaluator.evaluate(projectId, authorizationBody.toString(),
					(authObject == null) ? null : authObject.toString());
			// Only an evaluator result of exactly 1 passes; 0 and negative results both deny.
			if (byPassRule != 1) {
				Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
				return null;
			}
		} else if (collectionGroupRunQueryRequest) {
			BAASRuleEvaluator evaluator = new BAASRuleEvaluator(this.conn, this.log);
			byPassRule = evaluator.evaluate(projectId, reqBody.toString(),
					(authObject == null) ? null : authObject.toString());
			if (byPassRule != 1) {
				Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
				return null;
			}
		} else if (evenPathReadRequest || dualityViewDocumentReadRequest) {
			// Rules are looked up before the document is fetched, so a path with no matching rule
			// is refused without a database read of the document. Duality-view reads use
			// ["dv_name","oid"] as the rule path.
			List<PersistedCelRule> persistedRules = fetchPersistedCelRule(projectId,
					dualityViewDocumentReadRequest ? dualityViewPath(reqBody) : reqBody.getJsonArray("path"),
					"runQuery", false);
			if (persistedRules.isEmpty()) {
				Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
				return null;
			}

			// A non-200 status from the fetch is forwarded with the procedure's own JSON body when
			// one exists, otherwise with an error object.
			PLSQLResponse resourceResponse = dualityViewDocumentReadRequest
					? fetchDualityViewResource(projectId, reqBody)
					: fetchReadDocumentResource(projectId, request, reqBody);
			if (resourceResponse.getStatusCode() != HttpServletResponse.SC_OK) {
				Response.onError(response, resourceResponse.getStatusCode(),
						resourceResponse.responseExists() ? resourceResponse.getResponse()
								: Json.createObjectBuilder().add("error", RESOURCE_FETCH_FAILED).build());
				return null;
			}

			// A 200 with no body still gives rules a "data" key, set to null.
			final JsonObject resourceBody = resourceResponse.responseExists()
					? buildReadDocumentResourceBody(resourceResponse.getResponse())
					: Json.createObjectBuilder().addNull("data").build();
			// Each rule gets its own context because buildContext binds that rule's payload; the
			// CEL method for reads is "get".
			boolean ruleAllowed = evaluatePersistedCelRules(projectId, "persisted-runQuery", persistedRules,
					resourceBody,
					persistedRule -> BAASServiceDocumentCelAuthorizer.buildContext(authObject, reqBody, resourceBody,
							persistedRule.payload(),
							dualityViewDocumentReadRequest ? dualityViewPath(reqBody) : reqBody.getJsonArray("path"),
							"get", requestTime));
			if (!ruleAllowed) {
				Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
				return null;
			}
			// Marks the request as checked so the delegated handler sees "true".
			byPassRule = 1;
		} else if (evalLegacySecurityRule) {
			BAASRuleEvaluator evaluator = new BAASRuleEvaluator(this.conn, this.log);
			byPassRule = evaluator.evaluate(projectId, reqBody.toString(),
					(authObject == null) ? null : authObject.toString());
			if (byPassRule < 0) {
				Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
				return null;
			}
		}

		// Removing first and adding on a second copy leaves exactly one x-rule-bypass value on the
		// request.
		HttpServletRequest modifiedRequest = this.requests.modify(request).removeHeaders(BYPASS_RULECHECK_HEADER)
				.build();
		return this.requests.modify(modifiedRequest)
				.addHeaders(new String[] { BYPASS_RULECHECK_HEADER, (byPassRule == 1) ? "true" : "false" })
				.body(new ByteArrayInputStream(reqBody.toString().getBytes())).build();
	}

	/**
	 * Routes storage (DBFSService) requests to their own handlers and authorizes setDocument,
	 * updateDocument and deleteDocument calls on DBService; any other request is returned
	 * unchanged, with its body unread and headers untouched. Returns null whenever an error has
	 * been written. The put and download handlers share the "o/operation" path and differ only by
	 * HTTP method, which their predicates test.
	 */
	HttpServletRequest prepare(HttpServletRequest request, HttpServletResponse response, String templateName,
			String projectId, String resourcePath) throws IOException {

		boolean dbfsListFilesRequest = isDbfsListFilesRequest(request, templateName, resourcePath);
		if (dbfsListFilesRequest) {
			return prepareDbfsListFilesRequest(request, response, projectId, resourcePath);
		}

		boolean dbfsGetMetadataRequest = isDbfsGetMetadataRequest(request, templateName, resourcePath);
		if (dbfsGetMetadataRequest) {
			return prepareDbfsGetMetadataRequest(request, response, projectId, resourcePath);
		}

		boolean dbfsPutObjectRequest = isDbfsPutObjectRequest(request, templateName, resourcePath);
		if (dbfsPutObjectRequest) {
			return prepareDbfsPutObjectRequest(request, response, projectId);
		}

		boolean dbfsDownloadFileRequest = isDbfsDownloadFileRequest(request, templateName, resourcePath);
		if (dbfsDownloadFileRequest) {
			return prepareDbfsDownloadFileRequest(request, response, projectId);
		}

		boolean dbfsDeleteFileRequest = isDbfsDeleteFileRequest(request, templateName, resourcePath);
		if (dbfsDeleteFileRequest) {
			return prepareDbfsDeleteFileRequest(request, response, projectId);
		}

		boolean dbfsGenPreauthRequest = isDbfsGenPreauthRequest(request, templateName, resourcePath);
		if (dbfsGenPreauthRequest) {
			return prepareDbfsGenPreauthRequest(request, response, projectId);
		}

		boolean addDocumentRequest = isServiceAddDocumentRequest(request, templateName, resourcePath);
		boolean updateDocumentRequest = isServiceUpdateDocumentRequest(request, templateName, resourcePath);
		boolean deleteDocumentRequest = isServiceDeleteDocumentRequest(request, templateName, resourcePath);
		if (!addDocumentRequest && !updateDocumentRequest && !deleteDocumentRequest) {
			return request;
		}

		// Reads the entire body into memory and parses it; since the stream is consumed, the
		// request returned at the end carries a rebuilt body.
		byte[] requestBodyBytes = request.getInputStream().readAllBytes();
		JsonObject incomingRequestBody = Request.readBody(new ByteArrayInputStream(requestBodyBytes));
		// Applies only to a setDocument body with "options" and no "dv_name" whose resource path
		// starts with "v2"; for these the client's cel_approved_method is removed so only the
		// value computed below reaches the delegated call.
		boolean v2SetDocumentOptionsRequest = addDocumentRequest && isDatabaseSetDocumentPayload(incomingRequestBody)
				&& "v2".equals(requestedApiVersion(resourcePath));
		JsonObject requestBody = v2SetDocumentOptionsRequest
				? Json.createObjectBuilder(incomingRequestBody).remove(CEL_APPROVED_METHOD).build()
				: incomingRequestBody;
		// Conditional updates are rejected with 400 before the token is even read.
		if (updateDocumentRequest && requestBody.containsKey("conditions")) {
			Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, CONDITIONAL_UPDATE_UNSUPPORTED);
			return null;
		}
		// Computed on every write, but it only steers the setDocument case, because update and
		// delete branches are tested first below.
		boolean setDocumentOptionsRequest = isDatabaseSetDocumentPayload(requestBody);

		JsonObject authObject;
		try {
			InputStream authStream = Request.getAuthIfValid(conn, log, request);
			authObject = (authStream == null) ? null : Request.readBody(authStream);
		} catch (Exception e) {
			Response.onError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
			return null;
		}

		final String requestTime = Instant.now().toString();
		boolean dualityViewRequest = isDualityViewRequest(requestBody);
		// Duality-view writes are matched against [dv_name] or [dv_name, oid]; every other write
		// must carry an array "path" or requestPath throws.
		JsonArray actualPath = dualityViewRequest ? dualityViewPath(requestBody) : requestPath(requestBody);
		// Operation name passed to the rule lookup and embedded in the rule name "persisted-" +
		// celOperation.
		String celOperation = deleteDocumentRequest ? "deleteDocument"
				: (updateDocumentRequest ? "updateDocument" : "setDocument");
		JsonObject ruleRequestBody;
		JsonObject resourceBody;
		boolean setDocumentUseUpdateRule = false;
		// For duality-view and plain updates the rules see what the procedure returns, not the
		// client body: request.data comes from its "new_data" and resource.data from its "data".
		if (updateDocumentRequest && dualityViewRequest) {
			PLSQLResponse resourceResponse = fetchDualityViewEvaluationPayload(projectId, request, resourcePath,
					requestBody);
			if (resourceResponse.getStatusCode() != HttpServletResponse.SC_OK) {
				Response.onError(response, resourceResponse.getStatusCode(), RESOURCE_FETCH_FAILED);
				return null;
			}
			// A 200 with no body becomes {}, which both helpers turn into {"data":null}.
			final JsonObject responseBody = resourceResponse.responseExists() ? resourceResponse.getResponse()
					: Json.createObjectBuilder().build();
			ruleRequestBody = buildTransformedRequestBody(resourcePath, responseBody);
			resourceBody = buildPersistedResourceBody(responseBody);
		} else if (updateDocumentRequest) {
			PLSQLResponse resourceResponse = fetchUpdateDocumentEvaluationPayload(projectId, request, resourcePath,
					requestBody);
			if (resourceResponse.getStatusCode() != HttpServletResponse.SC_OK) {
				Response.onError(response, resourceResponse.getStatusCode(), RESOURCE_FETCH_FAILED);
				return null;
			}
			final JsonObject responseBody = resourceResponse.responseExists() ? resourceResponse.getResponse()
					: Json.createObjectBuilder().build();
			ruleRequestBody = buildTransformedRequestBody(resourcePath, responseBody);
			resourceBody = buildPersistedResourceBody(responseBody);
		} else if (deleteDocumentRequest) {
			PLSQLResponse resourceResponse = dualityViewRequest ? fetchDualityViewResource(projectId, requestBody)
					: fetchReadDocumentResource(projectId, request, requestBody);
			if (resourceResponse.getStatusCode() != HttpServletResponse.SC_OK) {
				Response.onError(response, resourceResponse.getStatusCode(), RESOURCE_FETCH_FAILED);
				return null;
			}
			ruleRequestBody = requestBody;
			resourceBody = resourceResponse.responseExists()
					? buildReadDocumentResourceBody(resourceResponse.getResponse())
					: Json.createObjectBuilder().addNull("data").build();
		} else if (setDocumentOptionsRequest) {
			PLSQLResponse resourceResponse = fetchSetDocumentEvaluationPayload(projectId, request, resourcePath,
					requestBody);
			if (resourceResponse.getStatusCode() != HttpServletResponse.SC_OK) {
				Response.onError(response, resourceResponse.getStatusCode(), RESOURCE_FETCH_FAILED);
				return null;
			}
			final JsonObject responseBody = resourceResponse.responseExists() ? resourceResponse.getResponse()
					: Json.createObjectBuilder().build();
			ruleRequestBody = buildTransformedRequestBody(resourcePath, responseBody);
			resourceBody = buildPersistedResourceBody(responseBody);
			setDocumentUseUpdateRule = !isCreatePath(actualPath) && hasPersistedResource(resourceBody);
		} else {
			ruleRequestBody = buildCelRequestBody(resourcePath, requestBody);
			resourceBody = buildAddDocumentResourceBody(requestBody);
		}
		boolean setDocumentRuleUpdate = setDocumentOptionsRequest && setDocumentUseUpdateRule;
		// Resolved with precedence update, then delete, then setDocument-as-update, else create.
		String celMethod = normalizedCelMethod(updateDocumentRequest, deleteDocumentRequest, setDocumentRuleUpdate);
		// The merge flag passed to the lookup is true only when setDocument is evaluated as an
		// update, which changes the method code CelDAO derives.
		List<PersistedCelRule> persistedRules = fetchPersistedCelRule(projectId, actualPath, celOperation,
				setDocumentRuleUpdate);
		if (persistedRules.isEmpty()) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		// Any single allowing rule is enough; an empty rule list was already refused above.
		boolean ruleAllowed = evaluatePersistedCelRules(projectId, "persisted-" + celOperation, persistedRules,
				resourceBody,
				persistedRule -> BAASServiceDocumentCelAuthorizer.buildContext(authObject, ruleRequestBody,
						resourceBody, persistedRule.payload(), actualPath, celMethod, requestTime));
		if (!ruleAllowed) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		// Non-v2 bodies are forwarded exactly as parsed; v2 option bodies get the approved method
		// added after evaluation succeeds.
		JsonObject delegatedRequestBody = v2SetDocumentOptionsRequest
				? Json.createObjectBuilder(requestBody).add(CEL_APPROVED_METHOD, celMethod).build()
				: requestBody;
		HttpServletRequest requestWithoutBypassHeader = this.requests.modify(request)
				.removeHeaders(BYPASS_RULECHECK_HEADER).build();
		// Body is re-encoded as UTF-8 from the JSON object, so the delegated handler receives
		// canonical JSON rather than the original bytes.
		return this.requests.modify(requestWithoutBypassHeader)
				.addHeaders(BYPASS_RULECHECK_HEADER, "true")
				.body(new ByteArrayInputStream(delegatedRequestBody.toString().getBytes(StandardCharsets.UTF_8)))
				.build();
	}

	/**
	 * Handles a storage listing entirely here: it reads the list options from the x-dbfs-list-opts
	 * header, checks rules, runs the listing procedure and evaluates every returned object, then
	 * writes the listing itself. A single failing item refuses the whole listing with 403, so no
	 * partially filtered result is ever returned.
	 */
	private HttpServletRequest prepareDbfsListFilesRequest(HttpServletRequest request, HttpServletResponse response,
			String projectId, String resourcePath) throws IOException {
		JsonObject authObject;
		try {
			InputStream authStream = Request.getAuthIfValid(conn, log, request);
			authObject = (authStream == null) ? null : Request.readBody(authStream);
		} catch (Exception e) {
			Response.onError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
			return null;
		}

		// Throws JsonException when the header is missing, malformed, lacks a string path or
		// prefix, lacks a boolean recurse or has maxResults outside 1..1000.
		final JsonObject custom = buildDbfsListCustom(request, resourcePath);
		final String listPath = dbfsListPath(custom);
		// Example: a path "docs/img" gives requestPath ["docs","img"] and securityPath
		// ["docs","img","_docId"], the form used for the rule lookup.
		final JsonArray requestPath = dbfsObjectPath(listPath);
		final JsonArray securityPath = appendDocumentId(requestPath);
		// The limit only reaches rules through the synthetic request body; the listing procedure
		// receives the options in custom as given.
		final int limit = dbfsListMaxResults(custom);
		final boolean recursive = custom.getBoolean("recurse");
		// For recursive listings only rules whose payload covers the whole subtree under
		// requestPath are kept; non-recursive listings keep every rule returned for the lookup.
		final List<PersistedCelRule> persistedRules = fetchPersistedCelRule(projectId, securityPath, "listallobj",
				false, 2).stream().filter(rule -> !recursive
						|| BAASServiceDocumentCelAuthorizer.coversRecursiveListScope(rule.payload(), requestPath))
				.toList();
		if (persistedRules.isEmpty()) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		final JsonObject requestBody = listRequestBody(limit);
		final String requestTime = Instant.now().toString();
		// The listing is fetched only after at least one candidate rule exists.
		final DbfsListResult listResult = fetchDbfsListMetadata(projectId, custom, authObject);
		if (listResult.status() != HttpServletResponse.SC_OK) {
			Response.onError(response, listResult.status(), RESOURCE_FETCH_FAILED);
			return null;
		}

		// The items key holds JSON null when the procedure returned no items cursor, which is
		// treated as an empty listing.
		final JsonArray items = listResult.response().isNull("items")
				? Json.createArrayBuilder().build()
				: listResult.response().getJsonArray("items");
		// An empty listing is still authorized once, against an empty resource bound at
		// securityPath, so listing an empty prefix needs an allowing rule too.
		if (items.isEmpty() && !evaluateDbfsListResource(projectId, authObject, requestBody, requestPath, securityPath,
				Json.createObjectBuilder().build(), persistedRules, requestTime)) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}
		// Each item is authorized separately with the bucket from the request added to it and its
		// own path as the binding path; for example name "docs/img/a.png" binds
		// ["docs","img","a.png"]. Non-object items and items without a string name are refused.
		for (JsonValue item : items) {
			if (item.getValueType() != ValueType.OBJECT) {
				Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
				return null;
			}
			final JsonObject resource = Json.createObjectBuilder(item.asJsonObject())
					.add("bucket", custom.get("bucket"))
					.build();
			final String objectName = resource.getString("name", null);
			if (objectName == null || !evaluateDbfsListResource(projectId, authObject, requestBody, requestPath,
					dbfsObjectPath(objectName), resource, persistedRules, requestTime)) {
				Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
				return null;
			}
		}

		// Status is set before writing so the listing goes out as 200.
		response.setStatus(HttpServletResponse.SC_OK);
		Response.onSuccess(response, listResult.response());
		// The response has already been written; there is no request to delegate.
		return null;
	}

	/**
	 * Evaluates the list rules for one object: requestPath is the listed prefix, bindingPath the
	 * object's own path, and the CEL method is "list".
	 */
	private boolean evaluateDbfsListResource(String projectId, JsonObject authObject, JsonObject requestBody,
			JsonArray requestPath, JsonArray bindingPath, JsonObject resource,
			List<PersistedCelRule> persistedRules, String requestTime) {
		return evaluatePersistedCelRules(projectId, "persisted-listallobj", persistedRules,
				resource, persistedRule -> BAASServiceDocumentCelAuthorizer.buildListContext(authObject, requestBody,
						resource, persistedRule.payload(), requestPath, bindingPath, "list", requestTime));
	}

	/**
	 * Calls the on-prem listing procedure and returns its status with the items cursor, prefixes
	 * cursor and next-page token as JSON. Cursors are only read when the status is 200; any other
	 * status returns an empty object. SQL errors are logged and rethrown as
	 * InternalServerException, while a JsonException from the row cap propagates as is.
	 */
	private DbfsListResult fetchDbfsListMetadata(String projectId, JsonObject custom, JsonObject authObject) {
		final String sql = """
				 declare
				    l_response json_object_t;
				    l_status number;
				  begin
				    baassys.dbms_baas.obaas_onprem_storage_listfiles(
				     PROJECT_ID => ?, CUSTOM => ?, AUTH => json_object_t.parse(?),
				     P_RESPONSE => l_response, ITEMS => ?, PREFIXES => ?, NEXTTOK => ?,
				     STATUS => l_status, SECRULE_PASSED => true);
				    ? := l_status;
				  end;
				""";

		try (CallableStatement statement = this.conn.prepareCall(sql)) {
			statement.setString(1, projectId);
			statement.setString(2, custom.toString());
			// A missing token is bound as "{}" so json_object_t.parse always receives a JSON
			// object.
			statement.setString(3, (authObject == null) ? "{}" : authObject.toString());
			statement.registerOutParameter(4, oracle.jdbc.OracleTypes.CURSOR);
			statement.registerOutParameter(5, oracle.jdbc.OracleTypes.CURSOR);
			statement.registerOutParameter(6, java.sql.Types.NUMERIC);
			statement.registerOutParameter(7, java.sql.Types.INTEGER);
			statement.execute();
			int status = statement.getInt(7);
			if (status != HttpServletResponse.SC_OK) {
				return new DbfsListResult(status, Json.createObjectBuilder().build());
			}

			// Both cursors are closed by try-with-resources even if row conversion throws.
			try (ResultSet resultSet = (ResultSet) statement.getObject(4);
					ResultSet prefixes = (ResultSet) statement.getObject(5)) {
				final JsonObjectBuilder resultBuilder = Json.createObjectBuilder()
						.add("items", dbfsListRows(resultSet))
						.add("prefixes", dbfsListRows(prefixes));
				// The token is numeric and may be null, which addResultValue writes as JSON null.
				addResultValue(resultBuilder, "nextPageToken", statement.getBigDecimal(6));
				return new DbfsListResult(status, resultBuilder.build());
			}
		} catch (java.sql.SQLException e) {
			this.log.warning("Error fetching DBFS list CEL payload: " + BAAS.sqlFailureMetadata(e));
			throw new InternalServerException(e);
		}
	}

	/**
	 * Converts a cursor into a JSON array with one object per row, keyed by column name; a null
	 * cursor yields JSON null rather than an empty array.
	 */
	private static JsonValue dbfsListRows(ResultSet cursor) throws java.sql.SQLException {
		if (cursor == null) {
			return JsonValue.NULL;
		}
		final JsonArrayBuilder rows = Json.createArrayBuilder();
		final ResultSets resultSets = new ResultSets();
		int rowCount = 0;
		while (cursor.next()) {
			// Checked before reading a row, so exactly 1000 rows pass and the 1001st fails.
			if (rowCount >= MAX_STORAGE_LIST_RESULTS) {
				throw new JsonException("Too many storage objects");
			}
			final java.util.Map<String, Object> columns = resultSets.columns(cursor);
			final JsonObjectBuilder row = Json.createObjectBuilder();
			for (java.util.Map.Entry<String, Object> column : columns.entrySet()) {
				addResultValue(row, column.getKey(), column.getValue());
			}
			rows.add(row);
			rowCount++;
		}
		return rows.build();
	}

	/**
	 * Maps a JDBC value onto a JSON member: null to JSON null, Boolean to a JSON boolean, any
	 * Number through its decimal string into a BigDecimal, Timestamp through Timestamps.toString,
	 * and anything else through toString.
	 */
	private static void addResultValue(JsonObjectBuilder item, String name, Object value) {
		if (value == null) {
			item.addNull(name);
		} else if (value instanceof Boolean booleanValue) {
			item.add(name, booleanValue);
		} else if (value instanceof Number numberValue) {
			item.add(name, new java.math.BigDecimal(numberValue.toString()));
		} else if (value instanceof java.sql.Timestamp timestamp) {
			item.add(name, Timestamps.toString(timestamp));
		} else {
			item.add(name, value.toString());
		}
	}

	/**
	 * Authorizes a metadata read for one object located by the x-object-path header. The object's
	 * metadata must fetch with 200 because rules evaluate against it as the raw resource; the
	 * request side of the context is null and the method is "get". The body is left untouched and
	 * only the header is replaced.
	 */
	private HttpServletRequest prepareDbfsGetMetadataRequest(HttpServletRequest request, HttpServletResponse response,
			String projectId, String resourcePath) throws IOException {

		JsonObject authObject;
		try {
			InputStream authStream = Request.getAuthIfValid(conn, log, request);
			authObject = (authStream == null) ? null : Request.readBody(authStream);
		} catch (Exception e) {
			Response.onError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
			return null;
		}

		JsonObject custom = buildDbfsGetMetadataCustom(request, resourcePath);
		JsonArray actualPath = dbfsObjectPath(custom);
		String requestTime = Instant.now().toString();
		// DBFS handlers pass stype 2 to the lookup, while document handlers use the overload's 1.
		List<PersistedCelRule> persistedRules = fetchPersistedCelRule(projectId, actualPath, "getMetadata", false, 2);
		if (persistedRules.isEmpty()) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		PLSQLResponse resourceResponse = fetchDbfsGetMetadataResource(projectId, custom);
		if (resourceResponse.getStatusCode() != HttpServletResponse.SC_OK) {
			Response.onError(response, resourceResponse.getStatusCode(), RESOURCE_FETCH_FAILED);
			return null;
		}
		final JsonObject resourceBody = resourceResponse.responseExists() ? resourceResponse.getResponse()
				: Json.createObjectBuilder().build();

		boolean ruleAllowed = evaluatePersistedCelRules(projectId, "persisted-getMetadata", persistedRules, resourceBody,
				persistedRule -> BAASServiceDocumentCelAuthorizer.buildContextWithRawResource(authObject, null,
						resourceBody, persistedRule.payload(), actualPath, "get", requestTime));
		if (!ruleAllowed) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		HttpServletRequest requestWithoutBypassHeader = this.requests.modify(request)
				.removeHeaders(BYPASS_RULECHECK_HEADER).build();
		return this.requests.modify(requestWithoutBypassHeader)
				.addHeaders(BYPASS_RULECHECK_HEADER, "true")
				.build();
	}

	/**
	 * Authorizes an upload. The body is read before any check so it can be forwarded later, and
	 * its byte count becomes the size rules see next to content type, name and bucket. Rules use
	 * the putObject operation and the "create" method.
	 */
	private HttpServletRequest prepareDbfsPutObjectRequest(HttpServletRequest request, HttpServletResponse response,
			String projectId) throws IOException {
		JsonObject authObject;
		try {
			InputStream authStream = Request.getAuthIfValid(conn, log, request);
			authObject = (authStream == null) ? null : Request.readBody(authStream);
		} catch (Exception e) {
			Response.onError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
			return null;
		}

		byte[] requestBodyBytes = request.getInputStream().readAllBytes();
		JsonObject custom = buildDbfsObjectLocation(request);
		JsonObject requestResourceBody = buildDbfsPutObjectRequestResource(request, custom,
				requestBodyBytes.length);
		JsonArray actualPath = dbfsObjectPath(custom);
		String requestTime = Instant.now().toString();
		List<PersistedCelRule> persistedRules = fetchPersistedCelRule(projectId, actualPath, "putObject", false, 2);
		if (persistedRules.isEmpty()) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		PLSQLResponse resourceResponse = fetchDbfsGetMetadataResource(projectId, custom);
		// Unlike metadata, download and delete, a failed metadata fetch is not an error here:
		// rules then evaluate against an empty resource, so an upload to a path with no existing
		// object still reaches rule evaluation.
		final JsonObject resourceBody = (resourceResponse.getStatusCode() == HttpServletResponse.SC_OK
				&& resourceResponse.responseExists())
						? resourceResponse.getResponse()
						: Json.createObjectBuilder().build();

		boolean ruleAllowed = evaluatePersistedCelRules(projectId, "persisted-putObject", persistedRules, resourceBody,
				persistedRule -> BAASServiceDocumentCelAuthorizer.buildContextWithRawRequestAndResource(authObject,
						requestResourceBody, resourceBody, persistedRule.payload(), actualPath, "create", requestTime));
		if (!ruleAllowed) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		HttpServletRequest requestWithoutBypassHeader = this.requests.modify(request)
				.removeHeaders(BYPASS_RULECHECK_HEADER).build();
		return this.requests.modify(requestWithoutBypassHeader)
				.addHeaders(BYPASS_RULECHECK_HEADER, "true")
				.body(new ByteArrayInputStream(requestBodyBytes))
				.build();
	}

	/**
	 * Authorizes a download with the same rule lookup as a metadata read (operation getMetadata)
	 * but under the rule name persisted-downloadFile; the request side holds the object location
	 * plus a metadata object with name and bucket, and the object's metadata must fetch with 200.
	 */
	private HttpServletRequest prepareDbfsDownloadFileRequest(HttpServletRequest request, HttpServletResponse response,
			String projectId) throws IOException {
		JsonObject authObject;
		try {
			InputStream authStream = Request.getAuthIfValid(conn, log, request);
			authObject = (authStream == null) ? null : Request.readBody(authStream);
		} catch (Exception e) {
			Response.onError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
			return null;
		}

		JsonObject custom = buildDbfsObjectLocation(request);
		JsonObject requestResourceBody = buildDbfsDownloadRequestResource(custom);
		JsonArray actualPath = dbfsObjectPath(custom);
		String requestTime = Instant.now().toString();
		List<PersistedCelRule> persistedRules = fetchPersistedCelRule(projectId, actualPath, "getMetadata", false, 2);
		if (persistedRules.isEmpty()) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		PLSQLResponse resourceResponse = fetchDbfsGetMetadataResource(projectId, custom);
		if (resourceResponse.getStatusCode() != HttpServletResponse.SC_OK) {
			Response.onError(response, resourceResponse.getStatusCode(), RESOURCE_FETCH_FAILED);
			return null;
		}
		final JsonObject resourceBody = resourceResponse.responseExists() ? resourceResponse.getResponse()
				: Json.createObjectBuilder().build();

		boolean ruleAllowed = evaluatePersistedCelRules(projectId, "persisted-downloadFile", persistedRules,
				resourceBody, persistedRule -> BAASServiceDocumentCelAuthorizer.buildContextWithRawRequestAndResource(
						authObject, requestResourceBody, resourceBody, persistedRule.payload(), actualPath, "get",
						requestTime));
		if (!ruleAllowed) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		HttpServletRequest requestWithoutBypassHeader = this.requests.modify(request)
				.removeHeaders(BYPASS_RULECHECK_HEADER).build();
		return this.requests.modify(requestWithoutBypassHeader)
				.addHeaders(BYPASS_RULECHECK_HEADER, "true")
				.build();
	}

	/**
	 * Authorizes a file delete using deleteObject rules and the "delete" method; it builds the
	 * same request resource as a download and requires the object's metadata to fetch with 200.
	 */
	private HttpServletRequest prepareDbfsDeleteFileRequest(HttpServletRequest request, HttpServletResponse response,
			String projectId) throws IOException {
		JsonObject authObject;
		try {
			InputStream authStream = Request.getAuthIfValid(conn, log, request);
			authObject = (authStream == null) ? null : Request.readBody(authStream);
		} catch (Exception e) {
			Response.onError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
			return null;
		}

		JsonObject custom = buildDbfsObjectLocation(request);
		JsonObject requestResourceBody = buildDbfsDownloadRequestResource(custom);
		JsonArray actualPath = dbfsObjectPath(custom);
		String requestTime = Instant.now().toString();
		List<PersistedCelRule> persistedRules = fetchPersistedCelRule(projectId, actualPath, "deleteObject", false, 2);
		if (persistedRules.isEmpty()) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		PLSQLResponse resourceResponse = fetchDbfsGetMetadataResource(projectId, custom);
		if (resourceResponse.getStatusCode() != HttpServletResponse.SC_OK) {
			Response.onError(response, resourceResponse.getStatusCode(), RESOURCE_FETCH_FAILED);
			return null;
		}
		final JsonObject resourceBody = resourceResponse.responseExists() ? resourceResponse.getResponse()
				: Json.createObjectBuilder().build();

		boolean ruleAllowed = evaluatePersistedCelRules(projectId, "persisted-deleteFile", persistedRules,
				resourceBody, persistedRule -> BAASServiceDocumentCelAuthorizer.buildContextWithRawRequestAndResource(
						authObject, requestResourceBody, resourceBody, persistedRule.payload(), actualPath, "delete",
						requestTime));
		if (!ruleAllowed) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		HttpServletRequest requestWithoutBypassHeader = this.requests.modify(request)
				.removeHeaders(BYPASS_RULECHECK_HEADER).build();
		return this.requests.modify(requestWithoutBypassHeader)
				.addHeaders(BYPASS_RULECHECK_HEADER, "true")
				.build();
	}

	/**
	 * Authorizes creation of a pre-authenticated request from a JSON body naming access_type, a
	 * string path and an optional bucket. ObjectWrite uses putObject rules with the "create"
	 * method and tolerates missing metadata like an upload; ObjectRead uses getMetadata rules with
	 * "get" and requires a 200 fetch. The original body bytes are forwarded, not the normalized
	 * copy built for evaluation.
	 */
	private HttpServletRequest prepareDbfsGenPreauthRequest(HttpServletRequest request, HttpServletResponse response,
			String projectId) throws IOException {
		JsonObject authObject;
		try {
			InputStream authStream = Request.getAuthIfValid(conn, log, request);
			authObject = (authStream == null) ? null : Request.readBody(authStream);
		} catch (Exception e) {
			Response.onError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
			return null;
		}

		byte[] requestBodyBytes = request.getInputStream().readAllBytes();
		JsonObject requestBody = Request.readBody(new ByteArrayInputStream(requestBodyBytes));
		String accessType = dbfsGenPreauthAccessType(requestBody);
		boolean writeOperation = "ObjectWrite".equals(accessType);

		// Adds name and bucket into the request's metadata object so rules see them there.
		JsonObject normalizedRequest = buildDbfsGenPreauthRequest(requestBody);
		JsonObject requestResourceBody = buildDbfsGenPreauthRequestResource(normalizedRequest);
		JsonObject objectLocation = buildDbfsObjectLocation(normalizedRequest);
		JsonArray actualPath = dbfsObjectPath(objectLocation);
		String operation = writeOperation ? "putObject" : "getMetadata";
		String ruleName = writeOperation ? "persisted-putObject" : "persisted-getMetadata";
		String celMethod = writeOperation ? "create" : "get";
		String requestTime = Instant.now().toString();
		List<PersistedCelRule> persistedRules = fetchPersistedCelRule(projectId, actualPath, operation, false, 2);
		if (persistedRules.isEmpty()) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		PLSQLResponse resourceResponse = fetchDbfsGetMetadataResource(projectId, objectLocation);
		final JsonObject resourceBody;
		if (writeOperation) {
			resourceBody = (resourceResponse.getStatusCode() == HttpServletResponse.SC_OK
					&& resourceResponse.responseExists()) ? resourceResponse.getResponse()
							: Json.createObjectBuilder().build();
		} else {
			if (resourceResponse.getStatusCode() != HttpServletResponse.SC_OK) {
				Response.onError(response, resourceResponse.getStatusCode(), RESOURCE_FETCH_FAILED);
				return null;
			}
			resourceBody = resourceResponse.responseExists() ? resourceResponse.getResponse()
					: Json.createObjectBuilder().build();
		}

		boolean ruleAllowed = evaluatePersistedCelRules(projectId, ruleName, persistedRules, resourceBody,
				persistedRule -> BAASServiceDocumentCelAuthorizer.buildContextWithRawRequestAndResource(authObject,
						requestResourceBody, resourceBody, persistedRule.payload(), actualPath, celMethod, requestTime));
		if (!ruleAllowed) {
			Response.onError(response, HttpServletResponse.SC_FORBIDDEN, ACCESS_DENIED_BYRULE);
			return null;
		}

		HttpServletRequest requestWithoutBypassHeader = this.requests.modify(request)
				.removeHeaders(BYPASS_RULECHECK_HEADER).build();
		return this.requests.modify(requestWithoutBypassHeader)
				.addHeaders(BYPASS_RULECHECK_HEADER, "true")
				.body(new ByteArrayInputStream(requestBodyBytes))
				.build();
	}

	/**
	 * Reads the stored document at the request's array path through obaas_cel_getdoc, binding
	 * path, project, transaction flags and name, and returns the procedure's status with the
	 * document JSON. A non-array path throws JsonException; SQL errors are logged and rethrown as
	 * InternalServerException.
	 */
	private PLSQLResponse fetchReadDocumentResource(String projectId, HttpServletRequest request,
			JsonObject requestBody) {
		if (!requestBody.containsKey("path")
				|| !ValueType.ARRAY.equals(requestBody.get("path").getValueType())) {
			throw new JsonException("runQuery request path must be a JSON array");
		}

		final String sql = """
				 declare
				    l_path json_array_t := json_array_t(?);
				    l_status number;
				    l_response json_object_t;
				    l_response_t clob := null;
				  begin
				    baassys.dbms_baas.obaas_cel_getdoc(?, l_path, ?, ?, ?, l_status, l_response);
				    if (l_response is not null) then l_response_t := l_response.to_clob; end if;
				    ? := l_response_t;
				    ? := l_status;
				  end;
				""";

		try (CallableStatement statement = this.conn.prepareCall(sql)) {
			statement.setString(1, requestBody.getJsonArray("path").toString());
			statement.setString(2, projectId);
			JsonObject transaction = parseTransactionHeader(request);
			// Missing keys default to 0. For example a header {"begin_trans":1,"trans_name":"t1"}
			// binds a null name, while {"trans_name":"t1"} binds "t1".
			int clientBeginTrans = transaction.getInt("begin_trans", 0);
			int clientEndTrans = transaction.getInt("end_trans", 0);
			String clientTransName = transaction.containsKey("trans_name")
					&& !JsonValue.NULL.equals(transaction.get("trans_name"))
							? transaction.getString("trans_name")
							: null;

			// The begin/end transaction flags are always bound as 0.
			int celBeginTrans = 0;
			int celEndTrans = 0;
			// The transaction name is bound only when the client is not beginning a new transaction.
			String celTransName = (clientBeginTrans == 1) ? null : clientTransName;
			statement.setInt(3, celBeginTrans);
			statement.setInt(4, celEndTrans);
			if (celTransName != null) {
				statement.setString(5, celTransName);
			} else {
				statement.setNull(5, java.sql.Types.VARCHAR);
			}
			statement.registerOutParameter(6, java.sql.Types.CLOB);
			statement.registerOutParameter(7, java.sql.Types.INTEGER);
			statement.execute();

			java.sql.Clob responseClob = statement.getClob(6);
			int status = statement.getInt(7);
			// A null CLOB gives PLSQLResponse a null body.
			JsonObject responseBody = (responseClob == null) ? null
					: Json.createReader(responseClob.getCharacterStream()).readObject();
			return new PLSQLResponse(status, responseBody);
		} catch (java.sql.SQLException e) {
			this.log.warning("Error fetching read-document CEL payload: " + BAAS.sqlFailureMetadata(e));
			throw new InternalServerException(e);
		}
	}

	/**
	 * Sends the whole request body to the duality-view read procedure, which locates the document
	 * itself; returns its status and JSON response.
	 */
	private PLSQLResponse fetchDualityViewResource(String projectId, JsonObject requestBody) {
		final String sql = """
				 declare
				    l_response json_object_t;
				    l_status number;
				    l_response_t clob := null;
				  begin
				    baassys.dbms_baas.obaas_cel_dv_getdoc(?, ?, l_response, l_status);
				    if (l_response is not null) then l_response_t := l_response.to_clob; end if;
				    ? := l_response_t;
				    ? := l_status;
				  end;
				""";

		try (CallableStatement statement = this.conn.prepareCall(sql)) {
			statement.setString(1, projectId);
			statement.setString(2, requestBody.toString());
			statement.registerOutParameter(3, java.sql.Types.CLOB);
			statement.registerOutParameter(4, java.sql.Types.INTEGER);
			statement.execute();

			java.sql.Clob responseClob = statement.getClob(3);
			int status = statement.getInt(4);
			JsonObject responseBody = (responseClob == null) ? null
					: Json.createReader(responseClob.getCharacterStream()).readObject();
			return new PLSQLResponse(status, responseBody);
		} catch (java.sql.SQLException e) {
			this.log.warning("Error fetching duality-view CEL resource: " + BAAS.sqlFailureMetadata(e));
			throw new InternalServerException(e);
		}
	}

	/**
	 * Asks the duality-view procedure for the request/resource pair used by update rules: the
	 * document data goes as UTF-8 bytes and every other body key, plus transaction fields and API
	 * version, goes in custom. A body without "data" throws JsonException.
	 */
	private PLSQLResponse fetchDualityViewEvaluationPayload(String projectId, HttpServletRequest request,
			String resourcePath, JsonObject requestBody) {
		if (!requestBody.containsKey("data")) {
			throw new JsonException("Duality-view update request must contain data");
		}

		final JsonObject custom = buildServiceWriteCustom(request, resourcePath, requestBody);
		final byte[] docData = requestBody.get("data").toString().getBytes(StandardCharsets.UTF_8);

		final String sql = """
				 declare
				    l_response json_object_t;
				    l_status number;
				    l_response_t clob := null;
				  begin
				    baassys.dbms_baas.obaas_cel_dv_req_res(?, ?, ?, l_response, l_status);
				    if (l_response is not null) then l_response_t := l_response.to_clob; end if;
				    ? := l_response_t;
				    ? := l_status;
				  end;
				""";

		try (CallableStatement statement = this.conn.prepareCall(sql)) {
			statement.setString(1, projectId);
			statement.setBytes(2, docData);
			statement.setString(3, custom.toString());
			statement.registerOutParameter(4, java.sql.Types.CLOB);
			statement.registerOutParameter(5, java.sql.Types.INTEGER);
			statement.execute();

			java.sql.Clob responseClob = statement.getClob(4);
			int status = statement.getInt(5);
			JsonObject responseBody = (responseClob == null) ? null
					: Json.createReader(responseClob.getCharacterStream()).readObject();
			return new PLSQLResponse(status, responseBody);
		} catch (java.sql.SQLException e) {
			this.log.warning("Error fetching duality-view CEL request/resource: " + BAAS.sqlFailureMetadata(e));
			throw new InternalServerException(e);
		}
	}

	/**
	 * Narrows a read response to a single "data" key: {"data":{"a":1},"id":"x"} becomes
	 * {"data":{"a":1}}, while a response without "data" such as {"a":1} is wrapped whole as
	 * {"data":{"a":1}}.
	 */
	private static JsonObject buildReadDocumentResourceBody(JsonObject responseBody) {
		if (responseBody.containsKey("data")) {
			return Json.createObjectBuilder()
					.add("data", responseBody.get("data"))
					.build();
		}
		return Json.createObjectBuilder().add("data", responseBody).build();
	}

	/**
	 * Fetches object metadata for the location in custom through obaas_cel_getfilemetadata and
	 * returns its status with the JSON response; shared by all DBFS handlers except listing.
	 */
	private PLSQLResponse fetchDbfsGetMetadataResource(String projectId, JsonObject custom) {
		final String sql = """
				 declare
				    l_response json_object_t;
				    l_status number;
				    l_response_t clob := null;
				  begin
				    baassys.dbms_baas.obaas_cel_getfilemetadata(?, ?, l_response, l_status);
				    if (l_response is not null) then l_response_t := l_response.to_clob; end if;
				    ? := l_response_t;
				    ? := l_status;
				  end;
				""";

		try (CallableStatement statement = this.conn.prepareCall(sql)) {
			statement.setString(1, projectId);
			statement.setString(2, custom.toString());
			statement.registerOutParameter(3, java.sql.Types.CLOB);
			statement.registerOutParameter(4, java.sql.Types.INTEGER);
			statement.execute();

			java.sql.Clob responseClob = statement.getClob(3);
			int status = statement.getInt(4);
			JsonObject responseBody = (responseClob == null) ? null
					: Json.createReader(responseClob.getCharacterStream()).readObject();
			return new PLSQLResponse(status, responseBody);
		} catch (java.sql.SQLException e) {
			this.log.warning("Error fetching DBFS getmetadata CEL payload: " + BAAS.sqlFailureMetadata(e));
			throw new InternalServerException(e);
		}
	}

	/**
	 * Always yields {"data":null}, the resource seen by rules for a plain setDocument.
	 */
	private static JsonObject buildAddDocumentResourceBody(JsonObject requestBody) {
		return Json.createObjectBuilder().addNull("data").build();
	}

	/**
	 * Same call shape as the duality-view variant but through obaas_cel_req_res, and it requires
	 * an array "path" rather than "data".
	 */
	private PLSQLResponse fetchUpdateDocumentEvaluationPayload(String projectId, HttpServletRequest request,
			String resourcePath, JsonObject requestBody) {
		if (!requestBody.containsKey("path")
				|| !ValueType.ARRAY.equals(requestBody.get("path").getValueType())) {
			throw new JsonException("Update-document request path must be a JSON array");
		}

		final JsonObject custom = buildServiceWriteCustom(request, resourcePath, requestBody);
		final byte[] docData = requestBody.get("data").toString().getBytes(StandardCharsets.UTF_8);

		final String sql = """
				 declare
				    l_response json_object_t;
				    l_status number;
				    l_response_t clob := null;
				  begin
				    baassys.dbms_baas.obaas_cel_req_res(?, ?, ?, l_response, l_status);
				    if (l_response is not null) then l_response_t := l_response.to_clob; end if;
				    ? := l_response_t;
				    ? := l_status;
				  end;
				""";

		try (CallableStatement statement = this.conn.prepareCall(sql)) {
			statement.setString(1, projectId);
			statement.setBytes(2, docData);
			statement.setString(3, custom.toString());
			statement.registerOutParameter(4, java.sql.Types.CLOB);
			statement.registerOutParameter(5, java.sql.Types.INTEGER);
			statement.execute();

			java.sql.Clob responseClob = statement.getClob(4);
			int status = statement.getInt(5);
			JsonObject responseBody = (responseClob == null) ? null
					: Json.createReader(responseClob.getCharacterStream()).readObject();
			return new PLSQLResponse(status, responseBody);
		} catch (java.sql.SQLException e) {
			this.log.warning("Error fetching update-document CEL payload: " + BAAS.sqlFailureMetadata(e));
			throw new InternalServerException(e);
		}
	}

	/**
	 * Builds the options object for the write procedures: every body key except "data", then
	 * transaction fields and apiversion. JsonObjectBuilder.add replaces an existing name, so
	 * header-derived transaction values win over same-named body keys.
	 */
	private static JsonObject buildServiceWriteCustom(HttpServletRequest request, String resourcePath,
			JsonObject requestBody) {
		final JsonObjectBuilder custom = Json.createObjectBuilder();
		for (java.util.Map.Entry<String, JsonValue> entry : requestBody.entrySet()) {
			if (!"data".equals(entry.getKey())) {
				custom.add(entry.getKey(), entry.getValue());
			}
		}
		addTransactionFields(custom, request);
		addApiVersion(custom, resourcePath);
		return custom.build();
	}

	/**
	 * begin_trans and end_trans are copied whatever their JSON type; trans_name is copied only
	 * when present and not JSON null.
	 */
	private static void addTransactionFields(JsonObjectBuilder custom, HttpServletRequest request) {
		JsonObject txnObject = parseTransactionHeader(request);
		if (txnObject.containsKey("begin_trans")) {
			custom.add("begin_trans", txnObject.get("begin_trans"));
		}
		if (txnObject.containsKey("end_trans")) {
			custom.add("end_trans", txnObject.get("end_trans"));
		}
		if (txnObject.containsKey("trans_name") && !JsonValue.NULL.equals(txnObject.get("trans_name"))) {
			custom.add("trans_name", txnObject.get("trans_name"));
		}
	}

	/**
	 * A missing or blank x-transaction header yields {}, so callers can read keys with defaults
	 * instead of null checks.
	 */
	private static JsonObject parseTransactionHeader(HttpServletRequest request) {
		String txnHeader = request.getHeader("x-transaction");
		return (txnHeader == null || txnHeader.isBlank()) ? Json.createObjectBuilder().build()
				: Request.readBody(new ByteArrayInputStream(txnHeader.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Maps the path's leading version segment to a number: "v2/setDocument" adds apiversion 2;
	 * paths without v1 or v2 add nothing.
	 */
	private static void addApiVersion(JsonObjectBuilder custom, String resourcePath) {
		final String apiVersion = requestedApiVersion(resourcePath);
		if ("v1".equals(apiVersion)) {
			custom.add("apiversion", 1);
		} else if ("v2".equals(apiVersion)) {
			custom.add("apiversion", 2);
		}
	}

	/**
	 * Same call shape as the update variant but through obaas_cel_req_res_set; the body's "data"
	 * member is sent as UTF-8 bytes.
	 */
	private PLSQLResponse fetchSetDocumentEvaluationPayload(String projectId, HttpServletRequest request,
			String resourcePath, JsonObject requestBody) {
		final JsonObject custom = buildServiceWriteCustom(request, resourcePath, requestBody);
		final byte[] docData = requestBody.get("data").toString().getBytes(StandardCharsets.UTF_8);

		final String sql = """
				 declare
				    l_response json_object_t;
				    l_status number;
				    l_response_t clob := null;
				  begin
				    baassys.dbms_baas.obaas_cel_req_res_set(?, ?, ?, l_response, l_status);
				    if (l_response is not null) then l_response_t := l_response.to_clob; end if;
				    ? := l_response_t;
				    ? := l_status;
				  end;
				""";

		try (CallableStatement statement = this.conn.prepareCall(sql)) {
			statement.setString(1, projectId);
			statement.setBytes(2, docData);
			statement.setString(3, custom.toString());
			statement.registerOutParameter(4, java.sql.Types.CLOB);
			statement.registerOutParameter(5, java.sql.Types.INTEGER);
			statement.execute();

			java.sql.Clob responseClob = statement.getClob(4);
			int status = statement.getInt(5);
			JsonObject responseBody = (responseClob == null) ? null
					: Json.createReader(responseClob.getCharacterStream()).readObject();
			return new PLSQLResponse(status, responseBody);
		} catch (java.sql.SQLException e) {
			this.log.warning("Error fetching setDocument CEL payload: " + BAAS.sqlFailureMetadata(e));
			throw new InternalServerException(e);
		}
	}

	/**
	 * Rules see the procedure's "new_data" as request.data; without it request.data is null.
	 */
	private static JsonObject buildTransformedRequestBody(String resourcePath, JsonObject responseBody) {
		if (responseBody.containsKey("new_data")) {
			return Json.createObjectBuilder()
					.add("data", normalizeCelRequestData(resourcePath, responseBody.get("new_data")))
					.build();
		}
		return Json.createObjectBuilder().addNull("data").build();
	}

	/**
	 * Copies the client body for rule evaluation, passing "data" through normalizeCelRequestData
	 * and adding "data": null when absent so rules can always reference request.data.
	 */
	private static JsonObject buildCelRequestBody(String resourcePath, JsonObject requestBody) {
		final JsonObjectBuilder builder = Json.createObjectBuilder();
		for (java.util.Map.Entry<String, JsonValue> entry : requestBody.entrySet()) {
			if ("data".equals(entry.getKey())) {
				builder.add("data", normalizeCelRequestData(resourcePath, entry.getValue()));
			} else {
				builder.add(entry.getKey(), entry.getValue());
			}
		}
		if (!requestBody.containsKey("data")) {
			builder.addNull("data");
		}
		return builder.build();
	}

	/**
	 * A missing value maps to JSON null; otherwise the value is returned as given.
	 */
	private static JsonValue normalizeCelRequestData(String resourcePath, JsonValue dataValue) {
		if (dataValue == null) {
			return JsonValue.NULL;
		}

		final String apiVersion = requestedApiVersion(resourcePath);
		if ("v1".equals(apiVersion) && ValueType.OBJECT.equals(dataValue.getValueType())) {
			return dataValue;
		}

		return dataValue;
	}

	/**
	 * Returns "v1" or "v2" only when that is the first path segment: "v1/setDocument" gives "v1",
	 * while "setDocument" or "v3/x" gives null.
	 */
	private static String requestedApiVersion(String resourcePath) {
		if (resourcePath == null) {
			return null;
		}

		final int separator = resourcePath.indexOf('/');
		final String firstSegment = (separator < 0) ? resourcePath : resourcePath.substring(0, separator);
		return ("v1".equals(firstSegment) || "v2".equals(firstSegment)) ? firstSegment : null;
	}

	/**
	 * Unlike buildReadDocumentResourceBody, a response without "data" yields null data instead of
	 * wrapping the whole response.
	 */
	private static JsonObject buildPersistedResourceBody(JsonObject responseBody) {
		if (responseBody.containsKey("data")) {
			return Json.createObjectBuilder().add("data", responseBody.get("data")).build();
		}

		return Json.createObjectBuilder().addNull("data").build();
	}

	private static JsonObject buildDbfsGetMetadataCustom(HttpServletRequest request, String resourcePath) {
		return buildDbfsObjectLocation(request);
	}

	/**
	 * Reduces a JSON body to its location: a required string path plus a bucket only when it is a
	 * string; all other keys are dropped, and a missing or non-string path throws JsonException.
	 */
	private static JsonObject buildDbfsObjectLocation(JsonObject requestBody) {
		if (requestBody.containsKey("path")
				&& ValueType.STRING.equals(requestBody.get("path").getValueType())) {
			JsonObjectBuilder builder = Json.createObjectBuilder().add("path", requestBody.getString("path"));
			if (requestBody.containsKey("bucket")
					&& ValueType.STRING.equals(requestBody.get("bucket").getValueType())) {
				builder.add("bucket", requestBody.getString("bucket"));
			}
			return builder.build();
		}
		throw new JsonException("DBFS request body must contain string path");
	}

	/// Reads the object location JSON from the x-object-path HTTP header.
	private static JsonObject buildDbfsObjectLocation(HttpServletRequest request) {
		String objectLocation = request.getHeader("x-object-path");
		if (objectLocation == null || objectLocation.isBlank()) {
			throw new JsonException("DBFS getmetadata requires x-object-path header");
		}
		try (JsonReader reader = Json.createReader(new StringReader(objectLocation))) {
			JsonObject objectMeta = reader.readObject();
			if (!objectMeta.containsKey("path")
					|| !ValueType.STRING.equals(objectMeta.get("path").getValueType())) {
				throw new JsonException("DBFS getmetadata x-object-path must contain string path");
			}
			return objectMeta;
		}
	}

	/**
	 * Describes an upload for rules. The name is the last path segment ("docs/a.png" gives
	 * "a.png", "a.png" stays "a.png"), a missing Content-Type defaults to
	 * application/octet-stream, and size is the buffered body's byte count.
	 */
	private static JsonObject buildDbfsPutObjectRequestResource(HttpServletRequest request, JsonObject objectMeta,
			int contentLength) {
		String path = objectMeta.getString("path");
		int separator = path.lastIndexOf('/');
		String name = (separator < 0) ? path : path.substring(separator + 1);
		String contentType = request.getContentType();
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("contentType", (contentType == null) ? "application/octet-stream" : contentType);
		builder.add("size", contentLength);
		if (objectMeta.containsKey("bucket")
				&& ValueType.STRING.equals(objectMeta.get("bucket").getValueType())) {
			builder.add("bucket", objectMeta.getString("bucket"));
		}
		builder.add("name", name);
		return builder.build();
	}

	/**
	 * Keeps the whole location object and adds a metadata object with the last path segment as
	 * name and the bucket when it is a string.
	 */
	private static JsonObject buildDbfsDownloadRequestResource(JsonObject objectMeta) {
		String path = objectMeta.getString("path");
		int separator = path.lastIndexOf('/');
		String name = (separator < 0) ? path : path.substring(separator + 1);
		final JsonObjectBuilder metadata = Json.createObjectBuilder().add("name", name);
		if (objectMeta.containsKey("bucket")
				&& ValueType.STRING.equals(objectMeta.get("bucket").getValueType())) {
			metadata.add("bucket", objectMeta.getString("bucket"));
		}
		return Json.createObjectBuilder(objectMeta).add("metadata", metadata).build();
	}

	/**
	 * Only the exact strings ObjectRead and ObjectWrite pass; a missing, non-string or other value
	 * throws JsonException.
	 */
	private static String dbfsGenPreauthAccessType(JsonObject requestBody) {
		if (!requestBody.containsKey("access_type")
				|| !ValueType.STRING.equals(requestBody.get("access_type").getValueType())) {
			throw new JsonException("DBFS genpreauth requires string access_type");
		}
		String accessType = requestBody.getString("access_type");
		if (!"ObjectRead".equals(accessType) && !"ObjectWrite".equals(accessType)) {
			throw new JsonException("DBFS genpreauth access_type must be ObjectRead or ObjectWrite");
		}
		return accessType;
	}

	/**
	 * Keeps an existing metadata object and overwrites its name and bucket from the path; a
	 * metadata value that is not an object is replaced by a new one.
	 */
	private static JsonObject buildDbfsGenPreauthRequest(JsonObject requestBody) {
		JsonObject objectLocation = buildDbfsObjectLocation(requestBody);
		String path = objectLocation.getString("path");
		int separator = path.lastIndexOf('/');
		String name = (separator < 0) ? path : path.substring(separator + 1);
		JsonObjectBuilder metadataBuilder = (requestBody.containsKey("metadata")
				&& ValueType.OBJECT.equals(requestBody.get("metadata").getValueType()))
						? Json.createObjectBuilder(requestBody.getJsonObject("metadata"))
						: Json.createObjectBuilder();
		metadataBuilder.add("name", name);
		if (objectLocation.containsKey("bucket")) {
			metadataBuilder.add("bucket", objectLocation.getString("bucket"));
		}
		return Json.createObjectBuilder(requestBody).add("metadata", metadataBuilder).build();
	}

	/**
	 * Builds the request resource from the normalized location only, so extra body keys never
	 * reach the rule's request side.
	 */
	private static JsonObject buildDbfsGenPreauthRequestResource(JsonObject requestBody) {
		return buildDbfsDownloadRequestResource(buildDbfsObjectLocation(requestBody));
	}

	/**
	 * Only DBService POSTs whose resource path ends with "setDocument" match, so versioned paths
	 * such as "v2/setDocument" qualify.
	 */
	private static boolean isServiceAddDocumentRequest(HttpServletRequest request, String templateName,
			String resourcePath) {
		return "DBService".equals(templateName) && "POST".equalsIgnoreCase(request.getMethod()) && resourcePath != null
				&& resourcePath.endsWith("setDocument");
	}

	/**
	 * Update and delete are both PUT and are told apart only by the path suffix.
	 */
	private static boolean isServiceUpdateDocumentRequest(HttpServletRequest request, String templateName,
			String resourcePath) {
		return "DBService".equals(templateName) && "PUT".equalsIgnoreCase(request.getMethod()) && resourcePath != null
				&& resourcePath.endsWith("updateDocument");
	}

	private static boolean isServiceDeleteDocumentRequest(HttpServletRequest request, String templateName,
			String resourcePath) {
		return "DBService".equals(templateName) && "PUT".equalsIgnoreCase(request.getMethod()) && resourcePath != null
				&& resourcePath.endsWith("deleteDocument");
	}

	/**
	 * Matches DBFSService GETs under "getmetadata/b/"; the handler reads the object location from
	 * a header, not from the path.
	 */
	private static boolean isDbfsGetMetadataRequest(HttpServletRequest request, String templateName,
			String resourcePath) {
		return "DBFSService".equals(templateName) && "GET".equalsIgnoreCase(request.getMethod()) && resourcePath != null
				&& resourcePath.startsWith("getmetadata/b/");
	}

	/**
	 * Package-private, unlike the other predicates, so code outside this class can detect
	 * listings.
	 */
	static boolean isDbfsListFilesRequest(HttpServletRequest request, String templateName, String resourcePath) {
		return "DBFSService".equals(templateName) && "GET".equalsIgnoreCase(request.getMethod()) && resourcePath != null
				&& resourcePath.startsWith("listallobj/b/");
	}

	/**
	 * Put, download and delete share the exact path "o/operation" and differ only by method.
	 */
	private static boolean isDbfsPutObjectRequest(HttpServletRequest request, String templateName,
			String resourcePath) {
		return "DBFSService".equals(templateName) && "POST".equalsIgnoreCase(request.getMethod())
				&& "o/operation".equals(resourcePath);
	}

	private static boolean isDbfsDownloadFileRequest(HttpServletRequest request, String templateName,
			String resourcePath) {
		return "DBFSService".equals(templateName) && "GET".equalsIgnoreCase(request.getMethod())
				&& "o/operation".equals(resourcePath);
	}

	private static boolean isDbfsDeleteFileRequest(HttpServletRequest request, String templateName,
			String resourcePath) {
		return "DBFSService".equals(templateName) && "DELETE".equalsIgnoreCase(request.getMethod())
				&& "o/operation".equals(resourcePath);
	}

	private static boolean isDbfsGenPreauthRequest(HttpServletRequest request, String templateName,
			String resourcePath) {
		return "DBFSService".equals(templateName) && "POST".equalsIgnoreCase(request.getMethod())
				&& "genpreauth".equals(resourcePath);
	}

	/**
	 * Treats any non-duality body with an "options" key as an options setDocument, whatever the
	 * type of that value.
	 */
	private static boolean isDatabaseSetDocumentPayload(JsonObject requestBody) {
		return !requestBody.containsKey("dv_name") && requestBody.containsKey("options");
	}

	/**
	 * Document lookups use stype 1.
	 */
	private List<PersistedCelRule> fetchPersistedCelRule(String projectId, JsonArray path, String operation,
			boolean mergeTrue) {
		return fetchPersistedCelRule(projectId, path, operation, mergeTrue, 1);
	}

	/**
	 * CelDAO turns the operation, path length, merge flag and stype into a method code, then
	 * fetches the matching rows for that path. Rows without a serialized AST (null or zero length)
	 * are skipped, so they can never allow a request. SQL errors are logged and rethrown as
	 * InternalServerException.
	 */
	private List<PersistedCelRule> fetchPersistedCelRule(String projectId, JsonArray path, String operation,
			boolean mergeTrue, int stype) {
		try {
			final CelDAO dao = new CelDAO(this.log);
			final int smethod = dao.secRuleGetMethodCode(operation, path.size(), mergeTrue, stype);
			final List<HashMap<String, Object>> daoResult = dao.execSecRuleGet(this.conn, projectId, stype, path,
					smethod);
			final ArrayList<PersistedCelRule> persistedRules = new ArrayList<>();
			for (HashMap<String, Object> row : daoResult) {
				final byte[] serializedAst = (byte[]) row.get("result");
				if (serializedAst == null || serializedAst.length == 0) {
					continue;
				}
				persistedRules.add(new PersistedCelRule((String) row.get("path"),
						(String) row.get("payload"),
						(String) row.get("ruleExpr"), serializedAst));
			}
			return persistedRules;
		} catch (java.sql.SQLException e) {
			this.log.warning("Error fetching persisted CEL rule: " + BAAS.sqlFailureMetadata(e));
			throw new InternalServerException(e);
		}
	}

	/**
	 * Rules are combined with OR: each is rebuilt from its serialized AST and run against its own
	 * context, and the first that allows returns true. An empty list returns false.
	 */
	private boolean evaluatePersistedCelRules(String projectId, String ruleName,
			List<PersistedCelRule> persistedRules, JsonObject resourceBody,
			PersistedCelRuleContextBuilder contextBuilder) {
		for (PersistedCelRule persistedRule : persistedRules) {
			BAASServiceDocumentCelAuthorizer authorizer = BAASServiceDocumentCelAuthorizer
					.fromSerializedAst(this.conn, ruleName, persistedRule.payload(), persistedRule.serializedAst());
			Map<String, Object> celContext = contextBuilder.build(persistedRule);
			boolean ruleAllowed = BAASServiceDocumentCelAuthorizer.evaluateProgram(authorizer.program(projectId),
					celContext);
			if (ruleAllowed) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws JsonException unless "path" is a JSON array.
	 */
	private static JsonArray requestPath(JsonObject requestBody) {
		if (!requestBody.containsKey("path")
				|| !ValueType.ARRAY.equals(requestBody.get("path").getValueType())) {
			throw new JsonException("Request path must be a JSON array");
		}
		return requestBody.getJsonArray("path");
	}

	/**
	 * Builds the CEL variables for one rule, so each rule's payload can be bound into its own
	 * context.
	 */
	@FunctionalInterface
	private interface PersistedCelRuleContextBuilder {

		Map<String, Object> build(PersistedCelRule persistedRule);
	}

	/**
	 * Requires "dv_name" to be a string; any other type means the body is handled as a plain
	 * document request.
	 */
	private static boolean isDualityViewRequest(JsonObject requestBody) {
		return requestBody.containsKey("dv_name")
				&& ValueType.STRING.equals(requestBody.get("dv_name").getValueType());
	}

	private static boolean hasDualityViewOid(JsonObject requestBody) {
		return requestBody.containsKey("oid")
				&& ValueType.STRING.equals(requestBody.get("oid").getValueType())
				&& !requestBody.getString("oid").isEmpty();
	}

	/**
	 * {"dv_name":"orders","oid":"7"} gives ["orders","7"], while a missing or empty oid gives
	 * ["orders"]. getString throws if dv_name is not a string, so callers check
	 * isDualityViewRequest first.
	 */
	private static JsonArray dualityViewPath(JsonObject requestBody) {
		JsonArrayBuilder builder = Json.createArrayBuilder().add(requestBody.getString("dv_name"));
		if (hasDualityViewOid(requestBody)) {
			builder.add(requestBody.getString("oid"));
		}
		return builder.build();
	}

	/**
	 * A join query must carry an empty path array and a joins object with a string view_name; a
	 * non-empty path disqualifies it.
	 */
	private static boolean isJoinRunQueryRequest(JsonObject requestBody) {
		if (!requestBody.containsKey("path")
				|| !ValueType.ARRAY.equals(requestBody.get("path").getValueType())
				|| !requestBody.getJsonArray("path").isEmpty()
				|| !requestBody.containsKey("joins")
				|| !ValueType.OBJECT.equals(requestBody.get("joins").getValueType())) {
			return false;
		}
		JsonObject joins = requestBody.getJsonObject("joins");
		return joins.containsKey("view_name") && ValueType.STRING.equals(joins.get("view_name").getValueType());
	}

	/**
	 * Needs an array path and a non-blank string col_group; the path's length is not checked.
	 */
	private static boolean isCollectionGroupRunQueryRequest(JsonObject requestBody) {
		return requestBody.containsKey("path")
				&& ValueType.ARRAY.equals(requestBody.get("path").getValueType())
				&& requestBody.containsKey("col_group")
				&& ValueType.STRING.equals(requestBody.get("col_group").getValueType())
				&& !requestBody.getString("col_group").isBlank();
	}

	private static JsonArray joinSecurityPath(JsonObject requestBody) {
		return Json.createArrayBuilder().add(requestBody.getJsonObject("joins").getString("view_name")).build();
	}

	/**
	 * Copies every key except "path", then adds the given path, so the result holds exactly one
	 * path.
	 */
	private static JsonObject withSecurityPath(JsonObject requestBody, JsonArray securityPath) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		for (java.util.Map.Entry<String, JsonValue> entry : requestBody.entrySet()) {
			if (!"path".equals(entry.getKey())) {
				builder.add(entry.getKey(), entry.getValue());
			}
		}
		return builder.add("path", securityPath).build();
	}

	private static JsonArray dbfsObjectPath(JsonObject objectMeta) {
		return dbfsObjectPath(objectMeta.getString("path"));
	}

	/**
	 * Empty segments are dropped, so "/a//b/" gives ["a","b"] and "" gives [].
	 */
	private static JsonArray dbfsObjectPath(String objectPath) {
		JsonArrayBuilder builder = Json.createArrayBuilder();
		for (String segment : objectPath.split("/")) {
			if (!segment.isEmpty()) {
				builder.add(segment);
			}
		}
		return builder.build();
	}

	/**
	 * Builds a new array rather than changing the argument, so requestPath stays unchanged.
	 */
	private static JsonArray appendDocumentId(JsonArray path) {
		JsonArrayBuilder builder = Json.createArrayBuilder();
		path.forEach(builder::add);
		return builder.add("_docId").build();
	}

	/**
	 * Validates the list options and returns them with path normalized, the bucket taken from the
	 * resource path, and a metadata object. Example: resourcePath "listallobj/b/media" with
	 * {"prefix":"img","recurse":false} gives the options plus
	 * "path":"img","bucket":"media","metadata":{"name":"img","bucket":"media"}.
	 */
	private static JsonObject buildDbfsListCustom(HttpServletRequest request, String resourcePath) {
		String header = request.getHeader("x-dbfs-list-opts");
		if (header == null || header.isBlank()) {
			throw new JsonException("DBFS list requires x-dbfs-list-opts header");
		}
		final JsonObject options;
		try (JsonReader reader = Json.createReader(new StringReader(header))) {
			options = reader.readObject();
		}
		dbfsListPath(options);
		if (!options.containsKey("recurse")
				|| !(ValueType.TRUE.equals(options.get("recurse").getValueType())
						|| ValueType.FALSE.equals(options.get("recurse").getValueType()))) {
			throw new JsonException("DBFS list options must contain boolean recurse");
		}
		dbfsListMaxResults(options);
		String bucket = dbfsListBucket(resourcePath);
		final String path = dbfsListPath(options);
		return Json.createObjectBuilder(options)
				.add("path", path)
				.add("bucket", bucket)
				.add("metadata", Json.createObjectBuilder().add("name", path).add("bucket", bucket).build())
				.build();
	}

	/**
	 * The bucket is everything after "listallobj/b/" and must be one non-blank segment:
	 * "listallobj/b/media" gives "media", while "listallobj/b/media/x" or an empty remainder
	 * throws JsonException.
	 */
	private static String dbfsListBucket(String resourcePath) {
		final String prefix = "listallobj/b/";
		if (resourcePath == null || !resourcePath.startsWith(prefix)) {
			throw new JsonException("Invalid DBFS list bucket");
		}
		final String bucket = resourcePath.substring(prefix.length());
		if (!bucket.isBlank() && !bucket.contains("/")) {
			return bucket;
		}
		throw new JsonException("Invalid DBFS list bucket");
	}

	/**
	 * A string "path" wins over "prefix"; with neither it throws JsonException.
	 */
	private static String dbfsListPath(JsonObject options) {
		if (options.containsKey("path") && ValueType.STRING.equals(options.get("path").getValueType())) {
			return options.getString("path");
		}
		if (options.containsKey("prefix") && ValueType.STRING.equals(options.get("prefix").getValueType())) {
			return options.getString("prefix");
		}
		throw new JsonException("DBFS list options must contain string path");
	}

	/**
	 * A missing maxResults defaults to 1000; a given value must lie within 1..1000 or
	 * JsonException is thrown.
	 */
	private static int dbfsListMaxResults(JsonObject options) {
		int maxResults = options.containsKey("maxResults") ? options.getInt("maxResults") : MAX_STORAGE_LIST_RESULTS;
		if (maxResults <= 0 || maxResults > MAX_STORAGE_LIST_RESULTS) {
			throw new JsonException("DBFS list maxResults must be between 1 and " + MAX_STORAGE_LIST_RESULTS);
		}
		return maxResults;
	}

	/**
	 * Synthetic request body for list rules: null data and the effective limit.
	 */
	private static JsonObject listRequestBody(int limit) {
		return Json.createObjectBuilder().add("data", JsonValue.NULL).add("limit", limit).build();
	}

	/**
	 * An update request is always "update" and a delete always "delete"; setDocument is "update"
	 * only when an existing document was found at a document path.
	 */
	private static String normalizedCelMethod(boolean updateDocumentRequest, boolean deleteDocumentRequest,
			boolean setDocumentUpdateRule) {
		if (updateDocumentRequest) {
			return "update";
		}
		if (deleteDocumentRequest) {
			return "delete";
		}
		if (setDocumentUpdateRule) {
			return "update";
		}
		return "create";
	}

	/**
	 * Odd-length paths name a collection, so writes to them are creations; a null path counts as
	 * not a creation.
	 */
	private static boolean isCreatePath(JsonArray actualPath) {
		return actualPath != null && (actualPath.size() % 2) != 0;
	}

	/**
	 * True only when "data" is present and not JSON null.
	 */
	private static boolean hasPersistedResource(JsonObject resourceBody) {
		return resourceBody != null && resourceBody.containsKey("data")
				&& !JsonValue.NULL.equals(resourceBody.get("data"));
	}

	private static boolean isSetDocumentMergeRequest(JsonObject requestBody) {
		if (requestBody.containsKey("options")
				&& ValueType.OBJECT.equals(requestBody.get("options").getValueType())) {
			return requestBody.getJsonObject("options").getBoolean("merge", false);
		}
		return false;
	}

	/**
	 * One persisted rule row: payload is bound into the rule context and passed with the
	 * serialized AST to build the CEL program.
	 */
	private record PersistedCelRule(String path, String payload, String ruleExpr, byte[] serializedAst) {
	}

	/**
	 * Status from the listing procedure and the listing JSON, which is empty when the status is
	 * not 200.
	 */
	private record DbfsListResult(int status, JsonObject response) {
	}

}
