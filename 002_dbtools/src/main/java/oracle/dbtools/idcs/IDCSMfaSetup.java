/*
 * Configures multi-factor sign-on in an identity domain through SCIM admin requests, using the
 * lookup and send helpers inherited from IDCSClient. It handles two layouts: a shared policy with
 * one shared rule, and a per-project policy found from client ids of the form
 * "fusa-<project>-client", whose rule list is switched between a project MFA rule and a project
 * default rule. Setup enables the authentication factors, ensures a login condition, ensures the
 * rule and policy, and then links the policy to the client app. Toggling a factor reads the rule's
 * "2FAFactors" return entry, changes the set and patches the rule. Lookups by name yield a blank
 * id for missing resources, and each public path branches on that blank value.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.EnumSet;
import java.util.Set;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Every resource is found by its display name, so the names below act as keys between calls, and
 * changing them hides resources already created in the domain.
 */
public class IDCSMfaSetup extends IDCSClient {
	private static final String LOGIN_CONDITION_NAME = "loginAction";
	private static final String MFA_POLICY_NAME = "fusabase";
	/**
	 * Only read: write paths rename a policy with this name to MFA_POLICY_NAME, while
	 * findMfaPolicyId accepts either name.
	 */
	private static final String LEGACY_MFA_POLICY_NAME = "BaaS Mandatory MFA SignOn Policy";
	/**
	 * Name of the shared rule; project rules reuse the same rule body under a project-specific
	 * name.
	 */
	private static final String MFA_RULE_NAME = "Mandatory MFA Login Rule";

	/**
	 * pathValue is the form callers pass in; policyValue is the string stored inside the rule's
	 * "2FAFactors" JSON array.
	 */
	public enum MfaFactor {
		TOTP("totp", "TOTP"),
		SMS("sms", "SMS");

		private final String pathValue;
		private final String policyValue;

		MfaFactor(String pathValue, String policyValue) {
			this.pathValue = pathValue;
			this.policyValue = policyValue;
		}

		/**
		 * Matching ignores case, so "Totp" gives TOTP; null or an unknown value matches nothing
		 * and throws IllegalArgumentException.
		 */
		public static MfaFactor fromValue(String value) {
			for (MfaFactor factor : values()) {
				if (factor.pathValue.equalsIgnoreCase(value)) {
					return factor;
				}
			}
			throw new IllegalArgumentException("Unsupported MFA factor");
		}

		/**
		 * Used while parsing rule returns, so an unknown factor string stored in the domain makes
		 * readMfaRuleFactors throw instead of skipping it.
		 */
		private static MfaFactor fromPolicyValue(String value) {
			for (MfaFactor factor : values()) {
				if (factor.policyValue.equalsIgnoreCase(value)) {
					return factor;
				}
			}
			throw new IllegalArgumentException("Unsupported MFA policy factor");
		}
	}

	public IDCSMfaSetup(String domainURL, String accessToken, Log log) throws Exception {
		this(domainURL, accessToken, log, BAASHttpClients.defaults());
	}

	public IDCSMfaSetup(String domainURL, String accessToken, Log log, BAASHttpClients httpClients) throws Exception {
		super(domainURL, accessToken, log, httpClients);
	}

	/**
	 * The order matters: the condition id goes into the rule inside the policy, and the policy id
	 * is then written onto the app.
	 */
	void configureMfaForClientApp(String clientAppID) throws Exception {
		enableAuthenticationFactors();
		String conditionId = ensureLoginCondition();
		String policyId = ensureMfaSignOnPolicy(conditionId);
		attachSignOnPolicyToApp(clientAppID, policyId);
	}

	/**
	 * The app id is resolved first, so an unknown client id fails before anything is changed. For
	 * "fusa-abc-client" the project "abc" is checked for its own policy; any other id, or a
	 * project without one, falls back to the shared policy.
	 */
	public void configureMfaForOAuthClientId(String clientId) throws Exception {
		String clientAppId = resolveOAuthClientAppId(clientId);
		String projectId = projectIdFromClientId(clientId);
		String projectPolicyId = projectSignOnPolicyId(projectId);
		if (!projectPolicyId.isBlank()) {
			configureProjectMfa(clientAppId, projectId, projectPolicyId);
		} else {
			configureMfaForClientApp(clientAppId);
		}
	}

	/**
	 * Reports the shared rule's factors whenever that rule exists, without checking whether its
	 * policy is attached to any app.
	 */
	public Set<MfaFactor> getEnabledMfaFactors() throws Exception {
		String ruleId = resourceIdByName("Rules", "name", MFA_RULE_NAME);
		if (ruleId.isBlank()) {
			return EnumSet.noneOf(MfaFactor.class);
		}
		return readMfaRuleFactors(ruleId);
	}

	/**
	 * In project mode the rule must exist and also be listed in the project policy; after
	 * disableMfaForOAuthClientId drops it from the list, this returns an empty set even though the
	 * rule still names factors.
	 */
	public Set<MfaFactor> getEnabledMfaFactors(String clientId) throws Exception {
		String projectId = projectIdFromClientId(clientId);
		String projectPolicyId = projectSignOnPolicyId(projectId);
		if (!projectPolicyId.isBlank()) {
			String ruleId = resourceIdByName("Rules", "name", projectResourceName(projectId, "mfaRule"));
			return (!ruleId.isBlank() && policyReferencesRule(projectPolicyId, ruleId))
					? readMfaRuleFactors(ruleId)
					: EnumSet.noneOf(MfaFactor.class);
		}
		return getEnabledMfaFactors();
	}

	/**
	 * The user guid is path-encoded into the URL and the response body is returned unchanged.
	 */
	public JsonObject getUserMfaFactors(String userGuid) throws Exception {
		requireUserGuid(userGuid);
		return sendScimGet("/mfa/v1/users/" + pathEncode(userGuid) + "/factors", "getUserMfaFactors");
	}

	/**
	 * Sends a factor-remover request for the user and requires status 201.
	 */
	public JsonObject resetUserMfaFactors(String userGuid) throws Exception {
		requireUserGuid(userGuid);
		JsonObject body = Json.createObjectBuilder()
				.add("user", Json.createObjectBuilder()
						.add("value", userGuid))
				.add("schemas", Json.createArrayBuilder()
						.add("urn:ietf:params:scim:schemas:oracle:idcs:AuthenticationFactorsRemover"))
				.build();
		return sendScimJson("POST", "/admin/v1/AuthenticationFactorsRemover", body, "resetUserMfaFactors", 201);
	}

	/**
	 * migrateLegacyMfaPolicyName can rename the legacy policy, so this call may write even when
	 * the factor is already in the requested state. Example: the rule holds {TOTP, SMS} and SMS is
	 * disabled, so the patch writes ["TOTP"]; disabling the last factor writes "[]".
	 */
	public void setMfaFactorEnabled(MfaFactor factor, boolean enabled) throws Exception {
		if (factor == null) {
			throw new IllegalArgumentException("MFA factor is required");
		}
		if (migrateLegacyMfaPolicyName().isBlank()) {
			throw new IllegalStateException("Fusabase MFA policy is not configured");
		}
		String ruleId = resourceIdByName("Rules", "name", MFA_RULE_NAME);
		if (ruleId.isBlank()) {
			throw new IllegalStateException("Fusabase MFA policy is not configured");
		}
		EnumSet<MfaFactor> factors = readMfaRuleFactors(ruleId);
		// Returns early when the set already matches, which avoids a needless PATCH.
		if (factors.contains(factor) == enabled) {
			return;
		}
		if (enabled) {
			factors.add(factor);
		} else {
			factors.remove(factor);
		}
		updateMfaRuleFactors(ruleId, factors);
	}

	/**
	 * Falls back to the shared rule when the client has no project policy; in project mode the
	 * rule is changed whether or not the policy currently lists it.
	 */
	public void setMfaFactorEnabled(String clientId, MfaFactor factor, boolean enabled) throws Exception {
		if (factor == null) {
			throw new IllegalArgumentException("MFA factor is required");
		}
		String projectId = projectIdFromClientId(clientId);
		if (projectSignOnPolicyId(projectId).isBlank()) {
			setMfaFactorEnabled(factor, enabled);
			return;
		}
		String ruleId = resourceIdByName("Rules", "name", projectResourceName(projectId, "mfaRule"));
		if (ruleId.isBlank()) {
			throw new IllegalStateException("Project MFA policy is not configured");
		}
		EnumSet<MfaFactor> factors = readMfaRuleFactors(ruleId);
		if (factors.contains(factor) == enabled) {
			return;
		}
		if (enabled) {
			factors.add(factor);
		} else {
			factors.remove(factor);
		}
		updateMfaRuleFactors(ruleId, factors);
	}

	/**
	 * In project mode all three must hold: the rule exists, the app points at the project policy,
	 * and that policy lists the rule. In shared mode only the app's link to the shared policy is
	 * checked, not the rule.
	 */
	public boolean isMfaConfiguredForOAuthClientId(String clientId) throws Exception {
		String clientAppId = resolveOAuthClientAppId(clientId);
		String projectId = projectIdFromClientId(clientId);
		String projectPolicyId = projectSignOnPolicyId(projectId);
		if (!projectPolicyId.isBlank()) {
			String mfaRuleId = resourceIdByName("Rules", "name", projectResourceName(projectId, "mfaRule"));
			return !mfaRuleId.isBlank()
					&& projectPolicyId.equals(appSignOnPolicyId(clientAppId))
					&& policyReferencesRule(projectPolicyId, mfaRuleId);
		}
		String policyId = findMfaPolicyId();
		return !policyId.isBlank() && policyId.equals(appSignOnPolicyId(clientAppId));
	}

	/**
	 * In project mode the rule stays in place, so its factor choices return when MFA is configured
	 * again; nothing happens if the app does not point at the project policy. In shared mode only
	 * the app's link is removed and the policy stays for other apps.
	 */
	public void disableMfaForOAuthClientId(String clientId) throws Exception {
		String clientAppId = resolveOAuthClientAppId(clientId);
		String projectId = projectIdFromClientId(clientId);
		String projectPolicyId = projectSignOnPolicyId(projectId);
		if (!projectPolicyId.isBlank()) {
			if (!resourceIdByName("Rules", "name", projectResourceName(projectId, "mfaRule")).isBlank()
					&& projectPolicyId.equals(appSignOnPolicyId(clientAppId))) {
				// Rewrites the list to the default rule alone at sequence 1; if the default rule
				// is missing, updateProjectPolicyRules throws.
				updateProjectPolicyRules(projectPolicyId, "", resourceIdByName("Rules", "name", projectResourceName(projectId, "defaultRule")));
			}
			return;
		}
		String policyId = findMfaPolicyId();
		if (!policyId.isBlank() && policyId.equals(appSignOnPolicyId(clientAppId))) {
			detachSignOnPolicyFromApp(clientAppId);
		}
	}

	/**
	 * Each setup run turns on email, TOTP and SMS factors plus mobile number use for the whole
	 * domain; replace operations make repeated runs harmless.
	 */
	private void enableAuthenticationFactors() throws Exception {
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
				.add("Operations", Json.createArrayBuilder()
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "emailEnabled")
								.add("value", true))
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "totpEnabled")
								.add("value", true))
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "smsEnabled")
								.add("value", true))
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "identityStoreSettings.mobileNumberEnabled")
								.add("value", true))
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "identityStoreSettings.mobileNumberUpdateEnabled")
								.add("value", true)))
				.build();
		sendScimJson("PATCH", "/admin/v1/AuthenticationFactorSettings/AuthenticationFactorSettings", body, "enableAuthenticationFactors", 200);
	}

	/**
	 * An existing condition with the same name is reused as is, without checking its fields.
	 */
	private String ensureLoginCondition() throws Exception {
		String existingId = resourceIdByName("Conditions", "name", LOGIN_CONDITION_NAME);
		if (!existingId.isBlank()) {
			return existingId;
		}
		// The condition matches target.action equal to Login; the value is given as a JSON-quoted
		// string.
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:Condition"))
				.add("name", LOGIN_CONDITION_NAME)
				.add("attributeName", "target.action")
				.add("operator", "eq")
				.add("attributeValue", "\"Login\"")
				.build();
		// If the created resource has no id, a blank string goes on to the rule.
		return sendScimJson("POST", "/admin/v1/Conditions", body, "ensureLoginCondition", 201).getString("id", "");
	}

	/**
	 * The project policy and default rule must already exist; this only ensures the MFA rule and
	 * rewrites the policy's rule list.
	 */
	private void configureProjectMfa(String clientAppId, String projectId, String policyId) throws Exception {
		enableAuthenticationFactors();
		String mfaRuleId = ensureProjectMfaRule(projectId, ensureLoginCondition());
		String defaultRuleId = resourceIdByName("Rules", "name", projectResourceName(projectId, "defaultRule"));
		if (defaultRuleId.isBlank()) {
			throw new IllegalStateException("Project SignOn default rule is not configured");
		}
		updateProjectPolicyRules(policyId, mfaRuleId, defaultRuleId);
		// The attachment check runs only after the rule list has been patched.
		if (!policyId.equals(appSignOnPolicyId(clientAppId))) {
			throw new IllegalStateException("Project SignOn policy is not attached to the client App");
		}
	}

	/**
	 * Status 409 is accepted so that a rule created concurrently under the same name is found
	 * again by name; if that lookup is still blank, a setup exception is thrown.
	 */
	private String ensureProjectMfaRule(String projectId, String conditionId) throws Exception {
		String ruleName = projectResourceName(projectId, "mfaRule");
		String existingId = resourceIdByName("Rules", "name", ruleName);
		if (!existingId.isBlank()) {
			return existingId;
		}
		IDCSResponse response = sendRequest(
				"POST",
				"/admin/v1/Rules",
				projectMfaRuleData(ruleName, conditionId),
				"application/scim+json",
				ResponseMode.JSON,
				"ensureProjectMfaRule",
				201,
				409);
		if (response.statusCode() == 201) {
			return response.body().getString("id", "");
		}
		String concurrentId = resourceIdByName("Rules", "name", ruleName);
		if (!concurrentId.isBlank()) {
			return concurrentId;
		}
		throw idcsSetupException("ensureProjectMfaRule", 409, "Unable to setup IDCS");
	}

	/**
	 * Starts from the shared rule body with all factors enabled and replaces only its name.
	 */
	private static JsonObject projectMfaRuleData(String ruleName, String conditionId) {
		return Json.createObjectBuilder(mfaRuleData(conditionId))
				.add("name", ruleName)
				.build();
	}

	/**
	 * With an MFA rule the list becomes [mfa at 1, default at 2]; with a blank MFA rule id it
	 * becomes [default at 1]. The replace overwrites the policy's whole list.
	 */
	private void updateProjectPolicyRules(String policyId, String mfaRuleId, String defaultRuleId) throws Exception {
		if (defaultRuleId.isBlank()) {
			throw new IllegalStateException("Project SignOn default rule is not configured");
		}
		JsonArrayBuilder rules = Json.createArrayBuilder();
		if (!mfaRuleId.isBlank()) {
			rules.add(Json.createObjectBuilder()
					.add("value", mfaRuleId)
					.add("sequence", 1));
		}
		rules.add(Json.createObjectBuilder()
				.add("value", defaultRuleId)
				.add("sequence", mfaRuleId.isBlank() ? 1 : 2));
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
				.add("Operations", Json.createArrayBuilder()
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "rules")
								.add("value", rules)))
				.build();
		sendScimJson("PATCH", "/admin/v1/Policies/" + pathEncode(policyId), body, "updateProjectMfaPolicyRules", 200);
	}

	/**
	 * Example: "fusa-abc-client" gives "abc"; null or any id without both affixes gives "", which
	 * selects shared mode.
	 */
	private static String projectIdFromClientId(String clientId) {
		if (clientId != null && clientId.startsWith("fusa-") && clientId.endsWith("-client")) {
			return clientId.substring("fusa-".length(), clientId.length() - "-client".length());
		}
		return "";
	}

	/**
	 * A blank project id skips the request and yields "" directly.
	 */
	private String projectSignOnPolicyId(String projectId) throws Exception {
		return projectId.isBlank()
				? ""
				: resourceIdByName("Policies", "name", projectResourceName(projectId, "SignOnPolicy"));
	}

	private boolean policyReferencesRule(String policyId, String ruleId) throws Exception {
		// Only the rules attribute is requested; each entry's "value" holds a rule id.
		JsonObject policy = sendScimGet("/admin/v1/Policies/" + pathEncode(policyId) + "?attributes=rules", "getProjectMfaPolicyRules");
		JsonArray rules = policy.getJsonArray("rules");
		if (rules == null) {
			return false;
		}
		for (JsonObject rule : rules.getValuesAs(JsonObject.class)) {
			if (ruleId.equals(rule.getString("value", ""))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When a policy exists (possibly just renamed), the shared rule is ensured and becomes the
	 * policy's only rule. Otherwise a single bulk request creates both; the policy refers to the
	 * rule as "bulkId:MandatoryMFARule", so the created rule's id fills that reference.
	 */
	private String ensureMfaSignOnPolicy(String conditionId) throws Exception {
		String existingId = migrateLegacyMfaPolicyName();
		JsonObject mfaRuleData = mfaRuleData(conditionId);
		if (!existingId.isBlank()) {
			String mfaRuleId = ensureMfaSignOnRule(conditionId);
			updatePolicyRule(existingId, mfaRuleId);
			return existingId;
		}

		JsonObject policyData = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:Policy"))
				.add("name", MFA_POLICY_NAME)
				.add("description", "Require MFA for enrolled Fusabase users")
				.add("active", true)
				.add("policyType", Json.createObjectBuilder().add("value", "SignOn"))
				.add("rules", Json.createArrayBuilder()
						.add(Json.createObjectBuilder()
								.add("value", "bulkId:MandatoryMFARule")
								.add("sequence", 1)))
				.build();
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:BulkRequest"))
				.add("Operations", Json.createArrayBuilder()
						.add(Json.createObjectBuilder()
								.add("method", "POST")
								.add("path", "/Rules")
								.add("bulkId", "MandatoryMFARule")
								.add("data", mfaRuleData))
						.add(Json.createObjectBuilder()
								.add("method", "POST")
								.add("path", "/Policies")
								.add("bulkId", "MandatoryMFAPolicy")
								.add("data", policyData)))
				.build();
		// Either 200 or 201 is accepted for the bulk call.
		JsonObject response = sendScimJson("POST", "/admin/v1/Bulk", body, "createMfaPolicy", 200, 201);
		JsonArray operations = response.getJsonArray("Operations");
		if (operations != null) {
			for (JsonObject operation : operations.getValuesAs(JsonObject.class)) {
				// Prefers the id in the operation's response, else the last path segment of its
				// location, so ".../Policies/p1" gives "p1"; with neither, a setup exception is
				// thrown.
				if ("MandatoryMFAPolicy".equals(operation.getString("bulkId", ""))) {
					JsonObject operationResponse = operation.getJsonObject("response");
					if (operationResponse != null && !operationResponse.getString("id", "").isBlank()) {
						return operationResponse.getString("id");
					}
					String location = operation.getString("location", "");
					if (!location.isBlank()) {
						return location.substring(location.lastIndexOf('/') + 1);
					}
				}
			}
		}
		throw idcsSetupException("createMfaPolicy", 200, "Unable to setup IDCS");
	}

	/**
	 * New rules start with every factor enabled.
	 */
	private static JsonObject mfaRuleData(String conditionId) {
		return mfaRuleData(conditionId, EnumSet.allOf(MfaFactor.class));
	}

	/**
	 * The name is always MFA_RULE_NAME here; the rule applies when the condition referenced in
	 * conditionGroup matches.
	 */
	private static JsonObject mfaRuleData(String conditionId, Set<MfaFactor> factors) {
		return Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:Rule"))
				.add("name", MFA_RULE_NAME)
				.add("policyType", Json.createObjectBuilder().add("value", "SignOn"))
				.add("conditionGroup", Json.createObjectBuilder()
						.add("value", conditionId)
						.add("type", "Condition"))
				.add("return", mfaRuleReturns(factors))
				.build();
	}

	/**
	 * Factors are written in enum order, so {SMS, TOTP} gives ["TOTP","SMS"]; the array is
	 * serialized to a string because each return value is a string, and an empty set gives "[]".
	 */
	private static JsonArray mfaRuleReturns(Set<MfaFactor> factors) {
		JsonArrayBuilder factorValues = Json.createArrayBuilder();
		for (MfaFactor factor : MfaFactor.values()) {
			if (factors.contains(factor)) {
				factorValues.add(factor.policyValue);
			}
		}
		return Json.createArrayBuilder()
				.add(ruleReturn("effect", "ALLOW"))
				.add(ruleReturn("reAuthenticate", "false"))
				.add(ruleReturn("authenticationFactor", "IDP+2FA"))
				.add(ruleReturn("2FAFactors", factorValues.build().toString()))
				.add(ruleReturn("allowUserToSkip2FAEnrolment", "true"))
				.add(ruleReturn("2FAFrequency", "ALWAYS"))
				.build();
	}

	/**
	 * An existing rule is fully replaced by PUT with fresh settings and condition but keeps its
	 * current factors; a new rule gets all factors.
	 */
	private String ensureMfaSignOnRule(String conditionId) throws Exception {
		String existingId = resourceIdByName("Rules", "name", MFA_RULE_NAME);
		if (existingId.isBlank()) {
			return sendScimJson("POST", "/admin/v1/Rules", mfaRuleData(conditionId), "ensureMfaSignOnRule", 201).getString("id", "");
		}
		Set<MfaFactor> factors = readMfaRuleFactors(existingId);
		sendScimJson("PUT", "/admin/v1/Rules/" + pathEncode(existingId), mfaRuleData(conditionId, factors), "ensureMfaSignOnRule", 200);
		return existingId;
	}

	/**
	 * Replaces the policy's whole rule list with the single MFA rule, dropping any other rules it
	 * held.
	 */
	private void updatePolicyRule(String policyId, String mfaRuleId) throws Exception {
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
				.add("Operations", Json.createArrayBuilder()
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "rules")
								.add("value", Json.createArrayBuilder()
										.add(Json.createObjectBuilder()
												.add("value", mfaRuleId)
												.add("sequence", 1)))))
				.build();
		sendScimJson("PATCH", "/admin/v1/Policies/" + pathEncode(policyId), body, "updateMfaPolicyRule", 200);
	}

	/**
	 * Replaces the app's signOnPolicy reference with the given policy id.
	 */
	private void attachSignOnPolicyToApp(String clientAppID, String policyId) throws Exception {
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
				.add("Operations", Json.createArrayBuilder()
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "signOnPolicy")
								.add("value", Json.createObjectBuilder().add("value", policyId))))
				.build();
		sendScimJson("PATCH", "/admin/v1/Apps/" + pathEncode(clientAppID), body, "attachMfaPolicy", 200);
	}

	/**
	 * Removes the app's signOnPolicy reference; the policy itself is left untouched.
	 */
	private void detachSignOnPolicyFromApp(String clientAppId) throws Exception {
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
				.add("Operations", Json.createArrayBuilder()
						.add(Json.createObjectBuilder()
								.add("op", "remove")
								.add("path", "signOnPolicy")))
				.build();
		sendScimJson("PATCH", "/admin/v1/Apps/" + pathEncode(clientAppId), body, "detachMfaPolicy", 200);
	}

	/**
	 * The id is trimmed before the name lookup; null or whitespace throws
	 * IllegalArgumentException, and an unknown name throws a setup exception carrying 404.
	 */
	private String resolveOAuthClientAppId(String clientId) throws Exception {
		if (clientId == null || clientId.trim().isEmpty()) {
			throw new IllegalArgumentException("IDCS OAuth client id is required");
		}
		String clientAppId = resourceIdByName("Apps", "name", clientId.trim());
		if (clientAppId.isBlank()) {
			throw idcsSetupException("resolveClientApp", 404, "Unable to setup IDCS");
		}
		return clientAppId;
	}

	private String appSignOnPolicyId(String clientAppId) throws Exception {
		JsonObject app = sendScimGet("/admin/v1/Apps/" + pathEncode(clientAppId) + "?attributes=signOnPolicy", "getAppMfaPolicy");
		// Both key spellings are checked, with "signonPolicy" preferred; if neither is present the
		// result is "".
		JsonObject signOnPolicy = app.containsKey("signonPolicy")
					? app.getJsonObject("signonPolicy")
					: app.getJsonObject("signOnPolicy");
		return signOnPolicy == null ? "" : signOnPolicy.getString("value", "");
	}

	/**
	 * Read-only: prefers the current name and never renames the legacy policy.
	 */
	private String findMfaPolicyId() throws Exception {
		String policyId = resourceIdByName("Policies", "name", MFA_POLICY_NAME);
		return policyId.isBlank() ? resourceIdByName("Policies", "name", LEGACY_MFA_POLICY_NAME) : policyId;
	}

	/**
	 * Returns the policy id under either name, renaming a legacy policy by PATCH first, or "" when
	 * neither exists.
	 */
	private String migrateLegacyMfaPolicyName() throws Exception {
		String policyId = resourceIdByName("Policies", "name", MFA_POLICY_NAME);
		if (!policyId.isBlank()) {
			return policyId;
		}
		String legacyPolicyId = resourceIdByName("Policies", "name", LEGACY_MFA_POLICY_NAME);
		if (legacyPolicyId.isBlank()) {
			return "";
		}
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
				.add("Operations", Json.createArrayBuilder()
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "name")
								.add("value", MFA_POLICY_NAME)))
				.build();
		sendScimJson("PATCH", "/admin/v1/Policies/" + pathEncode(legacyPolicyId), body, "renameMfaPolicy", 200);
		return legacyPolicyId;
	}

	/**
	 * Only the first "2FAFactors" entry is read. A missing value parses as "[]" and gives an empty
	 * set, non-string elements are skipped, and text that is not a JSON array makes the reader
	 * throw.
	 */
	private EnumSet<MfaFactor> readMfaRuleFactors(String ruleId) throws Exception {
		JsonObject rule = sendScimGet("/admin/v1/Rules/" + pathEncode(ruleId) + "?attributes=return", "getMfaRuleFactors");
		JsonArray returns = rule.getJsonArray("return");
		EnumSet<MfaFactor> factors = EnumSet.noneOf(MfaFactor.class);
		if (returns == null) {
			return factors;
		}
		for (JsonObject returnValue : returns.getValuesAs(JsonObject.class)) {
			if (!"2FAFactors".equals(returnValue.getString("name", ""))) {
				continue;
			}
			String factorValue = returnValue.getString("value", "[]");
			try (JsonReader reader = Json.createReader(new StringReader(factorValue))) {
				for (JsonValue value : reader.readArray()) {
					if (value.getValueType() == JsonValue.ValueType.STRING) {
						factors.add(MfaFactor.fromPolicyValue(((JsonString) value).getString()));
					}
				}
			}
			break;
		}
		return factors;
	}

	/**
	 * Replaces the entire return list, so effect, frequency and the other entries are rewritten
	 * with the fixed values from mfaRuleReturns.
	 */
	private void updateMfaRuleFactors(String ruleId, Set<MfaFactor> enabledFactors) throws Exception {
		JsonObject body = Json.createObjectBuilder()
				.add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
				.add("Operations", Json.createArrayBuilder()
						.add(Json.createObjectBuilder()
								.add("op", "replace")
								.add("path", "return")
								.add("value", mfaRuleReturns(enabledFactors))))
				.build();
		sendScimJson("PATCH", "/admin/v1/Rules/" + pathEncode(ruleId), body, "updateMfaRuleFactors", 200);
	}

	/**
	 * Rejects null and whitespace-only guids before any request is made.
	 */
	private static void requireUserGuid(String userGuid) {
		if (userGuid == null || userGuid.isBlank()) {
			throw new IllegalArgumentException("userGuid is required");
		}
	}

	/**
	 * Builds one name/value entry of a rule's return list.
	 */
	private static JsonObject ruleReturn(String name, String value) {
		return Json.createObjectBuilder()
				.add("name", name)
				.add("value", value)
				.build();
	}
}
