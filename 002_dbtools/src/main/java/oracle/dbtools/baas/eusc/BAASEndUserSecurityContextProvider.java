package oracle.dbtools.baas.eusc;

import jakarta.inject.Inject;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.jdbc.EndUserSecurityContext;
import oracle.jdbc.OracleConnection;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;

/**
 * Provider of End-User Security Context (EUSC) session attributes for BaaS.
 * See {@code prepareAttributes} methods for how context attributes are
 * computed.
 * @see #getSecurityContext()
 */
@Provides
public final class BAASEndUserSecurityContextProvider {

	/**
	 * Role suffix for unauthenticated end-users; the data role used is
	 * {@code <project_owner>$noauth_role}.
	 */
	public static final String XS_NOAUTH_ROLE = "noauth_role";

	/**
	 * Role suffix for authenticated end-users; the data role used is
	 * {@code <project_owner>$authenticated_role}.
	 */
	public static final String XS_AUTH_ROLE = "authenticated_role";

	/** The end-user. */
	static final String END_USER_NAME = "BAAS$EUSER";

	/** The namespace for user attributes. */
	private static final String END_USER_CONTEXT = "BAASSYS.EU_CONTEXT";

	/**
	 * One shared factory builds every attribute object for all instances.
	 */
	private static final OracleJsonFactory JSON_FACTORY = new OracleJsonFactory();

	/** The Security Context ({@code null} if none was created). */
	private EndUserSecurityContext securityContext;

	// OAuth secret store aliases.

	static final String OAUTH_CLIENT_ID_ALIAS = "oauth:client_id:baas-eusc";

	static final String OAUTH_CLIENT_SECRET_ALIAS = "oauth:client_secret:baas-eusc";

	static final String OAUTH_SCOPE_ALIAS = "oauth:scope:baas-eusc";

	static final String OAUTH_TOKEN_ENDPOINT_ALIAS = "oauth:token_endpoint:baas-eusc";

	/**
	 * Constructs the provider, creating the Security Context for the end user
	 * {@code BAAS$EUSER} through the token cache.
	 *
	 * @param tokenCache
	 * @param configuration
	 * @throws BAASEndUserSecurityContextInitializationException
	 * @see #getSecurityContext()
	 */
	@Inject
	public BAASEndUserSecurityContextProvider (BAASEndUserSecurityContextTokenCache tokenCache, SecureConfiguration configuration) throws BAASEndUserSecurityContextInitializationException {
		// The token cache may leave this null. Every public method then returns null, and setFor
		// sets no context.
		securityContext = tokenCache.createSecurityContext(configuration, END_USER_NAME);
	}

	/**
	 * Returns the current {@code EndUserSecurityContext}.
	 *
	 * @return the Security Context, or {@code null} if none was created.
	 */
	public EndUserSecurityContext getSecurityContext () {
		return securityContext;
	}

	/**
	 * Same as
	 * {@link #prepareAttributes(BAAS.Project, JsonObject, JsonObject)}
	 * but choosing the data role by the presence of {@code endUserToken}
	 * and setting that token on the context.
	 *
	 * @param project
	 * @param endUserToken
	 * @param authObject
	 * @param opObject
	 * @return
	 */
	public EndUserSecurityContext prepareAttributes (BAAS.Project project, CharSequence endUserToken, JsonObject authObject, JsonObject opObject) {
		// Guard: context not initialized
		if (securityContext == null) {
			return null;
		}

		JsonObject projectInfo = project.getProjectInfo();
		// jakarta.json getString without a default throws when "project_owner" is absent or not a
		// string.
		String ownerSchema = projectInfo.getString("project_owner");

		OracleJsonObject attributes = JSON_FACTORY.createObject();
		attributes.put("project", projectAttributes(project));
		// opObject must be non-null, since requestAttributes reads from it directly.
		attributes.put("request", requestAttributes(opObject));

		if (authObject != null) {
			attributes.put("auth", authAttributes(authObject));
		}

		// -----------------------------------------
		// Data Roles ...
		// -----------------------------------------

		ArrayList<String> rolesList = new ArrayList<>();

		// The role depends only on whether the token is present, not on authObject. Group names
		// are not added in this variant.
		if (endUserToken != null) {
			rolesList.add(ownerSchema + "$" + XS_AUTH_ROLE);
		} else {
			rolesList.add(ownerSchema + "$" + XS_NOAUTH_ROLE);
		}
		// Uppercase roles
		rolesList.replaceAll(role -> role.toUpperCase(Locale.ROOT));

		// Re-create securityContext with the attributes
		securityContext = securityContext.withAttributes(END_USER_CONTEXT, attributes);

		// Set rolesList to EndUserSecurityContext by
		// withDataRoles(rolesList)
		securityContext = securityContext.withDataRoles(rolesList);

		// Each with* result is stored back in this provider, so later getSecurityContext and
		// setFor calls see the last prepared context.
		if (endUserToken != null) {
			securityContext = securityContext.withEndUserToken(endUserToken);
		}

		return securityContext;
	}

	/**
	 * Creates a copy of the {@code EndUserSecurityContext} with the
	 * {@code project}, {@code request} and (if present) {@code auth} attributes
	 * set. If {@code authObject} is present, the data roles are
	 * {@code <project_owner>$authenticated_role} plus the names in its
	 * {@code group} array; otherwise {@code <project_owner>$noauth_role}.
	 * Role names are uppercased.
	 *
	 * @param project the project.
	 * @param authObject the authorization from the request or {@code null} if
	 * request was unauthorized.
	 * @param opObject the operation descriptor to pass as request attribute.
	 * @return this provider's {@code EndUserSecurityContext} with the specific
	 * values or {@code null} if this provider has no context.
	 * @throws NullPointerException if {@code project} is {@code null}.
	 */
	public EndUserSecurityContext prepareAttributes (BAAS.Project project, JsonObject authObject, JsonObject opObject) {
		// Guard: provider not initialized
		if (securityContext == null) {
			return null;
		}
		JsonObject projectInfo = project.getProjectInfo();
		// This flag does not take part in building the attributes or roles below.
		boolean accessNameSpace = "idcs".equals(project.getAuthType());
		String ownerSchema = projectInfo.getString("project_owner");
		OracleJsonObject attributes = JSON_FACTORY.createObject();
		attributes.put("project", projectAttributes(project));
		attributes.put("request", requestAttributes(opObject));
		// -----------------------------------------
		// Data Roles ...
		// -----------------------------------------
		ArrayList<String> rolesList = new ArrayList<>();
		if (authObject != null) {
			attributes.put("auth", authAttributes(authObject));
			// Each group element is cast to JsonString, so a non-string element throws
			// ClassCastException.
			JsonArray groups = authObject.getJsonArray("group");
			rolesList.add(ownerSchema + "$" + XS_AUTH_ROLE);
			if (groups != null) {
				ArrayList<String> _groups = new ArrayList<>(
						groups.stream().map(value -> ((JsonString) value).getString()).toList());
				// Groups are added as given and uppercased with the base role. For example, group
				// ["editors"] gives ["OWNER$AUTHENTICATED_ROLE", "EDITORS"]. Locale.ROOT keeps the
				// casing independent of the default locale.
				rolesList.addAll(_groups);
			}
		} else {
			rolesList.add(ownerSchema + "$" + XS_NOAUTH_ROLE);
		}
		// Uppercase roles
		rolesList.replaceAll(role -> role.toUpperCase(Locale.ROOT));
		// Re-create securityContext with the attributes
		securityContext = securityContext.withAttributes(END_USER_CONTEXT, attributes);

		// Set rolesList to EndUserSecurityContext by
		// withDataRoles(rolesList)
		securityContext = securityContext.withDataRoles(rolesList);
		return securityContext;
	}

	/**
	 * Replaces the data roles of the {@code EndUserSecurityContext} with the
	 * specified {@code dataRoles}.
	 *
	 * @param dataRoles the data roles to set.
	 * @return this provider's {@code EndUserSecurityContext} with the specified
	 * dataRoles or {@code null} if this provider has no context.
	 */
	public EndUserSecurityContext setDataRoles (String... dataRoles) {
		// Guard: provider not initialized
		if (securityContext == null) {
			return null;
		}
		securityContext = securityContext.withDataRoles(dataRoles);
		return securityContext;
	}

	/**
	 * Removes the specified dataRoles from the data roles of the
	 * {@code EndUserSecurityContext}.
	 *
	 * @param dataRoles the data roles to remove.
	 * @return this provider's {@code EndUserSecurityContext} without the specified
	 * dataRoles or {@code null} if this provider has no context.
	 */
	public EndUserSecurityContext removeDataRoles (String... dataRoles) {
		// Guard: provider not initialized
		if (securityContext == null) {
			return null;
		}
		// A LinkedHashSet keeps the current role order and drops duplicates.
		Set<String> remainingDataRoles = new LinkedHashSet<>(securityContext.dataRoles());
		// Names are compared exactly and case-sensitively. Roles set by prepareAttributes are
		// uppercase, so pass uppercase names to remove them.
		remainingDataRoles.removeAll(Arrays.asList(dataRoles));
		securityContext = securityContext.withDataRoles(remainingDataRoles);
		return securityContext;
	}

	/**
	 * Builds the {@code auth} attribute object from the specified
	 * {@code authObject}.
	 *
	 * @param authObject the {@code auth} object.
	 * @return the {@code auth} attribute object.
	 */
	private static OracleJsonObject authAttributes (JsonObject authObject) {
		OracleJsonObject authAttributes = JSON_FACTORY.createObject();
		// is_authenticated is stored as the string "true", not as a boolean.
		authAttributes.put("is_authenticated", "true");
		// Missing keys fall back to the given default. A present value that is not a string
		// throws.
		authAttributes.put("sub", authObject.getString("sub", ""));
		authAttributes.put("user_id", authObject.getString("user_id", ""));
		authAttributes.put("user_displayname", authObject.getString("user_displayname", ""));
		authAttributes.put("idp_name", authObject.getString("idp_name", ""));
		authAttributes.put("email_verified", authObject.getString("email_verified", "false"));
		authAttributes.put("scope", authObject.getString("scope", ""));
		// A missing iat or exp becomes 0. Fractional parts are dropped by longValue, and a
		// non-number value throws ClassCastException.
		authAttributes.put("iat", authObject.containsKey("iat") ? authObject.getJsonNumber("iat").longValue() : 0);
		authAttributes.put("exp", authObject.containsKey("exp") ? authObject.getJsonNumber("exp").longValue() : 0);
		return authAttributes;
	}

	/**
	 * Builds the {@code project} attribute object from the specified project.
	 *
	 * @param project the project to compute the attributes from.
	 * @return the {@code project} attribute object.
	 */
	private static OracleJsonObject projectAttributes (BAAS.Project project) {
		JsonObject projectInfo = project.getProjectInfo();
		OracleJsonObject projectAttributes = JSON_FACTORY.createObject();
		projectAttributes.put("id", project.getProjectId());
		projectAttributes.put("auth_type", project.getAuthType());
		projectAttributes.put("auth_id", project.getAuthId());
		projectAttributes.put("objs_type", project.getObjsType());
		projectAttributes.put("objs_id", project.getObjsId());
		projectAttributes.put("project_owner", projectInfo.getString("project_owner", ""));
		// Missing tags default to "RELATIONAL".
		projectAttributes.put("project_tag", projectInfo.getString("project_tag", "RELATIONAL"));
		return projectAttributes;
	}

	/**
	 * Builds the {@code request} attribute object from the specified
	 * operation descriptor.
	 *
	 * @param operation the operation to compute the attributes from.
	 * @return the {@code request} attribute object.
	 */
	private static OracleJsonObject requestAttributes (JsonObject operation) {
		OracleJsonObject reqAttributes = JSON_FACTORY.createObject();
		reqAttributes.put("service", operation.getString("service", ""));
		reqAttributes.put("operation", operation.getString("operation", ""));
		return reqAttributes;
	}

	/**
	 * Use the returned scope in try-with-resources so the context is cleared on close. The scope
	 * clears the connection even when no context was set.
	 */
	public EndUserScope setFor (Connection connection) throws SQLException {
		OracleConnection oracleConnection = oracleConnection(connection);
		if (securityContext != null)
			set(oracleConnection, getSecurityContext());
		return new EndUserScope(oracleConnection);
	}

	private static void set (OracleConnection connection, EndUserSecurityContext securityContext) throws SQLException {
		connection.setEndUserSecurityContext(securityContext);
	}

	private static void clear (OracleConnection connection) throws SQLException {
		connection.clearEndUserSecurityContext();
	}

	public static final class EndUserScope implements AutoCloseable {
		private final OracleConnection connection;
		private boolean closed;

		private EndUserScope (OracleConnection connection) {
			this.connection = connection;
		}

		@Override
		public void close () throws SQLException {
			if (!closed) {
				// The flag is set before clearing, so a second close does nothing, even if the
				// first clear threw.
				closed = true;
				clear(connection);
			}
		}
	}

	private static OracleConnection oracleConnection (Connection connection) throws SQLException {
		// A null connection is reported as a SQLException rather than a NullPointerException.
		// unwrap also throws SQLException when the connection does not wrap an OracleConnection.
		if (connection == null) throw new SQLException("Connection is required");
		return connection.unwrap(OracleConnection.class);
	}
}
