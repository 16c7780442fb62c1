/*
 * Provisions an identity domain for one project through its SCIM admin REST endpoints, using the
 * request helpers inherited from IDCSClient. The public setupIDCSApps drives the flow. It first
 * deletes the project's earlier apps and self-registration profiles where it can, then creates an
 * admin app, the project's identity-provider and sign-on policies, a client app bound to those
 * policies, an enterprise user group when enabled, a GitHub social provider and a
 * self-registration profile. It returns the resulting credentials and IDs as JSON. Resources are
 * named and tagged per project, and the ensure helpers look a name up before creating it, so a
 * repeated run reuses policies, rules, conditions and groups that already exist.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

public class IDCSSetup extends IDCSClient {
	/**
	 * Set once in the constructor; when true, setup adds allowAccessControl to the client app,
	 * creates and grants a requestable user group, attaches that group to the self-registration
	 * profile, and reports auth_type "e-idcs" instead of "idcs".
	 */
	private final boolean enterpriseMode;
	/**
	 * Not project-scoped, so every project in a domain shares one login condition; whichever
	 * project creates it first supplies its tags.
	 */
	private static final String LOGIN_CONDITION_NAME = "loginAction";
	
	public IDCSSetup(String domainURL, String accessToken, Log log, BAASHttpClients httpClients) throws Exception {
		// Delegates with enterprise mode off.
		this(domainURL, accessToken, false, log, httpClients);
	}
	
	public IDCSSetup(String domainURL, String accessToken, boolean enterprise, Log log, BAASHttpClients httpClients) throws Exception {
		super(domainURL, accessToken, log, httpClients);
		enterpriseMode = enterprise;
	}
	/**
	 * Exposes the inherited static check at package level under this class's name.
	 */
	static String validateAndNormalizeDomainURL(String url) throws Exception {
		return IDCSClient.validateAndNormalizeDomainURL(url);
	}
	/**
	 * Resolves a role's id by exact displayName within the already fetched role list, then posts
	 * an administrator-to-app grant of that role to the given app. The list is passed in so that
	 * granting several roles needs one listing. If no role matches, roleID stays null, and the
	 * jakarta.json builder throws NullPointerException when entitlement is built, before any
	 * request is sent.
	 */
	private void addAppRole(String projectId, String appID, String roleName, JsonObject listAppRolesResponse) throws Exception {
		JsonArray rolesList = listAppRolesResponse.getJsonArray("Resources");
		String roleID = null;
		// Linear scan that stops at the first match, so with duplicate display names the earliest
		// one in the response wins.
		for(int i = 0; i < rolesList.size(); i++) {
			JsonValue role = rolesList.get(i);
			String name = role.asJsonObject().getString("displayName");
			if (name.equals(roleName)) {
				roleID = role.asJsonObject().getString("id");
				break;
			}
		}
		String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:Grant"};
		JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
		JsonObject app = Json.createObjectBuilder()
				.add("value", "IDCSAppId")
				.build();
		JsonObject grantee = Json.createObjectBuilder()
				.add("type","App")
				.add("value", appID)
				.build();
		JsonObject entitlement = Json.createObjectBuilder()
				.add("attributeName","appRoles")
				.add("attributeValue", roleID)
				.build();

		JsonObject jsonBody = Json.createObjectBuilder()
				.add("schemas", jsonSchemas)
				.add("grantMechanism", "ADMINISTRATOR_TO_APP")
				.add("tags", projectTags(projectId))
				.add("app", app)
				.add("grantee", grantee)
				.add("entitlement", entitlement)
				.build();
		// 201 is the only status passed as expected for this grant.
		sendRequest("POST", "/admin/v1/Grants", jsonBody, "application/scim+json", IDCSClient.ResponseMode.JSON, "addAppRole", 201);
	}
	private JsonObject listAppRoles() throws Exception {
		return sendRequest("GET", "/admin/v1/AppRoles", null, null, IDCSClient.ResponseMode.JSON, "listAppRoles", 200).body();
	}
	/**
	 * Builds a confidential OAuth client for domain administration (jwt-bearer and
	 * client_credentials grants, not a login target, account trust scope), creates it, then grants
	 * it the Identity Domain Administrator role. The returned object is the creation response,
	 * whose name and clientSecret setupIDCSApps reports as the admin credentials.
	 */
	private JsonObject createAdminApp(String projectId, String projectName) throws Exception {
		// app schema, grant, template ID
		String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:App"};
		String[] grants = {"urn:ietf:params:oauth:grant-type:jwt-bearer", "client_credentials"};
		JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
		JsonArray jsonGrants = Json.createArrayBuilder(Arrays.asList(grants)).build();
		JsonObject template = Json.createObjectBuilder().add("value", "CustomWebAppTemplateId").build();
		JsonObject jsonBody = Json.createObjectBuilder().add("name", projectResourceName(projectId, "admin"))
				.add("displayName", projectDisplayName(projectId, projectName, "admin")).add("tags", projectTags(projectId)).add("description", projectName+" domain administrator app")
				.add("schemas", jsonSchemas).add("isOAuthClient", true).add("clientType","confidential").add("allowedGrants", jsonGrants)
				.add("isOAuthResource", false).add("isLoginTarget",false).add("loginMechanism", "OIDC").add("trustScope", "Account")
				.add("basedOnTemplate", template).add("active", true).add("BypassConsent", false).add("isWebTierPolicy", false)
				.add("allowOffline", true).add("isMobileTarget", false).add("showInMyApps", false).add("clientIPChecking", "anywhere").build();
		// The role grant needs the id that the create response assigns, so the app must exist
		// before addAppRole runs.
		JsonObject adminApp = createApp(jsonBody);
		// add app role
		String adminAppID = adminApp.getString("id");
		JsonObject listAppRolesResponse = listAppRoles();
		addAppRole(projectId, adminAppID, "Identity Domain Administrator", listAppRolesResponse);
		return adminApp;
	}
	/**
	 * Builds the project's login client: a confidential OAuth client and resource with four grant
	 * types, the three baas scopes, audience set to the project id, and the policy ids produced by
	 * ensureProjectPolicies. It creates the app and then grants it seven end-user roles.
	 * projectPolicies must carry both signOnPolicyId and identityProviderPolicyId; getString
	 * throws if either is absent.
	 */
	private JsonObject createClientApp(String projectId, String projectName, String redirectURI, String errorURI, JsonObject projectPolicies) throws Exception {
		// app schema, grant, url schemes, redirect uri, scopes, appRoles, template ID, policy IDs
		String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:App"};
		String[] grants = {"urn:ietf:params:oauth:grant-type:jwt-bearer", "client_credentials", "refresh_token", "authorization_code"};
		String[] redirectUri = {redirectURI};
		String[] postLogoutRedirectUris = {redirectURI.replace("/callback", "/logoutCallback")};
		JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
		JsonArray jsonGrants = Json.createArrayBuilder(Arrays.asList(grants)).build();
		JsonArray jsonRedirectUri = Json.createArrayBuilder(Arrays.asList(redirectUri)).build();
		JsonArray jsonPostLogoutRedirectUris = Json.createArrayBuilder(Arrays.asList(postLogoutRedirectUris)).build();
		JsonArray jsonBaasScope = Json.createArrayBuilder()
				   .add(Json.createObjectBuilder().add("value","baas-database").add("description", "BAAS Database token"))
				   .add(Json.createObjectBuilder().add("value","baas-auth").add("description", "BAAS Authentication token"))
				   .add(Json.createObjectBuilder().add("value","baas-storage").add("description","BAAS Storage token"))
				   .build();
		JsonObject template = Json.createObjectBuilder().add("value","CustomWebAppTemplateId").build();
		JsonObjectBuilder jsonBodyBuilder = Json.createObjectBuilder().add("name", projectResourceName(projectId, "client"))
				.add("displayName", projectDisplayName(projectId, projectName, "client")).add("tags", projectTags(projectId)).add("description", projectName+" client app")
				.add("schemas", jsonSchemas).add("isOAuthClient", true).add("clientType","confidential").add("allowedGrants", jsonGrants)
				.add("isOAuthResource", true).add("isLoginTarget",true).add("loginMechanism", "OIDC").add("trustScope", "Explicit")
				.add("basedOnTemplate", template).add("active", true).add("bypassConsent", false).add("isWebTierPolicy", false)
				.add("isMobileTarget", false).add("showInMyApps", false).add("clientIPChecking", "anywhere").add("allowOffline", true)
				.add("accessTokenExpiry", 3600).add("refreshTokenExpiry", 604800).add("redirectUris", jsonRedirectUri)
				.add("postLogoutRedirectUris",jsonPostLogoutRedirectUris).add("audience", projectId).add("scopes",jsonBaasScope)
				.add("signonPolicy", Json.createObjectBuilder()
						.add("value", projectPolicies.getString("signOnPolicyId")))
				.add("idpPolicy", Json.createObjectBuilder()
						.add("value", projectPolicies.getString("identityProviderPolicyId")))
				.add("allUrlSchemesAllowed", true);
		if(enterpriseMode) {
			jsonBodyBuilder.add("allowAccessControl", true);
		}
		
		JsonObject jsonBody = enterpriseMode ? jsonBodyBuilder.add("allowAccessControl", true).build() : jsonBodyBuilder.build();
		JsonObject clientApp = createApp(jsonBody);
		// add app roles
		String clientAppID = clientApp.getString("id");
		JsonObject listAppRolesResponse = listAppRoles();
		// One role listing serves all seven grants, and each name must match a displayName exactly
		// in that listing.
		String[] rolesToAdd = {"Signin", "Reset Password", "Self Registration", 
				"Forgot Password", "Me", "Verify Email", "MFA Client"};
		for(int i = 0; i < rolesToAdd.length; i++) {
			addAppRole(projectId, clientAppID, rolesToAdd[i], listAppRolesResponse);
		}
		return clientApp;
	}

	/**
	 * Returns the ids of the project's identity-provider and sign-on policies, creating whichever
	 * is missing. A rule is built only for a policy that does not exist yet, and it is built
	 * before that policy because the policy body references the rule id. For an existing policy
	 * the rule id is left as "" and never used.
	 */
	private JsonObject ensureProjectPolicies(String projectId) throws Exception {
		String identityProviderPolicyName = projectResourceName(projectId, "IDPolicy");
		String signOnPolicyName = projectResourceName(projectId, "SignOnPolicy");
		String identityProviderPolicyId = resourceIdByName("Policies", "name", identityProviderPolicyName);
		String signOnPolicyId = resourceIdByName("Policies", "name", signOnPolicyName);

		String identityProviderRuleId = identityProviderPolicyId.isBlank()
				? ensurePolicyRule(projectResourceName(projectId, "idpRule"),
						identityProviderRuleData(projectId, projectResourceName(projectId, "idpRule")))
				: "";
		String signOnRuleId;
		if (signOnPolicyId.isBlank()) {
			// The sign-on rule's conditionGroup points at this condition, so the condition must be
			// resolved before the rule data is built.
			String loginConditionId = ensureLoginCondition(projectId);
			signOnRuleId = ensurePolicyRule(projectResourceName(projectId, "defaultRule"),
					defaultSignOnRuleData(projectId, projectResourceName(projectId, "defaultRule"), loginConditionId));
		} else {
			signOnRuleId = "";
		}
		if (identityProviderPolicyId.isBlank()) {
			identityProviderPolicyId = ensurePolicy(projectId, identityProviderPolicyName, "IdentityProvider",
					identityProviderRuleId, "Project identity provider policy");
		}
		if (signOnPolicyId.isBlank()) {
			signOnPolicyId = ensurePolicy(projectId, signOnPolicyName, "SignOn", signOnRuleId, "Project sign-on policy");
		}
		// Keys read back by createClientApp when it sets signonPolicy and idpPolicy.
		return Json.createObjectBuilder()
				.add("identityProviderPolicyId", identityProviderPolicyId)
				.add("signOnPolicyId", signOnPolicyId)
				.build();
	}

	/**
	 * Look-up, create, look-up-again pattern shared with ensurePolicyRule and ensurePolicy. A 409
	 * from the POST is accepted as well as 201; in that case the name is looked up again, and if
	 * it is still not found the call fails with a setup exception carrying 409.
	 */
	private String ensureLoginCondition(String projectId) throws Exception {
		String existingId = resourceIdByName("Conditions", "name", LOGIN_CONDITION_NAME);
		if (!existingId.isBlank()) {
			return existingId;
		}
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:Condition"))
				.add("name", LOGIN_CONDITION_NAME)
				.add("attributeName", "target.action")
				.add("operator", "eq")
				.add("attributeValue", "\"Login\"")
				.add("tags", projectTags(projectId))
				.build();
		IDCSClient.IDCSResponse response = sendRequest("POST", "/admin/v1/Conditions", body, "application/scim+json",
				IDCSClient.ResponseMode.JSON, "ensureLoginCondition", 201, 409);
		if (response.statusCode() == 201) {
			// Falls back to "" if the create response has no id.
			return response.body().getString("id", "");
		}
		return requireExistingResource("Conditions", LOGIN_CONDITION_NAME, "ensureLoginCondition");
	}

	/**
	 * Name lookup happens before the POST, so a rerun with the same project id returns the
	 * existing rule and ignores the new body.
	 */
	private String ensurePolicyRule(String ruleName, JsonObject body) throws Exception {
		String existingId = resourceIdByName("Rules", "name", ruleName);
		if (!existingId.isBlank()) {
			return existingId;
		}
		IDCSClient.IDCSResponse response = sendRequest("POST", "/admin/v1/Rules", body, "application/scim+json",
				IDCSClient.ResponseMode.JSON, "createProjectPolicyRule", 201, 409);
		if (response.statusCode() == 201) {
			return response.body().getString("id", "");
		}
		return requireExistingResource("Rules", ruleName, "createProjectPolicyRule");
	}

	/**
	 * Creates a policy holding exactly one rule at sequence 1. Only the name is checked for an
	 * existing policy, so a found policy keeps whatever type and rules it already has.
	 */
	private String ensurePolicy(String projectId, String policyName, String policyType, String ruleId,
			String description) throws Exception {
		String existingId = resourceIdByName("Policies", "name", policyName);
		if (!existingId.isBlank()) {
			return existingId;
		}
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:Policy"))
				.add("name", policyName)
				.add("description", description)
				.add("active", true)
				.add("tags", projectTags(projectId))
				.add("policyType", Json.createObjectBuilder().add("value", policyType))
				.add("rules", Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", ruleId).add("sequence", 1)))
				.build();
		IDCSClient.IDCSResponse response = sendRequest("POST", "/admin/v1/Policies", body, "application/scim+json",
				IDCSClient.ResponseMode.JSON, "createProjectPolicy", 201, 409);
		if (response.statusCode() == 201) {
			return response.body().getString("id", "");
		}
		return requireExistingResource("Policies", policyName, "createProjectPolicy");
	}

	/**
	 * Called after a 409, when the server reports a conflict. It succeeds only if the resource can
	 * now be found by name; otherwise the operation name is used in the thrown setup exception.
	 */
	private String requireExistingResource(String resource, String name, String operation) throws Exception {
		String resourceId = resourceIdByName(resource, "name", name);
		if (!resourceId.isBlank()) {
			return resourceId;
		}
		throw idcsSetupException(operation, 409, "Unable to setup IDCS");
	}

	/**
	 * Rule that restricts login to the local username-and-password provider with no user choice.
	 * Each return value is sent as a string that contains JSON text, for example the literal []
	 * for the empty provider lists.
	 */
	private static JsonObject identityProviderRuleData(String projectId, String ruleName) {
		return Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:Rule"))
				.add("name", ruleName)
				.add("tags", projectTags(projectId))
				.add("policyType", Json.createObjectBuilder().add("value", "IdentityProvider"))
				.add("return", Json.createArrayBuilder()
						.add(ruleReturn("userChoice", "false"))
						.add(ruleReturn("LocalIDPs", "[\"UserNamePassword\"]"))
						.add(ruleReturn("SocialIDPs", "[]"))
						.add(ruleReturn("SamlIDPs", "[]"))
						.add(ruleReturn("X509IDPs", "[]")))
				.build();
	}

	/**
	 * Sign-on rule that allows access with IDP as the factor whenever the referenced login
	 * condition holds.
	 */
	private static JsonObject defaultSignOnRuleData(String projectId, String ruleName, String loginConditionId) {
		return Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:Rule"))
				.add("name", ruleName)
				.add("policyType", Json.createObjectBuilder().add("value", "SignOn"))
				.add("conditionGroup", Json.createObjectBuilder().add("value", loginConditionId).add("type", "Condition"))
				.add("return", Json.createArrayBuilder()
						.add(ruleReturn("effect", "ALLOW"))
						.add(ruleReturn("authenticationFactor", "IDP")))
				.add("tags", projectTags(projectId))
				.build();
	}

	private static JsonObject ruleReturn(String name, String value) {
		return Json.createObjectBuilder().add("name", name).add("value", value).build();
	}
	private JsonObject createApp(JsonObject jsonBody) throws Exception {
		return sendRequest("POST", "/admin/v1/Apps", jsonBody, "application/scim+json", IDCSClient.ResponseMode.JSON, "createApp", 201).body();
	}

	/**
	 * Finds the project's user group by displayName or creates it, then always PATCHes it to
	 * requestable. The replace operation is repeated even for an existing group, so a group left
	 * non-requestable by an earlier run is corrected. A create response with no id fails with that
	 * response's status code.
	 */
	private String ensureEnterpriseUserGroup(String projectId) throws Exception {
		String groupName = projectResourceName(projectId, "usergroup");
		String existingId = resourceIdByName("Groups", "displayName", groupName);
		String groupId;
		if (!existingId.isBlank()) {
			groupId = existingId;
		} else {
			JsonObject body = Json.createObjectBuilder()
					.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:core:2.0:Group"))
					.add("displayName", groupName)
					.add("tags", projectTags(projectId))
					.build();
			IDCSClient.IDCSResponse response = sendRequest("POST", "/admin/v1/Groups", body, "application/scim+json",
					IDCSClient.ResponseMode.JSON, "createEnterpriseUserGroup", 201);
			groupId = response.body().getString("id", "");
			if (groupId.isBlank()) {
				throw idcsSetupException("createEnterpriseUserGroup", response.statusCode(), "Unable to setup IDCS");
			}
		}
		JsonObject requestableBody = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
				.add("Operations", Json.createArrayBuilder().add(Json.createObjectBuilder()
						.add("op", "replace")
						.add("path", "urn:ietf:params:scim:schemas:oracle:idcs:extension:requestable:Group:requestable")
						.add("value", true)))
				.build();
		sendScimJson("PATCH", "/admin/v1/Groups/" + pathEncode(groupId), requestableBody, "makeGroupRequestable", 200);
		return groupId;
	}

	/**
	 * Grants the client app to the whole group, so the group's members receive access to it.
	 */
	private void grantClientAppToGroup(String projectId, String appId, String groupId) throws Exception {
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:Grant"))
				.add("app", Json.createObjectBuilder().add("value", appId))
				.add("grantMechanism", "ADMINISTRATOR_TO_GROUP")
				.add("grantee", Json.createObjectBuilder().add("value", groupId).add("type", "Group"))
				.add("tags", projectTags(projectId))
				.build();
		sendScimJson("POST", "/admin/v1/Grants", body, "grantClientAppToGroup", 201);
	}

	/**
	 * Creates the project's self-registration profile inactive, with all email domains allowed, a
	 * consent text and the verify-email template, then activates it in a second call. The profile
	 * id from the create response is what gets activated. When groupId is non-null, which happens
	 * only in enterprise mode, new registrants are placed in that group by default.
	 */
	private JsonObject createSelfRegistrationProfile(String projectId, String projectName, String groupId) throws Exception {
		// name, schemas,  allowedEmailDomains
		String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:SelfRegistrationProfile"};
		String[] allowedDomains = {"all"};
		JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
		JsonArray jsonAllowedDomains = Json.createArrayBuilder(Arrays.asList(allowedDomains)).build();
		JsonObject displayNameJson = Json.createObjectBuilder().add("default", true).add("locale", "en-US")
				.add("value", projectDisplayName(projectId, projectName, "profile")).build();
		JsonObject consentTextJson = Json.createObjectBuilder().add("default", true).add("locale", "en-US").add("value", "<p>Oracle Corporation</p>").build();
		JsonArray displayName = Json.createArrayBuilder().add(displayNameJson).build();
		JsonArray consentText = Json.createArrayBuilder().add(consentTextJson).build();
		JsonObject emailTemplate = Json.createObjectBuilder().add("value", "MeRegisterVerifyEmail").build();
		JsonObjectBuilder builder = Json.createObjectBuilder()
				.add("active", false).add("activationEmailRequired", false).add("allowedEmailDomains", jsonAllowedDomains)
				.add("consentTextPresent", true).add("displayName", displayName).add("name", projectResourceName(projectId, "profile"))
				.add("tags", projectTags(projectId)).add("numberOfDaysRedirectUrlIsValid", 7).add("redirectUrl", domainURL + "/ui/v1/verify")
				.add("schemas", jsonSchemas).add("consentText", consentText).add("emailTemplate", emailTemplate)
				.add("showOnLoginPage", true);
		if (groupId != null) {
			builder.add("defaultGroups", Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", groupId)));
		}
		JsonObject jsonBody = builder.build();
		JsonObject profile = sendRequest("POST", "/admin/v1/SelfRegistrationProfiles", jsonBody, "application/scim+json", IDCSClient.ResponseMode.JSON, "createSelfRegistrationProfile", 201).body();
		// activate the profile
		changeRegistrationProfileStatus(profile.getString("id"), true);
		return profile;
	}
	/**
	 * SCIM filter matching either of the project's two app names; for app names A and B it sends
	 * the URL-encoded form of: name eq <literal A> or name eq <literal B>. Any failure is reduced
	 * to null, which getProjectApps turns into an exception.
	 */
	private JsonObject getApps(String projectID) {
		String filterValue = "name eq " + scimFilterLiteral(projectResourceName(projectID, "admin"))
				+ " or name eq " + scimFilterLiteral(projectResourceName(projectID, "client"));
		String encodedFilter = URLEncoder.encode(filterValue, StandardCharsets.UTF_8);
		try {
			return sendScimGet("/admin/v1/Apps?filter=" + encodedFilter, "getApps");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same pattern as getApps, for the single profile name.
	 */
	private JsonObject getSelfRegistrationProfiles(String projectID) {
		String filterValue = "name eq " + scimFilterLiteral(projectResourceName(projectID, "profile"));
		String encodedFilter = URLEncoder.encode(filterValue, StandardCharsets.UTF_8);
		try {
			return sendScimGet("/admin/v1/SelfRegistrationProfiles?filter=" + encodedFilter, "getSelfRegistrationProfiles");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keeps only the ids of profiles whose name equals the project's profile name exactly, so
	 * anything the server-side filter lets through is discarded. A result without a Resources
	 * array, or a profile without a name, throws.
	 */
	private ArrayList<String> getProjectSelfRegistrationProfile(String name) throws Exception {
		JsonObject res = getSelfRegistrationProfiles(name);
		if(res == null) {
			throw new Exception("Unable to fetch self registration profiles.");
		}
		JsonArray profiles = res.getJsonArray("Resources");
		String[] nameArray = {projectResourceName(name, "profile")};
		ArrayList<String> iDArray = new ArrayList<String>();
		for(int i = 0; i < profiles.size(); i++) {
			JsonObject profile = profiles.getJsonObject(i);
			for (String str: nameArray) {
				if (profile.getString("name").equals(str)){
					iDArray.add(profile.getString("id"));
				}
			}
		}
		return iDArray;
	}
	/**
	 * Collects ids of apps named exactly as the project's admin or client app. At most one
	 * comparison can match each app, so every id is added once per app.
	 */
	private ArrayList<String> getProjectApps(String name) throws Exception {
		JsonObject res = getApps(name);
		if(res == null) {
			throw new Exception("Unable to fetch apps from the domain.");
		}
		JsonArray appArr = res.getJsonArray("Resources");
		String[] nameArray = {projectResourceName(name, "admin"), projectResourceName(name, "client")};
		ArrayList<String> appIDArray = new ArrayList<String>();
		for(int i = 0; i < appArr.size(); i++) {
			JsonObject app = appArr.getJsonObject(i);
			for (String str: nameArray) {
				if (app.getString("name").equals(str)){
					appIDArray.add(app.getString("id"));
				}
			}
		}
		return appIDArray;
	}
	/**
	 * Switches an app's active flag through the status-changer endpoint. Only the status code is
	 * read from the response.
	 */
	private void changeAppStatus(String id, boolean active) throws Exception {
		String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:AppStatusChanger"};
		JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
		JsonObject jsonBody = Json.createObjectBuilder().add("id", id).add("active", active).add("schemas", jsonSchemas).build();
		sendRequest("PUT", "/admin/v1/AppStatusChanger/" + id, jsonBody, "application/json", IDCSClient.ResponseMode.STATUS_ONLY, "changeAppStatus", 200);
	}
	/**
	 * PATCH that replaces the profile's active flag; used both to activate a new profile and to
	 * deactivate one before deletion.
	 */
	private void changeRegistrationProfileStatus(String id, boolean active) throws Exception {
		String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
		JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
		JsonObject operationJson = Json.createObjectBuilder().add("op","replace").add("path","active").add("value", active).build();
		JsonArray operation = Json.createArrayBuilder().add(operationJson).build();
		JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation).build();
		sendRequest("PATCH", "/admin/v1/SelfRegistrationProfiles/" + id, jsonBody, "application/scim+json", IDCSClient.ResponseMode.JSON, "changeRegistrationProfileStatus", 200);
	}
	private void deleteApp(String id) throws Exception {
		sendRequest("DELETE", "/admin/v1/Apps/" + id, null, null, IDCSClient.ResponseMode.STATUS_ONLY, "deleteApp", 204);
	}
	private void deleteProfile(String id) throws Exception {
		sendRequest("DELETE", "/admin/v1/SelfRegistrationProfiles/" + id, null, "application/scim+json", IDCSClient.ResponseMode.STATUS_ONLY, "deleteProfile", 204);
	}
	/**
	 * Deactivation is attempted first, and the delete still runs if it fails. Neither failure
	 * reaches the caller.
	 */
	private void deactivateAndDeleteApp(String id) {
		try {
			changeAppStatus(id, false);
		} catch (Exception e) {
			// Best effort only; the delete below is attempted regardless.
		}
		try {
			deleteApp(id);
		} catch (Exception e) {
			// Best effort only.
		}
	}
	private void deactivateAndDeleteProfile(String id) {
		try {	
			changeRegistrationProfileStatus(id, false);
		} catch (Exception e) {
			// Best effort only; the delete below is attempted regardless.
		}
		try {
			deleteProfile(id);
		} catch (Exception e) {
			// Best effort only.
		}
	}
	/**
	 * Throws only when the app listing fails; errors on individual apps are swallowed in
	 * deactivateAndDeleteApp, so the remaining ids are still processed.
	 */
	private void deleteProjectApps(String name) throws Exception {
		ArrayList<String> apps = getProjectApps(name);
		for(String id: apps) {
			deactivateAndDeleteApp(id);
		}
	}
	private void deleteProjectProfiles(String name) throws Exception {
		ArrayList<String> profiles = getProjectSelfRegistrationProfile(name);
		for(String id: profiles) {
			deactivateAndDeleteProfile(id);
		}
	}
	/**
	 * Receives the project id from setupIDCSApps, not the display name. Apps are cleared before
	 * profiles, and a failure in one step does not stop the other, so setup always proceeds to
	 * creation.
	 */
	private void cleanDomain(String projectName) {
		try {
			deleteProjectApps(projectName);
		} catch (Exception e) {
			// Best effort only. Setup continues and creates fresh resources.
		}
		try {
			deleteProjectProfiles(projectName);
			} catch (Exception e) {
			// Best effort only. Setup continues and creates fresh resources.
			}
	}
	private void addCustomSocialIDP(JsonObject metadata) throws Exception {
		sendRequest("POST", "/admin/v1/SocialIdentityProviderMetadata", metadata, "application/scim+json", IDCSClient.ResponseMode.STATUS_ONLY, "addCustomSocialIDP", 201);
	}
	/**
	 * Builds social identity provider metadata for an OAuth authorization-code flow with email as
	 * the id attribute. The ${...} values are sent literally as templates and are not substituted
	 * by this code. status and the URLs come from the caller. Creation failures are swallowed
	 * here, so the method does not throw for a failed request.
	 */
	private void addSocialIDP(String status,
			String type, 
			String loginScopes,
			String authorizeURL,
			String tokenURL,
			String userInfoURL,
			String userInfoAuthorization,
			String userInfoAttribute) throws Exception {
		JsonObject jsonObject = Json.createObjectBuilder()
				.add("type", type)
				.add("status", status)
				.add("idAttribute", "email")
				.add("capabilities", Json.createArrayBuilder().add("login"))
				.add("authorizePhase", Json.createObjectBuilder()
						.add("loginScopes", loginScopes)
						.add("url", authorizeURL))
				.add("authorizePhaseParameters", Json.createArrayBuilder()
						.add(Json.createObjectBuilder().add("value","${socialIdentityProvider.consumerKey}").add("name", "client_id"))
						.add(Json.createObjectBuilder().add("value","code").add("name", "response_type"))
						.add(Json.createObjectBuilder().add("value", "${scope}").add("name", "scope"))
						.add(Json.createObjectBuilder().add("value","${state}").add("name", "state"))
						.add(Json.createObjectBuilder().add("value", "${redirectUri}").add("name", "redirect_uri")))
				.add("tokenPhase", Json.createObjectBuilder().add("url", tokenURL).add("method","post"))
				.add("tokenPhaseHeaders", Json.createArrayBuilder()
						.add(Json.createObjectBuilder().add("value", "application/json").add("name","Accept"))
						.add(Json.createObjectBuilder().add("value","Basic ${clientCredentials}").add("name", "Authorization")))
				.add("tokenPhaseParameters", Json.createArrayBuilder()
						.add(Json.createObjectBuilder().add("value", "${socialIdentityProvider.consumerKey}").add("name","client_id"))
						.add(Json.createObjectBuilder().add("value", "${socialIdentityProvider.consumerSecret}").add("name", "client_secret"))
						.add(Json.createObjectBuilder().add("value", "${redirectUri}").add("name", "redirect_uri"))
						.add(Json.createObjectBuilder().add("value", "${authorizationCode}").add("name","code"))
						.add(Json.createObjectBuilder().add("value", "authorization_code").add("name", "grant_type")))
				.add("userInfoPhase", Json.createObjectBuilder().add("url",userInfoURL).add("method","get"))
				.add("userInfoPhaseHeaders", Json.createArrayBuilder()
						.add(Json.createObjectBuilder().add("value","*/*").add("name", "Accept"))
						.add(Json.createObjectBuilder().add("value", userInfoAuthorization).add("name", "Authorization")))
				.add("userInfoPhaseParameters", Json.createArrayBuilder()
						.add(Json.createObjectBuilder().add("name", "access_token").add("value", "${accessToken}")))
				.add("userInfoAttributeMappings", Json.createArrayBuilder()
						.add(Json.createObjectBuilder().add("idpAttribute",userInfoAttribute).add("idcsAttribute", "given_name")))
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:SocialIdentityProviderMetadata"))
			.build();
		try {
			addCustomSocialIDP(jsonObject);
		} catch (Exception e) {	
			// Social IDP setup is optional; failures are ignored.
		}
	}
	/**
	 * Enables GitHub sign-in with fixed endpoints and scopes. It is attempted on every setup and
	 * any error is ignored, so setup never fails because of it.
	 */
	private void addGithubIDP() {
		try {
			addSocialIDP("enabled", 
					"GitHub",
					"read:user user:email",
					"https://github.com/login/oauth/authorize",
					"https://github.com/login/oauth/access_token",
					"https://api.github.com/user",
					"Bearer ${accessToken}",
					"name");
		} catch (Exception e) {
			// Social IDP setup is optional; failures are ignored.
		}
	}

	/**
	 * Uses the project id as the display name as well.
	 */
	public JsonObject setupIDCSApps(String projectId, String redirectURI, String errorURI) throws Exception {
		return setupIDCSApps(projectId, projectId, redirectURI, errorURI);
	}
	
	// entry point to setup idcs
	// returns admin and SDK client IDs and secrets, auth type, self registration profile ID and domain URL
	public JsonObject setupIDCSApps(String projectId, String projectName, String redirectURI, String errorURI) throws Exception {
		// Both generated app names are checked before any request is made, so an over-long id
		// fails without touching the domain.
		for (String entity : new String[]{"admin", "client"}) {
			if (projectResourceName(projectId, entity).length() > 100) {
				throw new IllegalArgumentException("IDCS App name must not exceed 100 characters");
			}
		}
		// Removes the project's leftover apps and profiles so the creations below do not collide
		// with an earlier run.
		cleanDomain(projectId);

		// create admin app
		JsonObject adminResponse = createAdminApp(projectId, projectName);
		// The app's name is reported as the client id.
		String adminClientID = adminResponse.getString("name");
		String adminClientSecret = adminResponse.getString("clientSecret");

		// Policies must exist before the client app, whose body references their ids.
		JsonObject projectPolicies = ensureProjectPolicies(projectId);
		// create client app
		JsonObject clientResponse = createClientApp(projectId, projectName, redirectURI, errorURI, projectPolicies);
		String clientClientID = clientResponse.getString("name");
		String clientClientSecret = clientResponse.getString("clientSecret");

		String userGroupId = null;
		// The grant needs the client app's id, and the profile below needs the group id, so this
		// block sits between them.
		if (enterpriseMode) {
			userGroupId = ensureEnterpriseUserGroup(projectId);
			grantClientAppToGroup(projectId, clientResponse.getString("id"), userGroupId);
		}

		// setup github IDP
		addGithubIDP();

		// create self registration profile
		JsonObject profileResponse = createSelfRegistrationProfile(projectId, projectName, userGroupId);
		String profileID = profileResponse.getString("id");

		// Result shape: adminClientId, adminClientSecret, sdk with clientId and clientSecret,
		// auth_type, selfRegistrationProfile and domain_url.
		return Json.createObjectBuilder()
				.add("adminClientId", adminClientID)
				.add("adminClientSecret", adminClientSecret)
				.add("sdk", Json.createObjectBuilder().add("clientId",clientClientID).add("clientSecret",clientClientSecret).build())
				.add("auth_type", enterpriseMode ? "e-idcs":"idcs")
				.add("selfRegistrationProfile", profileID)
				.add("domain_url", domainURL)
				.build();
	}
	/**
	 * Replaces the signingCertPublicAccess flag on the domain's single Settings resource with
	 * true. This is independent of setupIDCSApps and can be called separately.
	 */
	public void makeSigningKeyPublic() throws Exception {
		String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
		JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
		JsonObject jsonBody = Json.createObjectBuilder()
				.add("schemas", jsonSchemas)
				.add("Operations", Json.createArrayBuilder().add(Json.createObjectBuilder()
				 .add("op", "replace")
				 .add("path", "signingCertPublicAccess")
				 .add("value",true)))
				.build();
		sendRequest("PATCH", "/admin/v1/Settings/Settings", jsonBody, "application/scim+json", IDCSClient.ResponseMode.JSON, "makeSigningKeyPublic", 200);
	}

	/**
	 * IT, AT and BOTH are sent as tokenType through toString, which for this enum gives the
	 * constant's name.
	 */
	public enum CustomClaimTokenType {
		IT, AT, BOTH
	}

	// Returns claim ID of the claim created (or id of the existing claim after updating it)
	public String addCustomClaim(String claimName, String claimValue, CustomClaimTokenType tokenType) throws Exception {
		String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:CustomClaim"};
		JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
		JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("name", claimName)
			.add("value", claimValue).add("mode", "always").add("allScopes", true)
			.add("expression", claimValue.startsWith("$user.")).add("tokenType", tokenType.toString()).build();
		IDCSClient.IDCSResponse response = sendRequest("POST", "/admin/v1/CustomClaims", jsonBody, "application/json",
				IDCSClient.ResponseMode.JSON, "addCustomClaim", 201, 409);
		if (response.statusCode() == 409) {
			return updateCustomClaim(claimName, jsonBody);
		}
		return response.body().getString("id");
    }

	// Configures IDCS so each identity domain user can carry a JSON-string custom
	// claim (fusabaseClaims). Both steps are best-effort:
	// - registers the custom attribute on the custom User extension schema
	// - registers a custom claim for ID and access tokens sourced from that attribute
	// Any failure is logged and swallowed.
	public void configureFusabaseClaims() throws Exception {
		JsonObject schemaPatch = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
				.add("Operations", Json.createArrayBuilder().add(Json.createObjectBuilder()
						.add("op", "add")
						.add("path", "attributes")
						.add("value", Json.createArrayBuilder().add(Json.createObjectBuilder()
								.add("name", "fusabaseClaims")
								.add("idcsDisplayName", "fusabaseClaims")
								.add("description", "Per-user JSON custom claim")
								.add("type", "string")
								.add("idcsMinLength", 1)
								.add("idcsMaxLength", 4000)
								.add("required", false)
								.add("multiValued", false)
								.add("returned", "default")
								.add("mutability", "readWrite")
								.add("idcsValuePersisted", true)))))
				.build();
		try {
			sendScimJson("PATCH",
					"/admin/v1/Schemas/urn:ietf:params:scim:schemas:idcs:extension:custom:User",
					schemaPatch, "configureFusabaseClaimsAttribute", 200);
		} catch (Exception e) {
			log.warning(IDCSSafeMessages.operationError("configureFusabaseClaimsAttribute"));
		}
		try {
			addCustomClaim("fusabaseClaims",
					"$user.urn:ietf:params:scim:schemas:idcs:extension:custom:User.fusabaseClaims",
					CustomClaimTokenType.BOTH);
		} catch (Exception e) {
			log.warning(IDCSSafeMessages.operationError("configureFusabaseTokenClaim"));
		}
	}

	/**
	 * Resolves the claim id by name and replaces the whole claim with the body that was rejected
	 * by the create. A missing id is reported as 404. The id is path-encoded before it goes into
	 * the URL.
	 */
	private String updateCustomClaim(String claimName, JsonObject jsonBody) throws Exception {
		String claimId = resourceIdByName("CustomClaims", "name", claimName);
		if (claimId.isEmpty()) {
			throw idcsSetupException("updateCustomClaim", 404, "Unable to setup IDCS");
		}
		sendRequest("PUT", "/admin/v1/CustomClaims/" + pathEncode(claimId), jsonBody, "application/json",
				IDCSClient.ResponseMode.JSON, "updateCustomClaim", 200);
		return claimId;
	}
}
