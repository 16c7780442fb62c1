package oracle.dbtools.idcs;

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
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Console wrapper over the IDCS admin REST API for users, groups, identity providers, the project
 * login rule, password policy and, through IDCSMfaSetup, MFA. Non-success statuses become
 * IDCSException. Exceptions built directly with new IDCSException log nothing.
 */
public class ConsoleIDCSHelper {

    private final IDCSSecretHandler handler;
    private String accessToken;
    private Log log;
    /**
     * Last login rule read by listRules. searchInIdpRule reuses it until listRules runs again.
     */
    private JsonObject IdpRule;
    private final BAASHttpClients httpClients;

    public ConsoleIDCSHelper(IDCSSecretHandler handler, Log log) {
        this(handler, log, BAASHttpClients.defaults());
    }

    public ConsoleIDCSHelper(IDCSSecretHandler handler, Log log, BAASHttpClients httpClients) {
        this.handler = handler;
        this.accessToken = null;
        this.log = log;
        this.httpClients = httpClients;
    }

    /**
     * Builds its own IDCSSecretHandler from the client credentials and domain URL.
     */
    protected ConsoleIDCSHelper(String clientId, String clientSecret, String domainURL, Log log) {
        this(clientId, clientSecret, domainURL, log, BAASHttpClients.defaults());
    }

    protected ConsoleIDCSHelper(String clientId, String clientSecret, String domainURL, Log log,
            BAASHttpClients httpClients) {
        this(new IDCSSecretHandler(domainURL, clientId, clientSecret, httpClients), log, httpClients);
    }

    /**
     * The first non-null token is cached and reused for every later call on this instance. A null
     * result is not cached, so the next call asks the handler again.
     */
    private String getAuthorization() {
        if (this.accessToken != null) {
            return this.accessToken;
        }

        this.accessToken = this.handler.getAccessToken();
        return this.accessToken;
    }

    /**
     * Builds the exception and logs a warning made from the operation, status and error code only.
     * The client message goes into the exception, not the log. Callers write "throw
     * idcsException(...)".
     */
    private IDCSException idcsException(String operation, String clientMessage, int statusCode) {
        IDCSException exception = new IDCSException(clientMessage, statusCode, operation);
        log.warning(IDCSSafeMessages.operationFailed(operation, exception.getOriginalStatus(), exception.getErrorCode()));
        return exception;
    }

    public void configureMfaForOAuthClientId(String clientId) throws Exception {
        mfaSetup().configureMfaForOAuthClientId(clientId);
    }

    /**
     * Shape: {"totp":{"active":1|0},"sms":{"active":1|0}}, where 1 means the factor is in the
     * enabled set.
     */
    public JsonObject getEnabledMfaFactors() throws Exception {
        Set<IDCSMfaSetup.MfaFactor> factors = mfaSetup().getEnabledMfaFactors();
        return Json.createObjectBuilder()
            .add("totp", Json.createObjectBuilder().add("active", factors.contains(IDCSMfaSetup.MfaFactor.TOTP) ? 1 : 0))
            .add("sms", Json.createObjectBuilder().add("active", factors.contains(IDCSMfaSetup.MfaFactor.SMS) ? 1 : 0))
            .build();
    }

    public JsonObject getEnabledMfaFactors(String clientId) throws Exception {
        Set<IDCSMfaSetup.MfaFactor> factors = mfaSetup().getEnabledMfaFactors(clientId);
        return Json.createObjectBuilder()
            .add("totp", Json.createObjectBuilder().add("active", factors.contains(IDCSMfaSetup.MfaFactor.TOTP) ? 1 : 0))
            .add("sms", Json.createObjectBuilder().add("active", factors.contains(IDCSMfaSetup.MfaFactor.SMS) ? 1 : 0))
            .build();
    }

    public JsonObject resetUserMfaFactors(String userGuid) throws Exception {
        return mfaSetup().resetUserMfaFactors(userGuid);
    }

    /** Returns the enrolled MFA factors of the IDCS user with the given id. */
    public JsonObject getUserMfaFactors(String userGuid, boolean enterprise, String projectId) throws Exception {
        if (userGuid == null || userGuid.isBlank()) {
            throw new IllegalArgumentException("IDCS user id is required");
        }
        String trimmedUserGuid = userGuid.trim();

        JsonArray users = searchUsers(1, 1, trimmedUserGuid, enterprise, projectId).getJsonArray("users");
        for (JsonValue user : users) {
            JsonObject userData = user.asJsonObject();
            if (trimmedUserGuid.equals(userData.getString("idcsUserId", ""))) {
                JsonArray factors = userData.containsKey("mfaFactors")
                    ? userData.getJsonArray("mfaFactors")
                    : Json.createArrayBuilder().build();
                return Json.createObjectBuilder().add("mfaFactors", factors).build();
            }
        }

        // An unknown user, or no exact match, gives an empty list rather than an error.
        return Json.createObjectBuilder().add("mfaFactors", Json.createArrayBuilder().build()).build();
    }
    public void setMfaFactorEnabled(String factor, boolean enabled) throws Exception {
        setMfaFactorEnabled(IDCSMfaSetup.MfaFactor.fromValue(factor), enabled);
    }
    public void setMfaFactorEnabled(IDCSMfaSetup.MfaFactor factor, boolean enabled) throws Exception {
        mfaSetup().setMfaFactorEnabled(factor, enabled);
    }
    public void setMfaFactorEnabled(String clientId, IDCSMfaSetup.MfaFactor factor, boolean enabled) throws Exception {
        mfaSetup().setMfaFactorEnabled(clientId, factor, enabled);
    }
    public boolean isMfaConfiguredForOAuthClientId(String clientId) throws Exception {
        return mfaSetup().isMfaConfiguredForOAuthClientId(clientId);
    }

    public void disableMfaForOAuthClientId(String clientId) throws Exception {
        mfaSetup().disableMfaForOAuthClientId(clientId);
    }

    /**
     * A new IDCSMfaSetup is created per call with the current token. A null or blank token is
     * reported as 503.
     */
    private IDCSMfaSetup mfaSetup() throws Exception {
        String auth = getAuthorization();
        if (auth == null || auth.isBlank()) {
            throw idcsException("mfaSetup", "IDCS authentication token unavailable", 503);
        }
        return new IDCSMfaSetup(this.handler.getDomainURL(), auth, this.log, this.httpClients);
    }

    // Converts IDCS user JSON into the console's user record format
    private JsonObject convertIDCSUserData(JsonObject data) {
        // Only the first phone number and the first email are used. id and given/family name have
        // defaults, but ocid, emails, active and meta.created must be present or the getters
        // throw.
        if (data == null) return null;
        String PN = "";
        if (data.containsKey("phoneNumbers")) {
            PN = data.getJsonArray("phoneNumbers").getJsonObject(0).getString("value");
        }
        // "SOCIAL" when the social account extension is present, and "EPW" otherwise.
        String PROVIDER = "EPW";
        if (data.containsKey("urn:ietf:params:scim:schemas:oracle:idcs:extension:socialAccount:User")) {
            PROVIDER = "SOCIAL";
        }

        // VERIFIED and DISABLE are the strings "true"/"false". DISABLE is the inverse of "active".
        JsonObjectBuilder user = Json.createObjectBuilder()
                .add("idcsUserId", data.getString("id", ""))
                .add("UUID", data.getString("ocid"))
                .add("FIRST_NAME", data.getJsonObject("name").getString("givenName", "-"))
                .add("LAST_NAME", data.getJsonObject("name").getString("familyName", "-"))
                .add("EMAIL", data.getJsonArray("emails").getJsonObject(0).getString("value"))
                .add("VERIFIED", data.getJsonArray("emails").getJsonObject(0).getBoolean("verified") ? "true" : "false")
                .add("PHONENUMBER", PN)
                .add("DISABLE", data.getBoolean("active") ? "false" : "true")
                .add("CREATED", data.getJsonObject("meta").getString("created"))
                .add("PROVIDER", PROVIDER)
                .add("GROUPS", data.containsKey("groups") ? data.getJsonArray("groups") : Json.createArrayBuilder().build());
        // The mfaFactors key is added only when the user has at least one usable device.
        JsonArray mfaFactors = mfaFactors(data);
        if (!mfaFactors.isEmpty()) {
            user.add("mfaFactors", mfaFactors);
        }
        return user.build();
    }

    /**
     * Reads devices from the MFA extension, which searchUsers requests explicitly. Non-object
     * entries and devices without a non-blank "value" are skipped. displayName falls back to the
     * factor id. A missing extension or devices list gives an empty array.
     */
    private static JsonArray mfaFactors(JsonObject user) {
        JsonObject mfa = user.getJsonObject(MFA_USER_EXTENSION);
        if (mfa == null || mfa.getJsonArray("devices") == null) {
            return Json.createArrayBuilder().build();
        }

        JsonArrayBuilder factors = Json.createArrayBuilder();
        for (JsonValue deviceValue : mfa.getJsonArray("devices")) {
            if (deviceValue.getValueType() != JsonValue.ValueType.OBJECT) {
                continue;
            }
            JsonObject device = deviceValue.asJsonObject();
            String factorId = device.getString("value", "");
            if (factorId.isBlank()) {
                continue;
            }
            factors.add(Json.createObjectBuilder()
                .add("factorId", factorId)
                .add("displayName", device.getString("display", factorId))
                .add("factorType", device.getString("factorType", ""))
                .add("factorStatus", device.getString("factorStatus", "")));
        }
        return factors.build();
    }

    private JsonArray convertAllUsersData(JsonArray data) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (int i = 0; i < data.size(); i++) {
            builder.add(convertIDCSUserData(data.getJsonObject(i)));
        }
        return builder.build();
    }

    /**
     * data must contain email, first_name, last_name and password. The email also becomes the
     * userName. A phone number is optional and stored as type "home".
     */
    public JsonObject createUser(JsonObject data) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();

        if (auth == null) {
            throw idcsException("createUser", "IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL() + "/admin/v1/Users";
        String[] schemas = {"urn:ietf:params:scim:schemas:core:2.0:User"};
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject emails = Json.createObjectBuilder()
                .add("value", data.getString("email"))
                .add("type", "work")
                .add("primary", true)
                .build();
        JsonObject name = Json.createObjectBuilder()
                .add("familyName", data.getString("last_name"))
                .add("givenName", data.getString("first_name")).build();

        JsonObjectBuilder jsonBuilder = Json.createObjectBuilder()
                .add("userName", data.getString("email"))
                .add("name", name)
                .add("emails", Json.createArrayBuilder(Arrays.asList(emails)).build())
                .add("password", data.getString("password"))
                .add("schemas", jsonArray);

        if (data.containsKey("phonenumber")) {
            JsonObject phoneNumber = Json.createObjectBuilder()
                    .add("value", data.getString("phonenumber"))
                    .add("type", "home")
                    .build();
            jsonBuilder.add("phoneNumbers", Json.createArrayBuilder(Arrays.asList(phoneNumber)).build());
        }
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBuilder.build().toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        // The body is parsed before the status check, so an error body that is not JSON raises a
        // parsing exception instead of an IDCSException.
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 201) {
            return convertIDCSUserData(responseJson);
        }

        throw idcsException("createUser", "IDCS request failed", statusCode);
    }

    /**
     * The group extension is declared in "schemas" only when a description is sent, which keeps
     * the schema list matched to the attributes used. Tags are passed through unchanged.
     */
    public JsonObject createGroup(JsonObject groupDetails) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("createGroup", "IDCS authentication token unavailable", 503);
        }

        JsonArrayBuilder schemas = Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:core:2.0:Group");
        final String groupExtension = "urn:ietf:params:scim:schemas:oracle:idcs:extension:group:Group";
        String description = groupDetails.getString("description", null);
        JsonArray tags = groupDetails.containsKey("tags") ? groupDetails.getJsonArray("tags") : null;

        if (description != null) {
            schemas.add(groupExtension);
        }

        JsonObjectBuilder group = Json.createObjectBuilder()
                .add("schemas", schemas)
                .add("displayName", groupDetails.getString("group"));

        if (description != null) {
            group.add(groupExtension, Json.createObjectBuilder().add("description", description));
        }

        if (tags != null) {
            group.add("tags", tags);
        }

        JsonObject jsonBody = group.build();

        String reqURL = this.handler.getDomainURL() + "/admin/v1/Groups";
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Content-Type", "application/scim+json")
                .header("Authorization", "Bearer " + auth)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8))
                .build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            responseJson = reader.readObject();

            if (statusCode == 201) {
                return responseJson;
            }
        }

        throw idcsException("createGroup", "IDCS request failed", statusCode);
    }

    /**
     * A description is required. The group is found by display name, and a missing group is
     * reported as 404 before any token is fetched.
     */
    public JsonObject patchGroup(JsonObject groupDetails) throws IDCSException, IOException, InterruptedException {
        if (!groupDetails.containsKey("description")) {
            throw idcsException("patchGroup", "Missing or invalid parameters", 400);
        }

        String groupId = findGroupId(groupDetails.getString("group"));
        if (groupId == null) {
            throw idcsException("patchGroup", "IDCS request failed", 404);
        }

        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("patchGroup", "IDCS authentication token unavailable", 503);
        }

        final String groupExtension = "urn:ietf:params:scim:schemas:oracle:idcs:extension:group:Group";
        JsonArrayBuilder operations = Json.createArrayBuilder();
        if (groupDetails.containsKey("description")) {
            operations.add(Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", groupExtension)
                    .add("value", Json.createObjectBuilder().add("description", groupDetails.getString("description"))));
        }

        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
                .add("Operations", operations)
                .build();

        String reqURL = this.handler.getDomainURL() + "/admin/v1/Groups/" + encodePathSegment(groupId);
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Content-Type", "application/scim+json")
                .header("Authorization", "Bearer " + auth)
                .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8))
                .build();

        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            JsonObject responseJson = reader.readObject();
            if (statusCode == 200) {
                return responseJson;
            }
        }

        throw idcsException("patchGroup", "IDCS request failed", statusCode);
    }

    /**
     * Example filter: userName eq "a\"b", which is URL-encoded into the query string.
     */
    public String findUserId(String userName) throws IDCSException, IOException, InterruptedException {
        return findResourceId(
                "findUserId",
                "Users",
                "userName eq \"" + escapeScimStringLiteral(userName) + "\"",
                "id,userName,displayName");
    }

    public String findUserIdByOcid(String ocid) throws IDCSException, IOException, InterruptedException {
        return findResourceId(
                "findUserIdByOcid",
                "Users",
                "ocid eq \"" + escapeScimStringLiteral(ocid) + "\"",
                "id,ocid,userName,displayName");
    }

    /**
     * Stores the given claims in the IDCS custom user extension.
     */
    public JsonObject setCustomUserClaims(String userId, JsonObject customClaims) throws IDCSException, IOException, InterruptedException {
        // A blank user id or null claims are rejected with 400 before any request is sent.
        if (userId == null || userId.isBlank() || customClaims == null) {
            throw idcsException("setCustomUserClaims", "IDCS request failed", 400);
        }

        patchFusabaseClaims(userId, customClaims);
        return Json.createObjectBuilder()
            .add("success", 1)
            .add("uid", userId)
            .build();
    }

    /**
     * Reads the claims stored in the IDCS custom user extension of the given user.
     */
    public JsonObject getCustomUserClaims(String userId) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null || auth.isBlank()) {
            throw idcsException("getCustomUserClaims", "IDCS authentication token unavailable", 503);
        }

        HttpRequest request = this.httpClients.newRequestBuilder(
                URI.create(this.handler.getDomainURL() + "/admin/v1/Users/" + encodePathSegment(userId)))
            .header("Authorization", "Bearer " + auth)
            .header("Accept", "application/json")
            .GET()
            .build();

        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            throw idcsException("getCustomUserClaims", "IDCS request failed", response.statusCode());
        }

        try (InputStream body = response.body();
             JsonReader reader = Json.createReader(body)) {
            JsonObject user = reader.readObject();
            JsonObject extension = user.getJsonObject("urn:ietf:params:scim:schemas:idcs:extension:custom:User");
            String stored = extension == null ? null : extension.getString("fusabaseClaims", null);
            JsonObject claims = Json.createObjectBuilder().build();
            if (stored != null && !stored.isBlank()) {
                // Reverses toFusabaseClaimsValue: {'role':'admin'} is read back as
                // {"role":"admin"}. A missing extension, a missing attribute or a blank stored
                // value all give an empty claims object.
                claims = Json.createReader(new StringReader(stored.replace('\'', '"'))).readObject();
            }
            return Json.createObjectBuilder()
                .add("uid", userId)
                .add("customClaims", claims)
                .build();
        }
    }

    private void patchFusabaseClaims(String userId, JsonObject customClaims) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();

        if (auth == null || auth.isBlank()) {
            throw idcsException("patchCustomUserClaims", "IDCS authentication token unavailable", 503);
        }

        // A SCIM "add" on a single-valued attribute replaces the stored value, so each call
        // overwrites the whole claim set rather than merging into it.
        JsonObject patchBody = Json.createObjectBuilder()
            .add("schemas", Json.createArrayBuilder()
                .add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
            .add("Operations", Json.createArrayBuilder()
                .add(Json.createObjectBuilder()
                    .add("op", "add")
                    .add("path", "urn:ietf:params:scim:schemas:idcs:extension:custom:User:fusabaseClaims")
                    .add("value", toFusabaseClaimsValue(customClaims))))
            .build();

        HttpRequest request = this.httpClients.newRequestBuilder(
                URI.create(this.handler.getDomainURL() + "/admin/v1/Users/" + encodePathSegment(userId)))
            .header("Content-Type", "application/scim+json")
            .header("Authorization", "Bearer " + auth)
            .method("PATCH", HttpRequest.BodyPublishers.ofString(patchBody.toString(), StandardCharsets.UTF_8))
            .build();

        sendCustomClaimsRequest(request, "patchFusabaseClaims", 200);

        return;
    }

    /**
     * Custom claims are stored as one string attribute: the JSON text with every double quote
     * turned into a single quote, e.g. {"role":"admin"} becomes {'role':'admin'}. Apostrophes are
     * first written as JSON unicode escapes, so getCustomUserClaims can swap the quotes back
     * without breaking the JSON.
     */
    private static String toFusabaseClaimsValue(JsonObject customClaims) {
        return customClaims.toString().replace("'", "\\u0027").replace('"', '\'');
    }

    /**
     * The body is parsed even on failure, so a non-JSON error body ends in a parsing exception.
     */
    private JsonObject sendCustomClaimsRequest(HttpRequest request, String operation, int expectedStatus) throws IDCSException, IOException, InterruptedException {
        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            JsonObject responseJson = reader.readObject();
            if (statusCode == expectedStatus) {
                return responseJson;
            }
        }

        throw idcsException(operation, "IDCS request failed", statusCode);
    }

    public String findGroupId(String displayName) throws IDCSException, IOException, InterruptedException {
        return findResourceId(
                "findGroupId",
                "Groups",
                "displayName eq \"" + escapeScimStringLiteral(displayName) + "\"",
                "id,displayName");
    }

    /**
     * count=1 keeps the response small. totalResults still reports every matching user.
     */
    public int getGroupMemberCount(String groupId) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("getGroupMemberCount", "IDCS authentication token unavailable", 503);
        }

        String filter = "groups.value eq \"" + escapeScimStringLiteral(groupId) + "\"";
        String reqURL = this.handler.getDomainURL() + "/admin/v1/Users?filter="
                + URLEncoding.encode(filter) + "&count=1";
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .header("Accept", "application/scim+json")
                .GET()
                .build();

        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            JsonObject responseJson = reader.readObject();
            if (statusCode == 200) {
                return responseJson.getInt("totalResults");
            }
        }

        throw idcsException("getGroupMemberCount", "IDCS request failed", statusCode);
    }

    public JsonObject deleteGroup(String groupName) throws IDCSException, IOException, InterruptedException {
        String groupId = findGroupId(groupName);
        if (groupId == null) {
            throw idcsException("deleteGroup", "IDCS request failed", 404);
        }

        String auth = getAuthorization();

        if (auth == null) {
            throw idcsException("deleteGroup", "IDCS authentication token unavailable", 503);
        }

        // forceDelete=true is sent so the delete is not refused because of existing references.
        // Only 204 counts as success.
        String reqURL = this.handler.getDomainURL() + "/admin/v1/Groups/" + encodePathSegment(groupId) + "?forceDelete=true";
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .DELETE()
                .build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());

        if (response.statusCode() == 204) {
            return Json.createObjectBuilder().add("status", 204).add("success", 1).build();
        }

        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            responseJson = reader.readObject();
        }

        throw idcsException("deleteGroup", "IDCS request failed", response.statusCode());
    }
    /**
     * Providers without an "id" are skipped.
     */
    public JsonArray getIdentityProviderIds(String projectId) throws IDCSException {
        JsonArrayBuilder providerIds = Json.createArrayBuilder();
        for (JsonValue providerValue : getIdentityProviders(projectId)) {
            JsonObject provider = providerValue.asJsonObject();
            if (provider.containsKey("id")) {
                providerIds.add(provider.getString("id"));
            }
        }
        return providerIds.build();
    }

    /**
     * Every failure of listIdentityProviders arrives here as null and is reported as 500.
     */
    public JsonArray getIdentityProviders(String projectId) throws IDCSException {
        JsonObject providers = listIdentityProviders(projectId, false);
        if (providers != null && providers.containsKey("Resources")) {
            return providers.getJsonArray("Resources");
        }

        throw idcsException("getIdentityProviders", "IDCS request failed", 500);
    }

    public JsonArray getSelfRegistrationProfileDefaultGroupIds(String profileId)
            throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("getSelfRegistrationProfileDefaultGroupIds", "IDCS authentication token unavailable", 503);
        }

        // Only defaultGroups is requested. Entries that are not objects, or whose "value" is not a
        // string, are skipped, and a missing list gives an empty array.
        String reqURL = this.handler.getDomainURL() + "/admin/v1/SelfRegistrationProfiles/"
                + encodePathSegment(profileId) + "?attributes=defaultGroups";
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
                .build();

        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            JsonObject profile = reader.readObject();
            if (statusCode != 200) {
                throw idcsException("getSelfRegistrationProfileDefaultGroupIds", "IDCS request failed", statusCode);
            }

            JsonArray defaultGroups = profile.getJsonArray("defaultGroups");
            if (defaultGroups == null) {
                return Json.createArrayBuilder().build();
            }

            JsonArrayBuilder groupIds = Json.createArrayBuilder();
            for (JsonValue defaultGroup : defaultGroups) {
                if (defaultGroup.getValueType() == JsonValue.ValueType.OBJECT) {
                    JsonObject group = defaultGroup.asJsonObject();
                    if (group.containsKey("value") && group.get("value").getValueType() == JsonValue.ValueType.STRING) {
                        groupIds.add(group.getString("value"));
                    }
                }
            }
            return groupIds.build();
        }
    }

    public void updateIdentityProviderGroupAssignment(String providerId, String groupId, boolean assign)
            throws IDCSException, IOException, InterruptedException {
        updateIdentityProviderGroupAssignment(providerId, false, groupId, assign);
    }

    public void updateIdentityProviderGroupAssignment(
            String providerId, boolean samlProvider, String groupId, boolean assign)
            throws IDCSException, IOException, InterruptedException {
        // SAML providers keep the JIT group list as a core attribute. Social providers keep it in
        // the social extension, so the full extension path is needed.
        updateGroupAssignment(
                "updateIdentityProviderGroupAssignment",
                "IdentityProviders",
                providerId,
                samlProvider
                        ? "jitUserProvAssignedGroups"
                        : "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:jitProvAssignedGroups",
                groupId,
                assign);
    }

    public void updateSelfRegistrationProfileGroupAssignment(String profileId, String groupId, boolean assign)
            throws IDCSException, IOException, InterruptedException {
        updateGroupAssignment(
                "updateSelfRegistrationProfileGroupAssignment",
                "SelfRegistrationProfiles",
                profileId,
                "defaultGroups",
                groupId,
                assign);
    }

    /**
     * Shared PATCH used for identity provider JIT groups and self-registration default groups.
     * Assigning adds {"value": groupId} to the multi-valued attribute. Removing uses a filtered
     * path such as defaultGroups[value eq "g1"].
     */
    private void updateGroupAssignment(
            String operationName, String resourceType, String resourceId, String groupPath,
            String groupId, boolean assign)
            throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException(operationName, "IDCS authentication token unavailable", 503);
        }

        JsonArrayBuilder operations = Json.createArrayBuilder();
        JsonObjectBuilder operation = Json.createObjectBuilder()
                .add("op", assign ? "add" : "remove");
        if (assign) {
            operation.add("path", groupPath);
            operation.add("value", Json.createArrayBuilder().add(
                    Json.createObjectBuilder().add("value", groupId)));
        } else {
            operation.add("path", groupPath + "[value eq \"" + escapeScimStringLiteral(groupId) + "\"]");
        }
        operations.add(operation);

        // Assigning to either JIT group attribute also sets the matching *GroupStaticListEnabled
        // flag to true in the same request. Removing leaves the flag as it is.
        if (assign && "jitUserProvAssignedGroups".equals(groupPath)) {
            operations.add(Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "jitUserProvGroupStaticListEnabled")
                    .add("value", true));
        } else if (assign && "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:jitProvAssignedGroups".equals(groupPath)) {
            operations.add(Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:jitProvGroupStaticListEnabled")
                    .add("value", true));
        }

        JsonObject requestBody = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
                .add("Operations", operations)
                .build();

        String requestUrl = this.handler.getDomainURL() + "/admin/v1/" + resourceType + "/" + encodePathSegment(resourceId);
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(requestUrl))
                .header("Content-Type", "application/scim+json")
                .header("Authorization", "Bearer " + auth)
                .method("PATCH", HttpRequest.BodyPublishers.ofString(requestBody.toString(), StandardCharsets.UTF_8))
                .build();

        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream responseBody = response.body()) {
            int statusCode = response.statusCode();
            // A 409 on assign and a 404 on remove count as success, so repeating an assignment or
            // removal changes nothing and does not throw.
            if (statusCode == 200 || assign && statusCode == 409 || !assign && statusCode == 404) {
                return;
            }
        }

        throw idcsException(operationName, "IDCS request failed", response.statusCode());
    }

    public JsonObject addUserToGroup(String groupId, String userId) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("addUserToGroup", "IDCS authentication token unavailable", 503);
        }

        JsonObject jsonBody = Json.createObjectBuilder()
        .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
        .add("Operations", Json.createArrayBuilder().add(
            Json.createObjectBuilder()
                .add("op", "add")
                .add("path", "members")
                .add("value", Json.createArrayBuilder().add(
                    Json.createObjectBuilder()
                        .add("value", userId)
                        .add("type", "User")
                ))
        ))
        .build();
        String reqURL = this.handler.getDomainURL() + "/admin/v1/Groups/" + encodePathSegment(groupId);
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
        .header("Content-Type", "application/scim+json")
        .header("Authorization", "Bearer " + auth)
        .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8))
        .build();
        JsonObject responseJson = null;
        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            responseJson = reader.readObject();
            if (statusCode == 200) {
                return responseJson;
            }
        }

        throw idcsException("addUserToGroup", "IDCS request failed", statusCode);
    }

    /**
     * Example path: members[value eq "u1"]. Only 200 counts as success.
     */
    public JsonObject removeUserFromGroup(String groupId, String userId) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("removeUserFromGroup", "IDCS authentication token unavailable", 503);
        }

        JsonObject jsonBody = Json.createObjectBuilder()
        .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
        .add("Operations", Json.createArrayBuilder().add(
            Json.createObjectBuilder()
                .add("op", "remove")
                .add("path", "members[value eq \"" + escapeScimStringLiteral(userId) + "\"]")
        ))
        .build();
        String reqURL = this.handler.getDomainURL() + "/admin/v1/Groups/" + encodePathSegment(groupId);
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
        .header("Content-Type", "application/scim+json")
        .header("Authorization", "Bearer " + auth)
        .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8))
        .build();
        JsonObject responseJson = null;
        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            responseJson = reader.readObject();
            if (statusCode == 200) {
                return responseJson;
            }
        }

        throw idcsException("removeUserFromGroup", "IDCS request failed", statusCode);
    }

    /**
     * Returns the id of the first matching resource, or null when there are none. The attributes
     * parameter keeps the response small.
     */
    private String findResourceId(String operation, String resource, String filter, String attributes)
            throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException(operation, "IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL()
                + "/admin/v1/" + resource + "?filter=" + URLEncoding.encode(filter)
                + "&attributes=" + URLEncoding.encode(attributes);

        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
                .build();

        HttpResponse<InputStream> response = this.httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            JsonObject responseJson = reader.readObject();
            if (statusCode == 200) {
                JsonArray resources = responseJson.getJsonArray("Resources");
                return resources.isEmpty() ? null : resources.getJsonObject(0).getString("id");
            }
        }

        throw idcsException(operation, "IDCS request failed", statusCode);
    }

    /**
     * Returns the console record built by convertIDCSUserData.
     */
    public JsonObject getUser(String id) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();

        if (auth == null) {
            throw idcsException("getUser", "IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL() + "/admin/v1/Users/" + encodePathSegment(id);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
                .build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return convertIDCSUserData(responseJson);
        }

        throw idcsException("getUser", "Unable to retrieve profile", statusCode);
    }

    public JsonObject deleteUser(String id) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();

        if (auth == null) {
            throw idcsException("deleteUser", "IDCS authentication token unavailable", 503);
        }

        // forceDelete=true is sent. Only 204 counts as success.
        String reqURL = this.handler.getDomainURL() + "/admin/v1/Users/" + encodePathSegment(id) + "?forceDelete=true";

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .DELETE()
                .build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();

        try (InputStream responseBody = response.body()) {
            if (statusCode == 204) {
                return Json.createObjectBuilder().add("status", 204).add("success", 1).build();
            }
        }

        throw idcsException("deleteUser", "IDCS request failed", statusCode);
    }

    public JsonObject sendPasswordResetEmail(String username) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("sendPasswordResetEmail", "IDCS authentication token unavailable", 503);
        }

        String parts[] = username.split("@");

        String reqURL = this.handler.getDomainURL() + "/admin/v1/MePasswordResetRequestor";
        String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:MePasswordResetRequestor"};
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject jsonBody = Json.createObjectBuilder().add("userName", username).add("notificationType", "email")
                .add("notificationEmailAddress", "****@" + parts[1]).add("schemas", jsonArray).build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        if (statusCode == 201) {
            return Json.createObjectBuilder().add("status", 201).add("success", 1).build();
        }

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        throw idcsException("sendPasswordResetEmail", "Unable to reset IDCS user password", statusCode);
    }

    /**
     * verifyCode, resetPassword and verifyEmail each POST the token to a single IDCS resource, and
     * only 201 counts as success.
     */
    public JsonObject verifyCode(String token) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("verifyCode", "IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL() + "/admin/v1/UserTokenValidator";

        String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:UserTokenValidator"};
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonArray).add("token", token).build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        JsonObject responseJson = reader.readObject();
        reader.close();

        if (statusCode == 201) {
            return responseJson;
        }

        throw idcsException("verifyCode", "Unable to verify code", statusCode);
    }

    public JsonObject resetPassword(String token, String password) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("resetPassword", "IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL() + "/admin/v1/MePasswordResetter";

        String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:MePasswordResetter"};
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonArray).add("token", token)
                .add("password", password).build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        JsonObject responseJson;

        try (InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody)) {
            responseJson = reader.readObject();
        }

        if (statusCode == 201) {
            return responseJson;
        }

        throw idcsException("resetPassword", "Unable to reset password", statusCode);
    }

    public JsonObject verifyEmail(String token) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("verifyEmail", "IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL() + "/admin/v1/MeEmailVerified";

        String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:MeEmailVerified"};
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonArray).add("token", token).build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        JsonObject responseJson = reader.readObject();
        reader.close();

        if (statusCode == 201) {
            return responseJson;
        }

        throw idcsException("verifyEmail", "Unable to verify code", statusCode);
    }

    public JsonObject updateUser(String id, JsonObject newData) throws IDCSException, IOException, InterruptedException {
        // getUser throws for any non-200 status, so a missing user ends here with getUser's error.
        JsonObject oldData = getUser(id);

        if (oldData == null) {
            throw idcsException("updateUser", "Unable to update profile", 500);
        }

        String auth = getAuthorization();

        if (auth == null) {
            throw idcsException("updateUser", "IDCS authentication token unavailable", 503);
        }

        String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();
        if (newData.containsKey("FIRST_NAME")) {
            JsonObject op1 = Json.createObjectBuilder().add("op", "replace").add("path", "name.givenName")
                    .add("value", newData.getString("FIRST_NAME")).build();
            operationBuilder.add(op1);
        }
        if (newData.containsKey("LAST_NAME")) {
            JsonObject op2 = Json.createObjectBuilder().add("op", "replace").add("path", "name.familyName")
                    .add("value", newData.getString("LAST_NAME")).build();
            operationBuilder.add(op2);
        }
        // DISPLAY_NAME is split at the first space: "Ada King Lovelace" gives givenName "Ada" and
        // familyName "King Lovelace". "Ada" gives only a givenName. These operations come after
        // the FIRST_NAME/LAST_NAME ones, and SCIM applies operations in order, so they take effect
        // last.
        if (newData.containsKey("DISPLAY_NAME")) {
            String displayName = newData.getString("DISPLAY_NAME").trim();
            int separator = displayName.indexOf(' ');
            String firstName = separator == -1 ? displayName : displayName.substring(0, separator);
            JsonObject firstNameOperation = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "name.givenName")
                    .add("value", firstName)
                    .build();
            operationBuilder.add(firstNameOperation);
            if (separator != -1) {
                String lastName = displayName.substring(separator + 1).trim();
                if (!lastName.isEmpty()) {
                    JsonObject lastNameOperation = Json.createObjectBuilder()
                            .add("op", "replace")
                            .add("path", "name.familyName")
                            .add("value", lastName)
                            .build();
                    operationBuilder.add(lastNameOperation);
                }
            }
        }
        // convertIDCSUserData gives "" when the user has no phone number, and in that case the
        // number is added rather than replaced. The old record is fetched first only to make this
        // choice.
        if (newData.containsKey("PHONENUMBER")) {
            String phoneOperation = "replace";
            if (oldData.getString("PHONENUMBER").isEmpty()) {
                phoneOperation = "add";
            }
            JsonObject phoneOperationJson = Json.createObjectBuilder().add("op", phoneOperation)
                    .add("path", "phoneNumbers")
                    .add("value",
                            Json.createArrayBuilder().add(Json.createObjectBuilder()
                                    .add("value", newData.getString("PHONENUMBER")).add("type", "home").build())
                                    .build())
                    .build();
            operationBuilder.add(phoneOperationJson);
        }
        // PHONENUMBERS replaces the whole list and comes after the single PHONENUMBER operation,
        // so it wins when both are given.
        if (newData.containsKey("PHONENUMBERS")) {
            JsonObject op = Json.createObjectBuilder().add("op", "replace").add("path", "phoneNumbers")
                    .add("value", newData.getJsonArray("PHONENUMBERS")).build();
            operationBuilder.add(op);
        }
        if (newData.containsKey("PHOTOS")) {
            JsonObject op = Json.createObjectBuilder().add("op", "replace").add("path", "photos")
                    .add("value", newData.getJsonArray("PHOTOS")).build();
            operationBuilder.add(op);
        }
        JsonArray operation = operationBuilder.build();

        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation)
                .build();

        String reqURL = this.handler.getDomainURL() + "/admin/v1/Users/" + encodePathSegment(id);

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL)).method(
                "PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return convertIDCSUserData(responseJson);
        }

        throw idcsException("updateUser", "Unable to update profile", statusCode);
    }

    public JsonObject changePassword(String id, String oldPassword, String password)
            throws IDCSException, IOException, InterruptedException {

        String auth = getAuthorization();

        if (auth == null) {
            throw idcsException("changePassword", "IDCS authentication token unavailable", 503);
        }

        String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:UserPasswordChanger"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas)
                .add("oldPassword", oldPassword).add("password", password).build();

        String reqURL = this.handler.getDomainURL() + "/admin/v1/UserPasswordChanger/" + encodePathSegment(id);

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .PUT(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();

        // Both 200 and 204 count as success.
        if (statusCode == 200 || statusCode == 204) {
            return Json.createObjectBuilder().add("success", 1).build();
        } else {
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            reader.readObject();
            reader.close();

            throw idcsException("changePassword", "Unable to change password", statusCode);
        }
    }

    /**
     * Failures here are thrown without the warning that idcsException writes. Only the status is
     * logged.
     */
    public JsonObject revokeRefreshTokens(String userId)
            throws IDCSException, IOException, InterruptedException {

        String auth = getAuthorization();

        if (auth == null) {
            throw new IDCSException("IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL() + "/oauth2/v1/revoke";

        Map<String, String> headers = Map.of(
                "Accept", "application/json",
                "Cache-Control", "no-cache, no-store, must-revalidate",
                "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        // The user id is form-encoded into the body as user_id=....
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(
                        "user_id=" + URLEncoder.encode(userId, StandardCharsets.UTF_8),
                        StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());

        int statusCode = response.statusCode();

        log.info("IDCS revoke refresh tokens response status=" + statusCode);

        if (statusCode == 200) {
            return Json.createObjectBuilder().add("success", 1).build();
        } else {
            throw new IDCSException("revokeRefreshTokens::Unable to revoke refresh tokens!", statusCode);
        }
    }

    /**
     * The status is set through the UserStatusChanger resource with a PUT. Only 200 counts as
     * success.
     */
    public JsonObject changeAccountStatus(boolean newStatus, String id)
            throws IDCSException, IOException, InterruptedException {

        String auth = getAuthorization();

        if (auth == null) {
            throw idcsException("changeAccountStatus", "IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL() + "/admin/v1/UserStatusChanger/" + encodePathSegment(id);
        String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:UserStatusChanger"};
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject jsonBody = Json.createObjectBuilder().add("active", newStatus).add("schemas", jsonArray).build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .PUT(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();

        if (statusCode == 200) {
            return Json.createObjectBuilder().add("status", 200).add("success", 1).build();
        }

        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        throw idcsException("changeAccountStatus", "IDCS request failed", statusCode);
    }

    public JsonObject searchUsers(int startIndex, int count, String value, boolean enterprise, String projectId)
            throws IDCSException, IOException, InterruptedException {
        return searchUsers(startIndex, count, value, enterprise, projectId, null, null);
    }

    public JsonObject searchUsers(int startIndex, int count, String value, boolean enterprise,
            String projectId, String sortBy, String sortOrder)
            throws IDCSException, IOException, InterruptedException {
        // Sort arguments are checked before any token or request, and sortOrder is only accepted
        // together with sortBy.
        if (sortBy != null && !isSupportedUserSortField(sortBy)) {
            throw new IllegalArgumentException("Unsupported sortBy field");
        }
        if (sortOrder != null && !isSupportedSortOrder(sortOrder)) {
            throw new IllegalArgumentException("Unsupported sortOrder value");
        }
        if (sortBy == null && sortOrder != null) {
            throw new IllegalArgumentException("sortOrder requires sortBy");
        }

        String auth = getAuthorization();

        if (auth == null) {
            throw idcsException("searchUsers", "IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL() + "/admin/v1/Users/.search";
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:SearchRequest" };
        // The MFA and social extensions are requested because convertIDCSUserData reads them for
        // mfaFactors and PROVIDER.
        String[] attributes = { "urn:ietf:params:scim:schemas:oracle:idcs:extension:socialAccount:User",
                "urn:ietf:params:scim:schemas:oracle:idcs:extension:mfa:User",
                "id",
                "ocid",
                "emails",
                "phoneNumbers",
                "name",
                "active",
                "meta",
                "groups" };

        JsonObjectBuilder jsonBodyBuilder = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder(Arrays.asList(schemas)).build())
                .add("attributes", Json.createArrayBuilder(Arrays.asList(attributes)).build());
        // Either value being -1 leaves out paging, so IDCS uses its own defaults.
        if (count != -1 && startIndex != -1) {
            jsonBodyBuilder.add("startIndex", startIndex).add("count", count);
        }
        if (sortBy != null) {
            jsonBodyBuilder.add("sortBy", sortBy);
            if (sortOrder != null) {
                jsonBodyBuilder.add("sortOrder", sortOrder);
            }
        }
        String userFilter = null;
        // value must not be null. "*" means no text filter. Any other value is matched by prefix
        // on userName, ocid, id, displayName and phoneNumbers.
        if (!value.equals("*")) {
            String escapedValue = escapeScimStringLiteral(value);
            userFilter = "userName sw \"" + escapedValue + "\" "
                                        + "or ocid sw \"" + escapedValue + "\" "
                                        + "or id sw \"" + escapedValue + "\" "
                                        + "or displayName sw \"" + escapedValue + "\" "
                                        + "or phoneNumbers sw \"" + escapedValue + "\"";
        }
        // Enterprise searches are limited to the project's user group, and a missing group is
        // reported as 404. Example: groups.value eq "g1" and (userName sw "ad" or ...).
        if (enterprise) {
            String groupId = findGroupId(IDCSClient.projectResourceName(projectId, "usergroup"));
            if (groupId == null) {
                throw idcsException("searchUsers", "IDCS request failed", 404);
            }

            String groupFilter = "groups.value eq \"" + escapeScimStringLiteral(groupId) + "\"";
            jsonBodyBuilder.add("filter", userFilter == null ? groupFilter : groupFilter + " and (" + userFilter + ")");
        } else if (userFilter != null) {
            jsonBodyBuilder.add("filter", userFilter);
        }
        JsonObject jsonBody = jsonBodyBuilder.build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return Json.createObjectBuilder()
                    .add("users", convertAllUsersData(responseJson.getJsonArray("Resources")))
                    .add("totalResults", responseJson.getInt("totalResults"))
                    .add("startIndex", responseJson.getInt("startIndex"))
                    .add("itemsPerPage", responseJson.getInt("itemsPerPage"))
                    .build();
        }
        throw idcsException("searchUsers", "IDCS request failed", statusCode);

    }

    /**
     * Sort fields and orders come from fixed allow-lists, so only known values reach the request.
     */
    public static boolean isSupportedUserSortField(String sortBy) {
        return sortBy != null && SUPPORTED_USER_SORT_FIELDS.contains(sortBy);
    }

    public static boolean isSupportedSortOrder(String sortOrder) {
        return sortOrder != null && SUPPORTED_SORT_ORDERS.contains(sortOrder);
    }

    /**
     * Backslashes must be escaped before quotes. Doing quotes first would double the backslashes
     * those escapes add. Example: a"b\c becomes a\"b\\c, ready to sit inside a quoted SCIM filter
     * literal.
     */
    private static String escapeScimStringLiteral(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * "." and ".." are rejected because URI normalisation treats them as dot segments, so they
     * would address the parent collection instead of a resource.
     */
    private static String encodePathSegment(String value) throws IDCSException {
        if (".".equals(value) || "..".equals(value)) {
            throw new IDCSException("Invalid IDCS user identifier", 400, "encodePathSegment");
        }

        // In a path a '+' is a literal plus, not a space, so any '+' in the encoded result is
        // rewritten to %20.
        return URLEncoding.encode(value).replace("+", "%20");
    }

    /**
     * Returns null when there is no token, on a non-200 status, or on any exception, so callers
     * cannot tell these cases apart. With includeLocal the filter becomes: type eq "LOCAL" or
     * tags[key eq "projectId" and value eq "p1"].
     */
    private JsonObject listIdentityProviders(String projectId, boolean includeLocal) {
        String auth = getAuthorization();

        if (auth == null) {
            return null;
        }

        String projectTagFilter = "tags[key eq \"projectId\" and value eq " +
                "\"" + escapeScimStringLiteral(projectId) + "\"]";
        String filter = includeLocal ?
                "type eq \"LOCAL\" or " + projectTagFilter
                : projectTagFilter;

        String reqURL = this.handler.getDomainURL() + "/admin/v1/IdentityProviders?filter=" +
                URLEncoding.encode(filter);
        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
                .build();
        try {
            JsonObject responseJson = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            if (statusCode == 200) {
                JsonReader reader = Json.createReader(responseBody);
                responseJson = reader.readObject();
                reader.close();
            }

            return responseJson;
        }

        catch (Exception e) {
            return null;
        }

    }

    /**
     * Looks up the rule by exact name, keeps the first match in IdpRule for searchInIdpRule, and
     * throws a 404 when no rule matches.
     */
    private JsonObject listRules(String idpRuleName) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("listRules", "IDCS authentication token unavailable", 503);
        }

        String filter = "name eq " + IDCSClient.scimFilterLiteral(idpRuleName);
        String reqURL = this.handler.getDomainURL() + "/admin/v1/Rules?filter=" + URLEncoding.encode(filter) +
                "&count=1";

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
                .build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();

        try (InputStream responseBody = response.body();
             JsonReader reader = Json.createReader(responseBody)) {

            JsonObject responseJson = reader.readObject();
            if (statusCode == 200) {
                JsonArray rules = responseJson.getJsonArray("Resources");
                if (rules == null || rules.isEmpty()) {
                    throw idcsException("listRules", "IDCS request failed", 404);
                }
                this.IdpRule = rules.getJsonObject(0);
                return this.IdpRule;
            }
        }

        throw idcsException("listRules", "IDCS request failed", statusCode);
    }

    /**
     * Uses the cached rule when one is present, and listRules otherwise. It returns true only when
     * the id appears in the rule entry for this type. A type with no entry gives a 500.
     */
    private boolean searchInIdpRule(String type, String name, String idpRuleName)
        throws IDCSException, IOException, InterruptedException {
        JsonObject rules = (this.IdpRule == null) ? listRules(idpRuleName) : this.IdpRule;
        String IDPType = SUPPORTED_LOGIN_TYPES.get(type);
        JsonArray value = normalizeIdentityProviderRuleReturns(rules.getJsonArray("return"));

        int j = -1;
        for (int i = 0; i < value.size(); i++) {
            JsonObject socialIdp = value.getJsonObject(i);
            if (socialIdp.getString("name").equals(IDPType)) {
                j = i;
                break;
            }
        }
        if (j == -1) {
            throw idcsException("searchInIdpRule", "IDCS request failed", 500);
        }

        // The entry's value is a JSON array stored as a string, e.g. "[\"id1\",\"id2\"]", so it is
        // parsed before searching.
        String socialIdpValueString = value.getJsonObject(j).getString("value");
        JsonReader jsonReader = Json.createReader(new java.io.StringReader(socialIdpValueString));
        JsonArray socialIdpValue = jsonReader.readArray();
        boolean found = false;
        for (int i = 0; i < socialIdpValue.size(); i++) {
            String v = socialIdpValue.getString(i);
            if (v.equals(name)) {
                found = true;
                break;
            }

        }

        return found;
    }

    /**
     * Lists the project's providers plus the local one, keyed by standard name. Pass sMethod "ALL"
     * for all of them, or a method name to keep only the provider whose partner name matches.
     * "active" comes from the login rule because the provider record does not carry it.
     */
    public JsonObject getIdentityProvider(String sMethod, String type, String projectId, String projectName)
            throws IDCSException {
        JsonObjectBuilder respBuilder = Json.createObjectBuilder();
        JsonObject allIp = listIdentityProviders(projectId, true);
        if (allIp == null) {
            throw idcsException("getIdentityProvider", "IDCS request failed", 500);
        }
        JsonArray arr = allIp.getJsonArray("Resources");

        for (JsonValue idpValue : arr) {
            JsonObject idp = idpValue.asJsonObject();
            JsonObjectBuilder idpDetailBuilder = Json.createObjectBuilder();
            String partnerName = idp.getString("partnerName");
            String idpType = idp.getString("type");
            if (!sMethod.equals("ALL") && !partnerName.equals(identityProviderName(sMethod, projectId, projectName))) {
                continue;
            }
            switch (idpType) {
                    case "SOCIAL":

                    // Social providers are kept only if they are custom OIDC ones or one of this
                    // project's built-in social providers.
                    if (!partnerName.startsWith("oidc_") && !isProjectSocialProvider(partnerName, projectId, projectName)) {
                        continue;
                    }
                    // "csSet" only reports whether a consumer secret is present. The secret itself
                    // is never returned.
                    idpDetailBuilder.add("id", idp.getString("id"))
                            .add("ci",
                                    idp.getJsonObject(
                                            "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                            .getString("consumerKey"))
                            .add("csSet", isConfigured(idp.getJsonObject(
                                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                    .getString("consumerSecret", null)));

                    if (idp.getJsonObject(
                            "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                            .containsKey("discoveryUrl")) {
                        idpDetailBuilder.add("discoveryUrl",
                                idp.getJsonObject(
                                        "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                        .getString("discoveryUrl"));
                    }
                    break;
                case "SAML":


                    if (!partnerName.startsWith("saml_")) {
                        continue;
                    }
                    // The stored certificate is bare base64 and is returned in PEM form.
                    idpDetailBuilder.add("id", idp.getString("id"))
                            .add("SSOurl", idp.getString("idpSsoUrl"))
                            .add("certificate", toPemFormat(idp.getString("signingCertificate")))
                            .add("entityID", idp.getString("partnerProviderId"))
                            .add("name", idp.getString("partnerName"));

                    break;
                case "LOCAL":


                    // Of the local providers, only the username-password one is listed, with empty
                    // client fields.
                    if (!partnerName.equals("Username-Password")) {
                        continue;
                    }
                    idpDetailBuilder.add("id", idp.getString("id"))
                            .add("ci", "")
                            .add("cs", "");
                    break;
                default:
                    continue;

            }
        //active is not part of the IDCS IDP response, we need to check the rule to see if it's active or not
        // and add it to respBuilder
        int i = 0;
        try{
         // Any failure while reading the rule, including a missing entry for the type, is reported
         // as a 500.
         boolean found = searchInIdpRule(idpType, idp.getString("id"), projectIdpRuleName(projectId));
            i = found ? 1 : 0;
        }
    catch(Exception e)
    {
        throw idcsException("searchInIdpRule", "IDCS request failed", 500);
    }

    idpDetailBuilder.add("active",i);
    partnerName = standardIdentityProviderName(partnerName, projectId, projectName);
    respBuilder.add(partnerName, idpDetailBuilder.build());
}
        return respBuilder.build();
    }

    /**
     * Console keys for the built-in providers and the local login.
     */
    private static final Map<String, String> IDP_STANDARD_NAME = Map.ofEntries(
            Map.entry("google-idcs", "google"),
            Map.entry("facebook-idcs", "facebook"),
            Map.entry("github-idcs", "github"),
            Map.entry("Username-Password", "epw")
    );

    private static final Map<String, String> SOCIAL_IDP_DISPLAY_NAMES = Map.ofEntries(
            Map.entry("google-idcs", "Google"),
            Map.entry("facebook-idcs", "Facebook"),
            Map.entry("github-idcs", "GitHub")
    );


    /**
     * Builds the partner name stored in IDCS for a provider of this project, e.g. "google-idcs"
     * with project "Shop" and id "1234567890abcdef" gives "Google - Shop - 12345678". Any other
     * method name, such as "Username-Password", is returned as it is.
     */
    private static String identityProviderName(String sMethod, String projectId, String projectName) {
        String prefix;
        if (SOCIAL_IDP_DISPLAY_NAMES.containsKey(sMethod)) {
            prefix = SOCIAL_IDP_DISPLAY_NAMES.get(sMethod) + " - ";
        } else if (sMethod.startsWith("saml_") || sMethod.startsWith("oidc_")) {
            prefix = sMethod + " - ";
        } else {
            return sMethod;
        }

        // projectId must have at least PROJECT_ID_SUFFIX_LENGTH (8) characters, or substring
        // throws.
        String projectIdSuffix = " - " + projectId.substring(0, PROJECT_ID_SUFFIX_LENGTH);
        // The project name is cut so the whole name fits in 100 characters. With "Google - " (9)
        // and " - 12345678" (11), at most 80 characters of the project name are kept. A
        // saml_/oidc_ prefix longer than 89 characters makes this negative, and the substring
        // below then throws.
        int maximumProjectNameLength = MAX_IDENTITY_PROVIDER_NAME_LENGTH - prefix.length() - projectIdSuffix.length();
        return prefix
                + projectName.substring(0, Math.min(projectName.length(), maximumProjectNameLength))
                + projectIdSuffix;
    }

    /**
     * True when partnerName is the generated name of one of the three built-in social providers
     * for this project and project name.
     */
    private static boolean isProjectSocialProvider(String partnerName, String projectId, String projectName) {
        return SOCIAL_IDP_DISPLAY_NAMES.keySet().stream()
                .anyMatch(sMethod -> partnerName.equals(identityProviderName(sMethod, projectId, projectName)));
    }

    /**
     * Maps a stored partner name back to the console key: "Google - Shop - 12345678" gives
     * "google", "saml_corp - Shop - 12345678" gives "saml_corp", and "Username-Password" gives
     * "epw". Any other name gives null.
     */
    private static String standardIdentityProviderName(String partnerName, String projectId, String projectName) {
        for (String sMethod : SOCIAL_IDP_DISPLAY_NAMES.keySet()) {
            if (partnerName.equals(identityProviderName(sMethod, projectId, projectName))) {
                return IDP_STANDARD_NAME.get(sMethod);
            }
        }

        if (partnerName.startsWith("saml_") || partnerName.startsWith("oidc_")) {
            return customIdentityProviderName(partnerName, projectId, projectName);
        }

        return IDP_STANDARD_NAME.get(partnerName);
    }

    /**
     * Reverses identityProviderName for saml_/oidc_ names. The project name may have been cut
     * short when the name was built, so prefixes of it are tried from longest to shortest.
     * Example: "saml_corp - Shop - 12345678" loses " - 12345678", then " - Shop" matches, which
     * gives "saml_corp".
     */
    private static String customIdentityProviderName(String partnerName, String projectId, String projectName) {
        String projectIdSuffix = " - " + projectId.substring(0, PROJECT_ID_SUFFIX_LENGTH);
        // A name without this project's id suffix was not built for this project and is returned
        // unchanged.
        if (!partnerName.endsWith(projectIdSuffix)) {
            return partnerName;
        }

        String nameWithoutProjectId = partnerName.substring(0, partnerName.length() - projectIdSuffix.length());
        // Subtracting 3 leaves room for the " - " separator. When the remaining name is shorter
        // than that, the bound is zero or negative, the loop never runs and the name is returned
        // unchanged.
        int maximumProjectNameLength = Math.min(
                projectName.length(),
                nameWithoutProjectId.length() - 3);
        for (int projectNameLength = maximumProjectNameLength;
                projectNameLength > 0;
                projectNameLength--) {
            String projectNameSuffix = " - " + projectName.substring(0, projectNameLength);
            if (nameWithoutProjectId.endsWith(projectNameSuffix)) {
                return nameWithoutProjectId.substring(
                        0,
                        nameWithoutProjectId.length() - projectNameSuffix.length());
            }
        }

        return partnerName;
    }

    private static final String SAML_CLAIM_PREFIX = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/";
    private static final int MAX_IDENTITY_PROVIDER_NAME_LENGTH = 100;
    /**
     * Number of leading projectId characters used in generated provider names.
     */
    private static final int PROJECT_ID_SUFFIX_LENGTH = 8;
    private static final String MFA_USER_EXTENSION = "urn:ietf:params:scim:schemas:oracle:idcs:extension:mfa:User";

    private static String projectIdpRuleName(String projectId) {
        return IDCSClient.projectResourceName(projectId, "idpRule");
    }

    /**
     * Keeps every existing entry in its original order, then appends a default from
     * REQUIRED_IDP_RULE_RETURNS for each required name that is missing. For example, a rule
     * holding only SocialIDPs gains userChoice, LocalIDPs, SamlIDPs and X509IDPs. Lookups by type
     * can then always find their entry.
     */
    private static JsonArray normalizeIdentityProviderRuleReturns(JsonArray returns) {
        JsonArrayBuilder normalizedReturns = Json.createArrayBuilder();
        Set<String> returnNames = new HashSet<>();
        if (returns != null) {
            for (JsonValue returnValue : returns) {
                normalizedReturns.add(returnValue);
                // Entries that are not objects, or that have a blank name, are kept in the output
                // but do not count as present, so the default for that name is still appended.
                if (returnValue.getValueType() == JsonValue.ValueType.OBJECT) {
                    String name = returnValue.asJsonObject().getString("name", "");
                    if (!name.isBlank()) {
                        returnNames.add(name);
                    }
                }
            }
        }

        for (JsonObject requiredReturn : REQUIRED_IDP_RULE_RETURNS) {
            if (!returnNames.contains(requiredReturn.getString("name"))) {
                normalizedReturns.add(requiredReturn);
            }
        }
        return normalizedReturns.build();
    }

    /**
     * partnerName is always written. "add" on a single-valued attribute replaces it. SOCIAL needs
     * clientId, SAML needs ssoUrl, entityId and signingCertificate, and LOCAL needs active.
     */
    private void updateIdentityProviderDetails(String id, String type, JsonObject newData)
            throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("updateIdentityProviderDetails", "IDCS authentication token unavailable", 503);
        }

        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();

        operationBuilder.add(Json.createObjectBuilder()
                .add("op", "add")
                .add("path", "partnerName")
                .add("value", newData.getString("name"))
                .build());

        switch (type) {
            case "SOCIAL":
                operationBuilder.add(Json.createObjectBuilder()
                        .add("path",
                                "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:consumerKey")
                        .add("op", "replace")
                        .add("value", newData.getString("clientId"))
                        .build());
                if (newData.containsKey("clientSecret")) {
                    operationBuilder.add(Json.createObjectBuilder()
                            .add("op", "replace")
                            .add("path",
                                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:consumerSecret")
                            .add("value", newData.getString("clientSecret")).build());
                }
                if (newData.containsKey("discoveryUrl")) {
                    operationBuilder.add(Json.createObjectBuilder().add("op", "replace")
                            .add("path",
                                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:discoveryUrl")
                            .add("value", newData.getString("discoveryUrl"))
                            .build());
                }
                break;
            case "SAML":
                operationBuilder
                        .add(Json.createObjectBuilder().add("op", "replace").add("path", "idpSsoUrl")
                                .add("value", newData.getString("ssoUrl")));
                operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path", "partnerProviderId")
                        .add("value", newData.getString("entityId")));
                operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path", "signingCertificate")
                        .add("value", newData.getString("signingCertificate")).build());
                break;
            case "LOCAL":
                operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path", "enabled")
                        .add("value", newData.getInt("active") == 1)
                        .build());
                break;
            default:
                break;
        }

        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas)
                .add("Operations", operationBuilder.build())
                .build();

        String reqURL = this.handler.getDomainURL() + "/admin/v1/IdentityProviders/" + id;

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL)).method(
                "PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return;
        }
        throw idcsException("updateIdentityProviderDetails", "IDCS request failed", statusCode);
    }

    /**
     * Builds one of three bodies, chosen by name prefix: saml_ gives a SAML provider, oidc_ gives
     * a social provider with a discovery URL, and anything else gives a social provider whose
     * serviceProviderName is the given provider label. The required keys of IdpDetails are read
     * with getString, which throws when a key is missing.
     */
    private JsonObject addIdentityProvider(JsonObject IdpDetails, String provider, String name, String projectId)
            throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("addIdentityProvider", "IDCS authentication token unavailable", 503);
        }

        if (provider == null) {
            throw new IDCSException("Identity provider is missing Provider Name detail", 400,
                    "addIdentityProvider");
        }
        if (name == null)
            throw new IDCSException("Identity provider is missing Name detail", 400, "addIdentityProvider");

        JsonObject jsonBody;
        if (name.startsWith("saml_")) {
            // IDCS is sent the bare base64 body. The PEM markers and all whitespace are stripped.
            String CERTIFICATE = cleanPEMCertificate(IdpDetails.getString("certificate"));

            JsonArrayBuilder schemas = Json.createArrayBuilder()
                    .add("urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider");

            // JIT provisioning creates users on first login. Attribute updates, static group lists
            // and assertion-based groups start off.
            jsonBody = Json.createObjectBuilder()
                    .add("schemas", schemas)
                    .add("partnerName", name)
                    .add("tags", IDCSClient.projectTags(projectId))
                    .add("enabled", true)
                    .add("type", "SAML")
                    .add("partnerProviderId", IdpDetails.getString("entityID"))
                    .add("idpSsoUrl", IdpDetails.getString("SSOurl"))
                    .add("signingCertificate", CERTIFICATE)
                    .add("nameIdFormat", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress")
                    .add("authnRequestBinding", "Post")
                    .add("jitUserProvEnabled", true)
                    .add("jitUserProvCreateUserEnabled", true)
                    .add("jitUserProvAttributeUpdateEnabled", false)
                    .add("jitUserProvGroupStaticListEnabled", false)
                    .add("jitUserProvGroupAssertionAttributeEnabled", false)
                    .add("jitUserProvGroupAssignmentMethod", "Merge")
                    .add("signatureHashAlgorithm", "SHA-256")
                    .build();
        } else if (name.startsWith("oidc_")) {
            String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider",
                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider" };
            JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
            String clientId = IdpDetails.getString("clientId");
            String clientSecret = IdpDetails.getString("clientSecret");
            String discoveryUrl = IdpDetails.getString("discoveryUrl");
            if (clientId == null) {
                throw new IDCSException("OIDC Identity provider is missing clientId", 400,
                        "addIdentityProvider");
            }

            if (clientSecret == null) {
                throw new IDCSException("OIDC Identity provider is missing clientSecret", 400,
                        "addIdentityProvider");
            }

            if (discoveryUrl == null) {
                throw new IDCSException("OIDC Identity provider is missing discoveryUrl", 400,
                        "addIdentityProvider");
            }

            JsonObject oidcExtension = Json.createObjectBuilder()
                    .add("consumerKey", clientId)
                    .add("consumerSecret", clientSecret)
                    .add("discoveryUrl", discoveryUrl)
                    .add("serviceProviderName", "OpenID Connect")
                    .add("scopes", "openid email profile")
                    .add("accountLinkingEnabled", false)
                    .add("registrationEnabled", true)
                    .add("jitUserProvEnabled", true)
                    .add("jitUserProvCreateUserEnabled", true)
                    .add("socialJitProvisioningEnabled", true)
                    .add("jitProvGroupStaticListEnabled", false)
                    .build();

            jsonBody = Json.createObjectBuilder()
                    .add("schemas", jsonSchemas)
                    .add("enabled", true)
                    .add("partnerName", name)
                    .add("tags", IDCSClient.projectTags(projectId))
                    .add("type", "SOCIAL")
                    .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider", oidcExtension)
                    .build();
        }

        else {
            String clientId = IdpDetails.getString("clientId");
            String clientSecret = IdpDetails.getString("clientSecret");

            if (clientId == null) {
                throw new IDCSException("OIDC Identity provider is missing clientId", 400,
                        "addIdentityProvider");
            }
            if (clientSecret == null) {
                throw new IDCSException("OIDC Identity provider is missing clientSecret", 400,
                        "addIdentityProvider");
            }

            String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider",
                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider" };
            JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
            JsonObject operationJson = Json.createObjectBuilder().add("accountLinkingEnabled", false)
                    .add("consumerKey", clientId)
                    .add("consumerSecret", clientSecret)
                    .add("registrationEnabled", true).add("relayIdpParamMappings", Json.createArrayBuilder().build())
                    .add("socialJitProvisioningEnabled", true)
                    .add("jitProvGroupStaticListEnabled", false)
                    .add("autoRedirectEnabled", false)
                    .add("serviceProviderName", provider).build();

            // Only this branch takes "enabled" from the caller's "active" flag (missing counts as
            // 0). The other two always create the provider enabled.
            jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas)
                    .add("enabled", IdpDetails.getInt("active", 0) == 1)
                    .add("partnerName", name)
                    .add("tags", IDCSClient.projectTags(projectId)).add("type", "SOCIAL").add(
                            "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider", operationJson)
                    .build();
        }

        String reqURL = this.handler.getDomainURL() + "/admin/v1/IdentityProviders";

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonObject responseJson = null;

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        // The returned "active" is always 0. Activation in the login rule is a separate step done
        // by changeIdpPolicy.
        if (statusCode == 201) {
            JsonObjectBuilder idpResponseBuilder = Json.createObjectBuilder();
            if (name.startsWith("saml_")) {
                // Mappings are set only after the provider exists. If this step throws, the
                // exception propagates and the provider created above stays in place.
                configureSamlJitMappings(responseJson, auth);
                idpResponseBuilder.add("id", responseJson.getString("id"))
                        .add("idpSsoUrl", responseJson.getString("idpSsoUrl"))
                        .add("signingCertificate", responseJson.getString("signingCertificate"))
                        .add("providerId", responseJson.getString("partnerProviderId"))
                        .add("name", responseJson.getString("partnerName"));
            } else {
                if (name.startsWith("oidc_")) {
                    idpResponseBuilder.add("id", responseJson.getString("id"))
                            .add("clientId", responseJson.getJsonObject(
                                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                    .getString("consumerKey"))
                            .add("clientSecret", responseJson.getJsonObject(
                                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                    .getString("consumerSecret"))
                            .add("discoveryUrl",
                                    responseJson.getJsonObject(
                                            "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                            .getString("discoveryUrl"))
                            .add("active", 0).add("name", name);
                } else {
                    idpResponseBuilder.add("id", responseJson.getString("id"))
                            .add("clientId", responseJson.getJsonObject(
                                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                    .getString("consumerKey"))
                            .add("clientSecret", responseJson.getJsonObject(
                                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                    .getString("consumerSecret"))
                            .add("active", 0).add("name", name);
                }
            }
            return idpResponseBuilder.build();
        }

        throw idcsException("addIdentityProvider", "IDCS request failed", statusCode);

    }

    /**
     * The creation response may lack the reference to the provider's mapped-attributes resource.
     * In that case the provider is read again by id, and a 502 is thrown if the reference is still
     * missing.
     */
    private void configureSamlJitMappings(JsonObject provider, String auth)
            throws IDCSException, IOException, InterruptedException {
        String operation = "configureSamlJitMappings";
        JsonObject reference = provider.getJsonObject("jitUserProvAttributes");
        if (reference == null || reference.getString("value", "").isBlank()) {
            HttpRequest lookup = this.httpClients.newRequestBuilder(
                    URI.create(this.handler.getDomainURL() + "/admin/v1/IdentityProviders/"
                            + encodePathSegment(provider.getString("id"))))
                    .header("Authorization", "Bearer " + auth)
                    .header("Accept", "application/scim+json")
                    .GET()
                    .build();
            HttpResponse<InputStream> response = this.httpClients.httpClient()
                    .send(lookup, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                if (response.statusCode() != 200) {
                    throw idcsException(operation, "IDCS request failed", response.statusCode());
                }
                try (JsonReader reader = Json.createReader(body)) {
                    provider = reader.readObject();
                }
            }
            reference = provider.getJsonObject("jitUserProvAttributes");
        }
        if (reference == null || reference.getString("value", "").isBlank()) {
            throw idcsException(operation, "IDCS request failed", 502);
        }

        JsonArrayBuilder mappings = Json.createArrayBuilder();
        String claimPrefix = "$(assertion." + SAML_CLAIM_PREFIX;
        mappings.add(Json.createObjectBuilder()
                .add("idcsAttributeName", "userName")
                .add("managedObjectAttributeName", "$(assertion.fed.nameidvalue)"));
        mappings.add(Json.createObjectBuilder()
                .add("idcsAttributeName", "name.givenName")
                .add("managedObjectAttributeName", claimPrefix + "givenname)"));
        mappings.add(Json.createObjectBuilder()
                .add("idcsAttributeName", "name.familyName")
                .add("managedObjectAttributeName", claimPrefix + "surname)"));
        mappings.add(Json.createObjectBuilder()
                .add("idcsAttributeName", "emails[type eq \"work\" and primary eq true].value")
                .add("managedObjectAttributeName", claimPrefix + "emailaddress)"));

        JsonObject payload = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
                .add("Operations", Json.createArrayBuilder().add(Json.createObjectBuilder()
                        .add("op", "replace")
                        .add("path", "attributeMappings")
                        .add("value", mappings)))
                .build();
        HttpRequest request = this.httpClients.newRequestBuilder(
                URI.create(this.handler.getDomainURL() + "/admin/v1/MappedAttributes/"
                        + encodePathSegment(reference.getString("value"))))
                .header("Content-Type", "application/scim+json")
                .header("Authorization", "Bearer " + auth)
                .method("PATCH", HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<InputStream> response = this.httpClients.httpClient()
                .send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            // Both 200 and 204 count as success for the mapping PATCH.
            if (response.statusCode() == 200 || response.statusCode() == 204) {
                return;
            }
        }
        throw idcsException(operation, "IDCS request failed", response.statusCode());
    }

    /**
     * Adds or removes one provider id in the project's login rule. The rule's "return" entry for
     * the type (SamlIDPs, SocialIDPs or LocalIDPs) holds a JSON array encoded as a string, e.g.
     * "[\"a\",\"b\"]". Deactivating "a" gives "[\"b\"]"; activating "c" gives
     * "[\"a\",\"b\",\"c\"]".
     */
    private JsonObject changeIdpPolicy(String id, boolean active, String idpToChange, String idpRuleName)
            throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("changeIdpPolicy", "IDCS authentication token unavailable", 503);
        }

        // A type outside SUPPORTED_LOGIN_TYPES gives null here, matches no entry below and ends in
        // the 500 thrown after the loop.
        String IDPType = SUPPORTED_LOGIN_TYPES.get(idpToChange);

        // listRules always re-reads the rule and refreshes the IdpRule cache, so this change
        // starts from the server's current state rather than an older cached copy.
        JsonObject res = listRules(idpRuleName);
        JsonArray value = normalizeIdentityProviderRuleReturns(res.getJsonArray("return"));
        int idx = -1;
        for (int i = 0; i < value.size(); i++) {
            JsonObject socialIdp = value.getJsonObject(i);
            if (socialIdp.getString("name").equals(IDPType)) {
                idx = i;
                break;
            }
        }

        if (idx == -1) {
            throw idcsException("changeIdpPolicy", "IDCS request failed", 500);
        }

        JsonObject socialIdp = value.getJsonObject(idx);
        String socialIdpValueString = socialIdp.getString("value");
        JsonReader jsonReader = Json.createReader(new java.io.StringReader(socialIdpValueString));
        JsonArray socialIdpValue = jsonReader.readArray();

        // Copies every id except the target, keeping the order of the rest. A re-activated id is
        // therefore appended at the end, not put back in its old place.
        JsonArrayBuilder newValueBuilder = Json.createArrayBuilder();
        boolean found = false;
        for (int i = 0; i < socialIdpValue.size(); i++) {
            String v = socialIdpValue.getString(i);
            if (v.equals(id)) {
                found = true;
            } else {
                newValueBuilder.add(Json.createValue(socialIdpValue.getString(i)));
            }
        }

        // When the rule already has the requested state (absent and deactivating, or present and
        // activating), success is returned without sending any PATCH.
        if (!found) {
            if (!active) {
                return Json.createObjectBuilder().add("success", 1).build();
            }
            newValueBuilder.add(Json.createValue(id));
        }

        if (found && active)
            return Json.createObjectBuilder().add("success", 1).build();

        JsonArray newValue = newValueBuilder.build();

        // The new id list is serialised back into a string because the rule keeps each entry's
        // value as text, not as a JSON array.
        JsonObject updatedJsonObject = Json.createObjectBuilder(socialIdp)
                .remove("value")
                .add("value", Json.createValue(newValue.toString())).build();

        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        for (int i = 0; i < value.size(); i++) {
            if (i == idx) {
                jsonArrayBuilder.add(updatedJsonObject);
            } else {
                jsonArrayBuilder.add(value.getJsonObject(i));
            }

        }
        JsonArray updatedJsonArray = jsonArrayBuilder.build();
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        // The whole normalised "return" array is replaced, not just one entry. Any defaults that
        // normalizeIdentityProviderRuleReturns filled in are written to the server as well.
        JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "return")
                .add("value", updatedJsonArray).build();

        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();
        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation)
                .build();
        String reqURL = this.handler.getDomainURL() + "/admin/v1/Rules/" + res.getString("id");

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL)).method(
                "PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return Json.createObjectBuilder().add("success", 1).build();
        }

        else {
            throw idcsException("changeIdpPolicy", "IDCS request failed", statusCode);
        }

    }

    /**
     * Username-Password only toggles "UserNamePassword" in the rule's LocalIDPs entry. Every other
     * method updates the existing provider, or creates it when it is missing, and then sets its
     * activation in the rule.
     */
    public JsonObject updateIdentityProvider(String sMethod, String type, JsonObject newData, String projectId, String projectName)
            throws IDCSException, IOException, InterruptedException {
        JsonObject data = null;

        if (sMethod.equals("Username-Password")) {
            // type must be "LOCAL" here for the id to land in the LocalIDPs entry.
            return changeIdpPolicy("UserNamePassword", newData.getInt("active") == 1, type, projectIdpRuleName(projectId));
        }

        else {
            try {
                data = getIdentityProvider(sMethod, type, projectId, projectName);
                // getIdentityProvider keys its result by standard name, so "google-idcs" is looked
                // up as "google" while saml_/oidc_ names are used as they are.
                String IdpKey = sMethod.endsWith("-idcs") ? sMethod.split("-")[0] : sMethod;
                data = data.getJsonObject(IdpKey);
                if (data == null) {
                    throw new IDCSException("Identity provider not found", 404, "updateIdentityProvider");
                }

                JsonObjectBuilder finalDataBuilder = Json.createObjectBuilder();
                if (type.equals("SOCIAL")) {

                    finalDataBuilder.add("id", data.getString("id"))
                            .add("clientId", newData.getString("clientId"))
                            .add("name", identityProviderName(sMethod, projectId, projectName))
                            .add("active", newData.getInt("active"));
                    if (newData.containsKey("clientSecret")) {
                        finalDataBuilder.add("clientSecret", newData.getString("clientSecret"));
                    }
                    if (newData.containsKey("discoveryUrl")) {
                        finalDataBuilder.add("discoveryUrl", newData.getString("discoveryUrl"));
                    }
                } else {
                    if (type.equals("SAML")) {
                        String CERTIFICATE = cleanPEMCertificate(newData.getString("certificate"));
                        finalDataBuilder.add("id", data.getString("id"))
                                .add("entityId", newData.getString("entityID"))
                                .add("ssoUrl", newData.getString("SSOurl"))
                                .add("signingCertificate", CERTIFICATE)
                                .add("name",identityProviderName(sMethod, projectId, projectName))
                                .add("active", newData.getInt("active"));
                    }
                }

                JsonObject finalData = finalDataBuilder.build();
                // Deactivation is written to the login rule before the details are patched, so the
                // provider is already out of the rule while its details change.
                if (newData.getInt("active") == 0) {

                    changeIdpPolicy(data.getString("id"), false, type, projectIdpRuleName(projectId));
                }

                updateIdentityProviderDetails(data.getString("id"), type, finalData);

            }

            catch (IDCSException e) {
                // Only the "not found" thrown above leads to creating the provider. Any other
                // IDCSException propagates.
                if (e.getOriginalStatus() != 404 || !"updateIdentityProvider".equals(e.getOperation())) {
                    throw e;
                }

                String provider;
                switch (sMethod) {
                    case "google-idcs" -> provider = "Google";
                    case "facebook-idcs" -> provider = "Facebook";
                    case "github-idcs" -> provider = "GitHub";
                    default -> {
                        if (sMethod.startsWith("saml_")) {
                            provider = "SAML";
                        } else if (sMethod.startsWith("oidc_")) {
                            provider = "OIDC";
                        } else {
                            provider = "Username-Password";
                        }
                    }
                }

                // Creating a social provider needs a client secret, whereas an update may leave it
                // out.
                if (type.equals("SOCIAL")
                        && (!newData.containsKey("clientSecret") || newData.getString("clientSecret", "").isBlank())) {
                    throw new IDCSException("Missing or invalid parameters", 400, "updateIdentityProvider");
                }

                data = addIdentityProvider(newData, provider, identityProviderName(sMethod, projectId, projectName), projectId);

            }

            catch (Exception e) {
                log.severe(IDCSSafeMessages.operationError("updateIdentityProvider"));
                throw e;
            }

        }
        // Sets the final activation in the login rule for both the updated and the newly created
        // provider.
        return changeIdpPolicy(data.getString("id"), newData.getInt("active") == 1, type, projectIdpRuleName(projectId));

    }

    /**
     * The provider is removed from the login rule before it is deleted. If the DELETE then fails,
     * the provider remains but is no longer active.
     */
    public JsonObject deleteIdentityProvider(String sMethod, String type, String projectId, String projectName)
            throws IDCSException, IOException, InterruptedException {
        JsonObject providers = getIdentityProvider(sMethod, type, projectId, projectName);
        String key = sMethod.endsWith("-idcs") ? sMethod.split("-")[0] : sMethod;
        JsonObject provider = providers == null ? null : providers.getJsonObject(key);
        if (provider == null || !provider.containsKey("id")) {
            throw new IDCSException("Identity provider not found", 404, "deleteIdentityProvider");
        }

        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("deleteIdentityProvider", "IDCS authentication token unavailable", 503);
        }

        changeIdpPolicy(provider.getString("id"), false, type, projectIdpRuleName(projectId));
        String requestUrl = this.handler.getDomainURL() + "/admin/v1/IdentityProviders/"
                + URLEncoder.encode(provider.getString("id"), StandardCharsets.UTF_8) + "?forceDelete=true";
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(requestUrl))
                .header("Authorization", "Bearer " + auth)
                .header("Accept", "application/json")
                .DELETE()
                .build();
        HttpResponse<InputStream> response = this.httpClients.httpClient()
                .send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Any 2xx status counts as a successful delete.
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            return Json.createObjectBuilder().add("deleted", true).build();
        }
        throw idcsException("deleteIdentityProvider", "IDCS request failed", response.statusCode());
    }

    /**
     * Maps an identity provider type to the name of its entry in the login rule's "return" array.
     */
    private static final Map<String, String> SUPPORTED_LOGIN_TYPES = Map.ofEntries(
            Map.entry("SAML", "SamlIDPs"),
            Map.entry("SOCIAL", "SocialIDPs"),
            Map.entry("LOCAL", "LocalIDPs")
    );

    /**
     * Defaults for the rule's return entries. The values are JSON arrays encoded as strings, like
     * the rule's own values, and local username-password login is listed as enabled by default.
     */
    private static final JsonObject[] REQUIRED_IDP_RULE_RETURNS = {
            Json.createObjectBuilder().add("name", "userChoice").add("value", "false").build(),
            Json.createObjectBuilder().add("name", "LocalIDPs").add("value", "[\"UserNamePassword\"]").build(),
            Json.createObjectBuilder().add("name", "SocialIDPs").add("value", "[]").build(),
            Json.createObjectBuilder().add("name", "SamlIDPs").add("value", "[]").build(),
            Json.createObjectBuilder().add("name", "X509IDPs").add("value", "[]").build()
    };

    private static final Set<String> SUPPORTED_USER_SORT_FIELDS = Set.of(
            "userName",
            "active",
            "id",
            "meta.created");

    private static final Set<String> SUPPORTED_SORT_ORDERS = Set.of(
            "ascending",
            "descending");

// Password Policy code
    public JsonObject getPasswordPolicy(String id) throws Exception {

        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("getPasswordPolicy", "IDCS authentication token unavailable", 503);
        }

        String reqURL = this.handler.getDomainURL() + "/admin/v1/PasswordPolicies/" + id;

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
                .build();

        try {

            JsonObject responseJson = null;

            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            responseJson = reader.readObject();
            reader.close();

            if (statusCode == 200) {
                return formatPwdPolicy(responseJson);
            }

            throw idcsException("getPasswordPolicy", "Unable to get password policy", statusCode);
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * upper_case/lower_case set a minimum of 1 or 0. num_char/special_char add a minimum of 1 or
     * remove the setting. forcePasswordReset is always set to false.
     */
    public JsonObject updatePasswordPolicy(JsonObject policyData, String id) throws Exception {

        String auth = getAuthorization();
        if (auth == null) {
            throw idcsException("updatePasswordPolicy", "IDCS authentication token unavailable", 503);
        }

        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();

        if (policyData.containsKey("min_pwd_len")) {

            JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "minLength")
                    .add("value", policyData.getInt("min_pwd_len")).build();

            operationBuilder.add(operationJson);
        }

        if (policyData.containsKey("max_pwd_len")) {

            JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "maxLength")
                    .add("value", policyData.getInt("max_pwd_len")).build();

            operationBuilder.add(operationJson);
        }

        if (policyData.containsKey("upper_case")) {
            int value = 0;
            if (policyData.getString("upper_case").equals("yes"))
                value = 1;

            JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "minUpperCase")
                    .add("value", value).build();

            operationBuilder.add(operationJson);
        }

        if (policyData.containsKey("lower_case")) {
            int value = 0;
            if (policyData.getString("lower_case").equals("yes"))
                value = 1;

            JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "minLowerCase")
                    .add("value", value).build();

            operationBuilder.add(operationJson);
        }

        if (policyData.containsKey("num_char")) {
            JsonObject operationJson;
            if (policyData.getString("num_char").equals("yes"))
                operationJson = Json.createObjectBuilder().add("op", "add").add("path", "minNumerals").add("value", 1)
                        .build();
            else
                operationJson = Json.createObjectBuilder().add("op", "remove").add("path", "minNumerals").build();

            operationBuilder.add(operationJson);
        }

        if (policyData.containsKey("special_char")) {
            JsonObject operationJson;
            if (policyData.getString("special_char").equals("yes"))
                operationJson = Json.createObjectBuilder().add("op", "add").add("path", "minSpecialChars")
                        .add("value", 1).build();
            else
                operationJson = Json.createObjectBuilder().add("op", "remove").add("path", "minSpecialChars").build();

            operationBuilder.add(operationJson);
        }

        operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path", "forcePasswordReset")
                .add("value", false).build());

        JsonArray operation = operationBuilder.build();

        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation)
                .build();

        String reqURL = this.handler.getDomainURL() + "/admin/v1/PasswordPolicies/" + id;

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL)).method(
                "PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {

            JsonObject responseJson = null;

            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            responseJson = reader.readObject();
            reader.close();

            if (statusCode == 200) {
                return formatPwdPolicy(responseJson);
            }

            throw idcsException("updatePasswordPolicy", "Unable to update password policy", statusCode);
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Missing length limits are reported as "" rather than a number. Any minimum of 1 or more
     * reads as "yes", so a stored 2 comes back as "yes" and is written back as 1.
     */
    private JsonObject formatPwdPolicy(JsonObject data) {
        JsonObjectBuilder response = Json.createObjectBuilder();

        if (data.containsKey("minLength"))
            response.add("min_pwd_len", data.getInt("minLength"));

        else
            response.add("min_pwd_len", "");

        if (data.containsKey("maxLength"))
            response.add("max_pwd_len", data.getInt("maxLength"));
        else
            response.add("max_pwd_len", "");

        if (data.containsKey("minUpperCase") && data.getInt("minUpperCase") >= 1)
            response.add("upper_case", "yes");
        else
            response.add("upper_case", "no");

        if (data.containsKey("minLowerCase") && data.getInt("minLowerCase") >= 1)
            response.add("lower_case", "yes");
        else
            response.add("lower_case", "no");

        if (data.containsKey("minNumerals") && data.getInt("minNumerals") >= 1)
            response.add("num_char", "yes");
        else
            response.add("num_char", "no");

        if (data.containsKey("minSpecialChars") && data.getInt("minSpecialChars") >= 1)
            response.add("special_char", "yes");
        else
            response.add("special_char", "no");

        return response.build();
    }

    /**
     * Input that already starts with the PEM header is returned trimmed. Otherwise whitespace is
     * removed and the base64 is wrapped at 64 characters per line, so 130 characters give lines of
     * 64, 64 and 2.
     */
    public static String toPemFormat(String inputCert) {

        if (inputCert.trim().startsWith("-----BEGIN CERTIFICATE-----")) {
            return inputCert.trim();
        }


        String base64Cert = inputCert.replaceAll("\\s+", "");


        StringBuilder pem = new StringBuilder();
        pem.append("-----BEGIN CERTIFICATE-----\n");
        for (int i = 0; i < base64Cert.length(); i += 64) {
            int endIndex = Math.min(i + 64, base64Cert.length());
            pem.append(base64Cert, i, endIndex).append("\n");
        }
        pem.append("-----END CERTIFICATE-----");

        return pem.toString();
    }

    /**
     * Inverse of toPemFormat: strips the markers and all whitespace, leaving the bare base64 that
     * IDCS stores.
     */
    private static String cleanPEMCertificate(String rCertificate) {
        return rCertificate.replace("-----BEGIN CERTIFICATE-----","")
        .replace("-----END CERTIFICATE-----","")
        .replaceAll("\\s+", "");
    }

    private static boolean isConfigured(String value) {
        return value != null && !value.isBlank();
    }

}
