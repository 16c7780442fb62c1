/*
 * Imitates an identity domain's REST service on loopback, answering HTTPS requests that reach it
 * through the proxy tunnel of its base class. Every request goes through handle, which sends it by
 * path to the token endpoint, the sign-in API, the MFA factor calls or the SCIM handlers. All
 * state lives in concurrent in-memory maps and is lost when the process stops. A sign-in runs in
 * order: authenticate gives an authn token, the token endpoint's jwt-bearer grant exchanges it
 * once for a signed access token, and that grant can also give a refresh token; the admin, sign-in
 * and MFA paths first require a client-credentials access token.
 */
package standin.idcs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.HttpsStandIn;
import standin.SignIns;
import standin.SigningKey;
import standin.TlsTunnelProxy;

/**
 * Stand-in for an identity cloud service domain, on loopback. It is an HTTP proxy that accepts
 * CONNECT to any host on port 443 and ends the tunnel in its own HTTPS server, whose certificate
 * (self-signed, for *.identity.oraclecloud.com) is in the trust store that it writes. The JVM
 * that calls it sets https.proxyHost/https.proxyPort and javax.net.ssl.trustStore(Password).
 * It answers the REST calls in their plainest form: SCIM resources under /admin/v1/ kept in
 * memory (create with a new id, and a clientSecret for Apps; get; list and Users/.search with
 * filters of eq and sw terms; replace; patch, into extensions and complex attributes too; delete;
 * Bulk), users with their password, held to the password policy, group memberships and MFA
 * factors (self-registration through Me), the status and password changers, the self-service
 * password reset and email verification (their tokens are printed instead of mailed), the
 * domain's built-in app roles, password policy, settings and local identity provider, the
 * token endpoint (client credentials, the authn-token and refresh-token grants, with RS256
 * access tokens that carry the custom claims and whose keys are at /admin/v1/SigningCert/jwk),
 * revocation of a refresh token or of a user's, the sign-in API
 * /sso/v1/sdk/authenticate (password, then a TOTP or SMS code when the user has factors) and the
 * factors under /mfa/v1/users/. An SMS code is printed instead of sent. The APIs under /admin,
 * /sso and /mfa take only the client-credentials access tokens that it issued. It holds an admin
 * client, {@value #ADMIN_CLIENT}, whose secret it prints at start: its access token is the admin
 * token that a project's setup takes. Start it with
 * {@code java -cp security.jar standin.idcs.IDCSServer <proxy port> <folder for the trust store>}.
 */
public final class IDCSServer extends HttpsStandIn {
    public static final String TRUST_STORE_PASSWORD = TlsTunnelProxy.PASSWORD;
    private static final String[] APP_ROLES = { "Identity Domain Administrator", "Signin", "Reset Password", "Self Registration",
        "Forgot Password", "Me", "Verify Email", "MFA Client" };
    private static final String MFA_EXTENSION = "urn:ietf:params:scim:schemas:oracle:idcs:extension:mfa:User";
    private static final String SELF_REGISTRATION = "urn:ietf:params:scim:schemas:oracle:idcs:extension:selfRegistration:User";
    private static final Pattern FILTERED_PATH = Pattern.compile("([^\\[]+)\\[(.*)]");
    /** A patch path into an extension (urn:...:User:attribute) or a complex attribute (name.givenName). */
    private static final Pattern EXTENSION_ATTRIBUTE = Pattern.compile("(urn:[^\\[]*):([a-z][^:\\[]*(?:\\[.*])?)");
    private static final Pattern SUB_ATTRIBUTE = Pattern.compile("([^.\\[]+)\\.(.+)");
    private static final List<String> SELF_SERVICE = List.of("MePasswordResetRequestor", "UserTokenValidator",
            "MePasswordResetter", "MeEmailVerified");
    /** The name, which is the client id, of the domain's admin App. */
    public static final String ADMIN_CLIENT = "standin-admin";

    private final Map<String, Map<String, JsonObject>> resources = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Factor> factors = new ConcurrentHashMap<>();
    private final Map<String, SignIn> signIns = new ConcurrentHashMap<>();
    private final Map<String, Grant> authnTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Mailed> mailed = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SigningKey signingKey = new SigningKey();
    /** The client-credentials access tokens that the token endpoint issued, to the client's name. */
    private final SignIns accessTokens = new SignIns();
    private final String adminClientSecret = UUID.randomUUID().toString();

    public IDCSServer(int proxyPort, Path folder) throws Exception {
        super("idcs", "dns:*.identity.oraclecloud.com", proxyPort, folder);
        store("Apps", Json.createObjectBuilder().add("name", ADMIN_CLIENT).add("clientSecret", adminClientSecret));
        for (String role : APP_ROLES) {
            store("AppRoles", Json.createObjectBuilder().add("displayName", role));
        }
        store("PasswordPolicies", "PasswordPolicy", Json.createObjectBuilder().add("name", "defaultPasswordPolicy")
                .add("minLength", 8).add("maxLength", 40).add("minUpperCase", 1).add("minLowerCase", 1).add("minNumerals", 1));
        store("IdentityProviders", "UserNamePassword", Json.createObjectBuilder()
                .add("partnerName", "Username-Password").add("type", "LOCAL").add("enabled", true));
        store("Settings", "Settings", Json.createObjectBuilder());
        store("AuthenticationFactorSettings", "AuthenticationFactorSettings", Json.createObjectBuilder()
                .add("totpEnabled", false).add("smsEnabled", false));
        store("Schemas", "urn:ietf:params:scim:schemas:idcs:extension:custom:User", Json.createObjectBuilder()
                .add("attributes", JsonValue.EMPTY_JSON_ARRAY));
    }

    public static void main(String[] args) throws Exception {
        run("Identity domain stand-in", args, 3128, (proxyPort, folder) -> {
            IDCSServer server = new IDCSServer(proxyPort, folder);
            System.out.println("Identity domain stand-in: admin client " + ADMIN_CLIENT + ", secret " + server.adminClientSecret);
            return server;
        });
    }

    /**
     * The secret of the admin client {@value #ADMIN_CLIENT}, as the stand-in prints it at start.
     */
    public String adminClientSecret() {
        return adminClientSecret;
    }

    /**
     * The resources of one type, by id.
     */
    public Map<String, JsonObject> resources(String type) {
        return resources.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    private JsonObject store(String type, JsonObjectBuilder body) {
        return store(type, UUID.randomUUID().toString().replace("-", ""), body);
    }

    private JsonObject store(String type, String id, JsonObjectBuilder body) {
        JsonObject created = body.add("id", id).add("ocid", "ocid1.standin." + id)
                .add("meta", Json.createObjectBuilder().add("created", Instant.now().toString()))
                .build();
        resources(type).put(id, created);
        return created;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String issuer = "https://" + exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
        JsonObject request = body.length == 0 || path.equals("/oauth2/v1/token") || path.equals("/oauth2/v1/revoke")
                ? null : Json.createReader(new ByteArrayInputStream(body)).readObject();
        if (path.equals("/oauth2/v1/token")) {
            token(exchange, TlsTunnelProxy.form(body), issuer);
        } else if (path.equals("/oauth2/v1/revoke")) {
            Map<String, String> form = TlsTunnelProxy.form(body);
            refreshTokens.remove(form.getOrDefault("token", ""));
            refreshTokens.values().removeIf(grant -> grant.userId().equals(form.get("user_id")));
            reply(exchange, 200, null);
        } else if (path.equals("/.well-known/openid-configuration")) {
            reply(exchange, 200, Json.createObjectBuilder().add("issuer", issuer)
                    .add("token_endpoint", issuer + "/oauth2/v1/token").add("jwks_uri", issuer + "/admin/v1/SigningCert/jwk").build());
        } else if (path.equals("/admin/v1/SigningCert/jwk")) {
            reply(exchange, 200, signingKey.jwks());
        } else if (accessTokens.user(exchange) == null) {
            reply(exchange, 401, error(401, "An access token that this domain issued is required."));
        } else if (path.equals("/sso/v1/sdk/authenticate")) {
            authenticate(exchange, method, request == null ? JsonValue.EMPTY_JSON_OBJECT : request);
        } else if (path.startsWith("/mfa/v1/users/")) {
            String[] parts = path.substring("/mfa/v1/users/".length()).split("/");
            userFactors(exchange, method, parts[0], parts.length > 2 ? parts[2] : null,
                    request == null ? JsonValue.EMPTY_JSON_OBJECT : request);
        } else if (path.startsWith("/admin/v1/")) {
            String[] parts = path.substring("/admin/v1/".length()).split("/", 2);
            Answer answer = parts[0].equals("Bulk") && method.equals("POST") ? bulk(request, issuer)
                    : scim(method, parts[0], parts.length > 1 ? parts[1] : null, exchange.getRequestURI().getRawQuery(), request);
            reply(exchange, answer.status(), answer.body());
        } else {
            reply(exchange, 404, error(404, "Not found"));
        }
    }

    private Answer scim(String method, String type, String id, String rawQuery, JsonObject request) {
        boolean me = type.equals("Me") && method.equals("POST");
        if (me) {
            type = "Users";
        }
        Map<String, JsonObject> all = resources(type);
        JsonObject existing = id == null ? null : all.get(id);
        // Only Users takes a .search POST here. RFC 7644 also allows it at the root and under any
        // resource type; other types fall through to the generic POST, which then refuses the id
        // in the path with 400.
        if ("Users".equals(type) && ".search".equals(id) && method.equals("POST")) {
            return list(type, request.getString("filter", null), request.getInt("startIndex", 1),
                    request.getInt("count", 50), request.getString("sortBy", null), request.getString("sortOrder", ""));
        } else if (SELF_SERVICE.contains(type) && method.equals("POST")) {
            return selfService(type, request == null ? JsonValue.EMPTY_JSON_OBJECT : request);
        } else if ((type.endsWith("StatusChanger") || type.equals("UserPasswordChanger")) && method.equals("PUT")) {
            return change(type, id, request == null ? JsonValue.EMPTY_JSON_OBJECT : request);
        }
        switch (method) {
            case "POST" -> {
                String unique = type.equals("Users") ? "userName" : type.equals("Groups") ? "displayName" : "name";
                String refused = type.equals("Users") && request != null ? refusedPassword(request.getString("password", null)) : null;
                if (id != null || request == null) {
                    return new Answer(400, error(400, "A resource is created by a body at its type's path"));
                } else if (request.get(unique) instanceof JsonString name && all.values().stream()
                        .anyMatch(r -> name.getString().equalsIgnoreCase(r.getString(unique, null)))) {
                    return new Answer(409, error(409, unique + " " + name.getString() + " already exists"));
                } else if (refused != null) {
                    return new Answer(400, error(400, refused));
                }
                JsonObjectBuilder created = Json.createObjectBuilder(request).remove("password");
                if (type.equals("Apps")) {
                    created.add("clientSecret", UUID.randomUUID().toString());
                } else if (type.equals("Users")) {
                    created.add("active", request.getBoolean("active", true)).add("emails", emails(request.getJsonArray("emails"), false));
                } else if (type.equals("AuthenticationFactorsRemover") && request.get("user") instanceof JsonObject user) {
                    factors.values().removeIf(factor -> factor.userId.equals(user.getString("value", "")));
                } else if (type.equals("IdentityProviders") && request.getBoolean("jitUserProvEnabled", false)) {
                    // A SAML provider's just-in-time provisioning maps attributes through its own resource.
                    created.add("jitUserProvAttributes", Json.createObjectBuilder().add("value", store("MappedAttributes",
                            Json.createObjectBuilder().add("attributeMappings", JsonValue.EMPTY_JSON_ARRAY)).getString("id")));
                }
                JsonObject resource = store(type, created);
                if (type.equals("Users")) {
                    passwords.put(resource.getString("id"), request.getString("password", ""));
                    joinDefaultGroups(resource.getString("id"), request.getJsonObject(SELF_REGISTRATION));
                }
                if (me) {
                    mail(resource, "verify");
                }
                return new Answer(201, view(type, resource));
            }
            case "GET" -> {
                if (id != null) {
                    return existing == null ? new Answer(404, error(404, "No " + type + " " + id)) : new Answer(200, view(type, existing));
                }
                String count = query(rawQuery, "count");
                // A GET list reads only the filter and count query parameters. It always starts at
                // index 1 and ignores startIndex, sortBy, sortOrder and attributes, which RFC 7644
                // defines for this query; a count that is not a number throws here.
                return list(type, query(rawQuery, "filter"), 1, count == null ? 50 : Integer.parseInt(count), null, "");
            }
            case "PUT", "PATCH" -> {
                if (id == null || request == null) {
                    return new Answer(400, error(400, "A resource is changed by a body at its path"));
                } else if (existing == null) {
                    return new Answer(404, error(404, "No " + type + " " + id));
                }
                JsonObject updated = existing;
                if (method.equals("PUT")) {
                    // PUT merges the body over the stored resource, so attributes the body leaves
                    // out are kept. A SCIM PUT replaces the whole resource instead. Any password
                    // is stored separately and is not checked against the password policy on this
                    // path.
                    updated = Json.createObjectBuilder(updated).addAll(Json.createObjectBuilder(request)).remove("password").build();
                    if (type.equals("Users") && request.containsKey("password")) {
                        passwords.put(id, request.getString("password"));
                    }
                } else if (request.containsKey("Operations")) {
                    for (JsonValue operation : request.getJsonArray("Operations")) {
                        JsonObject patch = operation.asJsonObject();
                        // An operation with no path is skipped and leaves the resource as it is.
                        // In SCIM, an add or replace without a path merges the value's attributes
                        // into the resource.
                        updated = patch.containsKey("path") ? patch(updated, patch.getString("path"),
                                patch.getString("op", "").toLowerCase(), patch.get("value")) : updated;
                    }
                }
                JsonObject result = Json.createObjectBuilder(updated).add("id", id).build();
                all.put(id, result);
                return new Answer(200, view(type, result));
            }
            case "DELETE" -> {
                boolean removed = all.remove(id == null ? "" : id) != null;
                return removed ? new Answer(204, null) : new Answer(404, error(404, "No " + type + " " + id));
            }
            default -> {
                return new Answer(405, error(405, method + " is not supported"));
            }
        }
    }

    /**
     * A SCIM bulk request: its operations (method, path under /admin/v1/, bulkId, data) run in
     * turn, and a {@code "bulkId:<bulkId>"} value in the data names what an earlier operation
     * created. Each answers its method, bulkId, location, status and response.
     */
    private Answer bulk(JsonObject request, String issuer) {
        Map<String, String> created = new ConcurrentHashMap<>();
        JsonArrayBuilder results = Json.createArrayBuilder();
        JsonArray operations = request == null ? null : request.getJsonArray("Operations");
        // The bulk request's failOnErrors is never read, so every operation runs even after others
        // fail. The body's status is always 200, and each failure shows only in that operation's
        // own status.
        for (JsonValue value : operations == null ? JsonValue.EMPTY_JSON_ARRAY : operations) {
            JsonObject operation = value.asJsonObject();
            String method = operation.getString("method", "").toUpperCase();
            String[] parts = operation.getString("path", "").replaceFirst("^/", "").split("/", 2);
            String data = operation.containsKey("data") ? operation.get("data").toString() : null;
            for (Map.Entry<String, String> reference : created.entrySet()) {
                data = data == null ? null : data.replace("\"bulkId:" + reference.getKey() + "\"", "\"" + reference.getValue() + "\"");
            }
            Answer answer = scim(method, parts[0], parts.length > 1 ? parts[1] : null, null,
                    data == null ? null : Json.createReader(new StringReader(data)).readObject());
            String id = answer.body() == null ? "" : answer.body().getString("id", "");
            JsonObjectBuilder result = Json.createObjectBuilder().add("method", method).add("status", String.valueOf(answer.status()));
            if (operation.containsKey("bulkId")) {
                result.add("bulkId", operation.getString("bulkId"));
                if (answer.status() == 201) {
                    created.put(operation.getString("bulkId"), id);
                }
            }
            if (answer.status() < 300) {
                result.add("location", issuer + "/admin/v1/" + parts[0] + "/" + (id.isEmpty() && parts.length > 1 ? parts[1] : id));
            }
            results.add(answer.body() == null ? result : result.add("response", answer.body()));
        }
        return new Answer(200, Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:BulkResponse"))
                .add("Operations", results).build());
    }

    /**
     * The resources that act on another: a user's or an App's active flag, and a user's password
     * changed from its old password.
     */
    private Answer change(String type, String id, JsonObject request) {
        String target = type.startsWith("App") ? "Apps" : "Users";
        JsonObject resource = id == null ? null : resources(target).get(id);
        if (resource == null) {
            return new Answer(404, error(404, "No " + target + " " + id));
        } else if (type.equals("UserPasswordChanger")) {
            String refused = !request.getString("oldPassword", "").equals(passwords.get(id)) ? "The old password is not correct."
                    : refusedPassword(request.getString("password", ""));
            if (refused != null) {
                return new Answer(400, error(400, refused));
            }
            passwords.put(id, request.getString("password"));
        } else if (request.get("active") == JsonValue.TRUE || request.get("active") == JsonValue.FALSE) {
            resources(target).put(id, Json.createObjectBuilder(resource).add("active", request.get("active")).build());
        } else {
            return new Answer(400, error(400, "active is required"));
        }
        return new Answer(200, Json.createObjectBuilder(request).remove("password").remove("oldPassword").add("id", id).build());
    }

    /**
     * The self-service flows: a password reset request mails the user a token; a token is
     * validated, redeemed once for a new password (a reset token) or for a verified email (the
     * token mailed at registration through Me).
     */
    private Answer selfService(String type, JsonObject request) {
        if (type.equals("MePasswordResetRequestor")) {
            JsonObject user = user(request.getString("userName", ""));
            if (user == null) {
                return new Answer(404, error(404, "No user " + request.getString("userName", "")));
            }
            mail(user, "reset");
            return new Answer(201, request);
        }
        String token = request.getString("token", "");
        Mailed mail = mailed.get(token);
        String purpose = type.equals("MePasswordResetter") ? "reset" : type.equals("MeEmailVerified") ? "verify" : null;
        JsonObject user = mail == null ? null : resources("Users").get(mail.userId());
        if (user == null || purpose != null && !purpose.equals(mail.purpose())) {
            return new Answer(400, error(400, "The token is not valid."));
        } else if (type.equals("MePasswordResetter")) {
            String refused = refusedPassword(request.getString("password", ""));
            if (refused != null) {
                return new Answer(400, error(400, refused));
            }
            passwords.put(mail.userId(), request.getString("password"));
        } else if (type.equals("MeEmailVerified")) {
            resources("Users").put(mail.userId(), Json.createObjectBuilder(user).add("emails", emails(user.getJsonArray("emails"), true))
                    .build());
        }
        if (purpose != null) {
            mailed.remove(token);
        }
        return new Answer(201, Json.createObjectBuilder(request).remove("password").add("userName", user.getString("userName", ""))
                .build());
    }

    /** Mails the user a one-time token for the purpose: the stand-in prints it. */
    private void mail(JsonObject user, String purpose) {
        String token = UUID.randomUUID().toString();
        mailed.put(token, new Mailed(user.getString("id"), purpose));
        System.out.println("Identity domain stand-in: email to " + user.getString("userName", "") + ": your " + purpose
                + " token is " + token);
    }

    /**
     * Why the domain's password policy refuses the password (its lengths and least counts of
     * upper-case, lower-case, numeral and special characters), or null; a null password is not
     * checked.
     */
    private String refusedPassword(String password) {
        JsonObject policy = resources("PasswordPolicies").get("PasswordPolicy");
        if (password == null || policy == null) {
            return null;
        }
        boolean fits = password.length() >= policy.getInt("minLength", 0) && password.length() <= policy.getInt("maxLength", 256)
                && password.chars().filter(Character::isUpperCase).count() >= policy.getInt("minUpperCase", 0)
                && password.chars().filter(Character::isLowerCase).count() >= policy.getInt("minLowerCase", 0)
                && password.chars().filter(Character::isDigit).count() >= policy.getInt("minNumerals", 0)
                && password.chars().filter(c -> !Character.isLetterOrDigit(c)).count() >= policy.getInt("minSpecialChars", 0);
        return fits ? null : "The password does not satisfy the password policy.";
    }

    /** The user of the user name, or null. */
    private JsonObject user(String userName) {
        return resources("Users").values().stream().filter(u -> u.getString("userName", "").equalsIgnoreCase(userName))
                .findFirst().orElse(null);
    }

    /** The emails, each with its verified flag: true when verified is, else as it was (false when absent). */
    private static JsonArrayBuilder emails(JsonArray emails, boolean verified) {
        JsonArrayBuilder result = Json.createArrayBuilder();
        for (JsonValue email : emails == null ? JsonValue.EMPTY_JSON_ARRAY : emails) {
            result.add(Json.createObjectBuilder(email.asJsonObject())
                    .add("verified", verified || email.asJsonObject().getBoolean("verified", false)));
        }
        return result;
    }

    /**
     * One SCIM patch operation: add (appended to a list), replace, or remove, on a path that may
     * go into an extension or a complex attribute, and may select list entries by a filter, as
     * in {@code members[value eq "id"]}.
     */
    private static JsonObject patch(JsonObject resource, String path, String op, JsonValue value) {
        Matcher extension = EXTENSION_ATTRIBUTE.matcher(path);
        Matcher sub = SUB_ATTRIBUTE.matcher(path);
        Matcher nested = extension.matches() ? extension : sub.matches() ? sub : null;
        JsonObjectBuilder updated = Json.createObjectBuilder(resource);
        Matcher filtered = FILTERED_PATH.matcher(path);
        if (nested != null) {
            JsonObject inner = resource.get(nested.group(1)) instanceof JsonObject object ? object : JsonValue.EMPTY_JSON_OBJECT;
            updated.add(nested.group(1), patch(inner, nested.group(2), op, value));
        } else if (filtered.matches()) {
            Filter filter = new Filter(filtered.group(2));
            JsonArrayBuilder kept = Json.createArrayBuilder();
            JsonValue current = resource.get(filtered.group(1));
            for (JsonValue entry : current instanceof JsonArray entries ? entries : JsonValue.EMPTY_JSON_ARRAY) {
                // A filtered path always removes the matching entries, whatever the op. This
                // includes replace, where SCIM would change the matched entries in place; a remove
                // of members[value eq "x"] drops that member, and an add or replace drops it as
                // well.
                if (!filter.test(entry)) {
                    kept.add(entry);
                }
            }
            updated.add(filtered.group(1), kept);
        } else if (op.equals("remove")) {
            updated.remove(path);
        } else if (op.equals("add") && resource.get(path) instanceof JsonArray current && value instanceof JsonArray added) {
            updated.add(path, Json.createArrayBuilder(current).addAll(Json.createArrayBuilder(added)));
        } else if (value != null) {
            updated.add(path, value);
        }
        return updated.build();
    }

    private Answer list(String type, String filterText, int startIndex, int count, String sortBy, String sortOrder) {
        Filter filter = filterText == null ? null : new Filter(filterText);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject resource : resources(type).values()) {
            JsonObject view = view(type, resource);
            if (filter == null || filter.test(view)) {
                found.add(view);
            }
        }
        if (sortBy != null) {
            Comparator<JsonObject> order = Comparator.comparing(r -> Filter.values(r, sortBy).stream()
                    .map(IDCSServer::text).findFirst().orElse(""));
            found.sort(sortOrder.equals("descending") ? order.reversed() : order);
        }
        List<JsonObject> page = found.subList(Math.min(found.size(), Math.max(startIndex, 1) - 1),
                Math.min(found.size(), Math.max(startIndex, 1) - 1 + count));
        return new Answer(200, Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:ListResponse"))
                .add("totalResults", found.size()).add("startIndex", startIndex).add("itemsPerPage", page.size())
                .add("Resources", Json.createArrayBuilder(page)).build());
    }

    /**
     * A user as the domain shows it: with the groups whose members name it and its MFA devices.
     */
    private JsonObject view(String type, JsonObject resource) {
        if (!type.equals("Users")) {
            return resource;
        }
        String id = resource.getString("id");
        JsonArrayBuilder groups = Json.createArrayBuilder();
        for (JsonObject group : resources("Groups").values()) {
            if (new Filter("members.value eq \"" + id + "\"").test(group)) {
                groups.add(Json.createObjectBuilder().add("value", group.getString("id"))
                        .add("display", group.getString("displayName", "")));
            }
        }
        JsonArrayBuilder devices = Json.createArrayBuilder();
        for (Factor factor : factorsOf(id, false)) {
            devices.add(Json.createObjectBuilder().add("value", factor.id).add("display", factor.displayName)
                    .add("factorType", factor.method).add("factorStatus", factor.status));
        }
        return Json.createObjectBuilder(resource).add("groups", groups)
                .add(MFA_EXTENSION, Json.createObjectBuilder().add("devices", devices)).build();
    }

    /**
     * A self-registered user joins the default groups of its registration profile.
     */
    private void joinDefaultGroups(String userId, JsonObject selfRegistration) {
        JsonObject profile = selfRegistration == null || selfRegistration.getJsonObject("selfRegistrationProfile") == null ? null
                : resources("SelfRegistrationProfiles").get(selfRegistration.getJsonObject("selfRegistrationProfile").getString("value"));
        JsonArray defaultGroups = profile == null ? null : profile.getJsonArray("defaultGroups");
        for (JsonValue group : defaultGroups == null ? JsonValue.EMPTY_JSON_ARRAY : defaultGroups) {
            resources("Groups").computeIfPresent(group.asJsonObject().getString("value"), (groupId, stored) -> patch(stored,
                    "members", "add", Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", userId).add("type", "User"))
                            .build()));
        }
    }

    /**
     * The token endpoint: the client signs in with its id (the App's name) and secret, then gets
     * a service token, or a user's access token for an authn token of the sign-in API or for a
     * refresh token. The requested scopes name a resource App's audience and one of its scopes.
     */
    private void token(HttpExchange exchange, Map<String, String> form, String issuer) throws IOException {
        String client = client(exchange.getRequestHeaders().getFirst("Authorization"));
        if (client == null) {
            reply(exchange, 401, oauthError("invalid_client", "Client authentication failed."));
            return;
        }
        String grantType = form.getOrDefault("grant_type", "");
        if (grantType.equals("client_credentials")) {
            reply(exchange, 200, Json.createObjectBuilder().add("access_token", accessTokens.accessToken(client))
                    .add("token_type", "Bearer").add("expires_in", 3600).build());
            return;
        }
        Grant grant = grantType.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")
                ? authnTokens.remove(form.getOrDefault("assertion", ""))
                : grantType.equals("refresh_token") ? refreshTokens.get(form.getOrDefault("refresh_token", "")) : null;
        JsonObject user = grant == null ? null : resources("Users").get(grant.userId());
        if (user == null || !user.getBoolean("active", true) || grant.client() != null && !grant.client().equals(client)) {
            reply(exchange, 400, oauthError("invalid_grant", "The grant is not valid."));
            return;
        }
        Set<String> audiences = new LinkedHashSet<>();
        List<String> scopes = new ArrayList<>();
        for (String scope : form.getOrDefault("scope", "").split(" ")) {
            for (JsonObject app : resources("Apps").values()) {
                String audience = app.getString("audience", "");
                if (!audience.isEmpty() && scope.startsWith(audience) && new Filter("scopes.value eq \""
                        + scope.substring(audience.length()) + "\"").test(app)) {
                    audiences.add(audience);
                    scopes.add(scope.substring(audience.length()));
                }
            }
        }
        long now = Instant.now().getEpochSecond();
        JsonObject email = user.getJsonArray("emails") == null ? JsonValue.EMPTY_JSON_OBJECT
                : user.getJsonArray("emails").getJsonObject(0);
        JsonObject name = user.getJsonObject("name") == null ? JsonValue.EMPTY_JSON_OBJECT : user.getJsonObject("name");
        JsonObjectBuilder claims = Json.createObjectBuilder().add("iss", issuer).add("aud", Json.createArrayBuilder(audiences))
                .add("sub", user.getString("userName")).add("sub_type", "user").add("tok_type", "AT")
                .add("user_id", user.getString("id"))
                .add("user_displayname", user.getString("displayName",
                        (name.getString("givenName", "") + " " + name.getString("familyName", "")).trim()))
                .add("email_verified", email.getBoolean("verified", false)).add("client_id", client)
                .add("scope", String.join(" ", scopes)).add("iat", now).add("exp", now + 3600);
        if (!grant.amr().isEmpty()) {
            claims.add("amr", grant.amr());
        }
        JsonObject view = view("Users", user);
        for (JsonObject claim : resources("CustomClaims").values()) {
            if (!claim.getString("tokenType", "").equals("IT") && claim.get("name") instanceof JsonString claimName) {
                JsonValue value = claim.getBoolean("expression", false) ? userValue(view, claim.getString("value", ""))
                        : Json.createValue(claim.getString("value", ""));
                if (value != null) {
                    claims.add(claimName.getString(), value);
                }
            }
        }
        JsonObjectBuilder answer = Json.createObjectBuilder().add("access_token", signingKey.sign(claims.build()))
                .add("token_type", "Bearer").add("expires_in", 3600);
        if (List.of(form.getOrDefault("scope", "").split(" ")).contains("offline_access")) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, new Grant(grant.userId(), grant.amr(), client));
            answer.add("refresh_token", refreshToken);
        }
        reply(exchange, 200, answer.build());
    }

    /**
     * The value of a custom claim's expression in the user, as {@code $user.emails.0.verified}:
     * a path of attribute names whose list steps are an index, or * for every entry; null when
     * the user has none.
     */
    private static JsonValue userValue(JsonObject user, String expression) {
        String path = expression.replaceFirst("^\\$user\\.", "");
        Matcher index = Pattern.compile("\\.(\\d+)(?=\\.|$)").matcher(path);
        List<JsonValue> found = Filter.values(user, path.replace(".*", "").replaceAll("\\.\\d+(?=\\.|$)", ""));
        if (path.contains(".*")) {
            return Json.createArrayBuilder(found).build();
        }
        int at = index.find() ? Integer.parseInt(index.group(1)) : 0;
        return at < found.size() ? found.get(at) : null;
    }

    /**
     * The App whose name and client secret the Basic credentials give, by its name, or null.
     */
    private String client(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF_8).split(":", 2);
        boolean known = credentials.length == 2 && resources("Apps").values().stream()
                .anyMatch(app -> credentials[0].equals(app.getString("name", null))
                        && credentials[1].equals(app.getString("clientSecret", null)));
        return known ? credentials[0] : null;
    }

    /**
     * The sign-in API: GET starts a sign-in and gives its requestState; credSubmit takes the
     * username and password, then, when the user has enrolled factors, a code of one of them
     * ({@code credentials.factor}, {@code otpCode}, optional {@code deviceId}). credSubmit with
     * an {@code authFactor} and no code, or resendCode, texts an SMS code. A finished sign-in
     * answers an authn token for the token endpoint's jwt-bearer grant.
     */
    private void authenticate(HttpExchange exchange, String method, JsonObject request) throws IOException {
        if (method.equals("GET")) {
            String state = UUID.randomUUID().toString();
            signIns.put(state, new SignIn());
            reply(exchange, 200, Json.createObjectBuilder().add("status", "success").add("requestState", state)
                    .add("nextOp", Json.createArrayBuilder().add("credSubmit"))
                    .add("nextAuthFactors", Json.createArrayBuilder().add("USERNAME_PASSWORD"))
                    .add("USERNAME_PASSWORD", Json.createObjectBuilder().add("credentials",
                            Json.createArrayBuilder().add("username").add("password"))).build());
            return;
        }
        String state = request.getString("requestState", "");
        SignIn signIn = signIns.get(state);
        JsonObject credentials = request.getJsonObject("credentials");
        String op = request.getString("op", "");
        if (signIn == null) {
            reply(exchange, 401, failed("The request state is not valid."));
        } else if (signIn.userId == null) {
            JsonObject user = credentials == null || !op.equals("credSubmit") ? null : user(credentials.getString("username", ""));
            if (user == null || !user.getBoolean("active", true)
                    || !credentials.getString("password", "").equals(passwords.get(user.getString("id")))) {
                reply(exchange, 401, failed("You entered an incorrect user name or password."));
                return;
            }
            signIn.userId = user.getString("id");
            List<Factor> enrolled = factorsOf(signIn.userId, true);
            if (enrolled.isEmpty()) {
                signedIn(exchange, state, signIn, JsonValue.EMPTY_JSON_ARRAY);
                return;
            }
            JsonObjectBuilder challenge = Json.createObjectBuilder().add("status", "success").add("requestState", state)
                    .add("nextOp", Json.createArrayBuilder().add("credSubmit"));
            JsonArrayBuilder methods = Json.createArrayBuilder();
            for (String factorMethod : enrolled.stream().map(f -> f.method).distinct().toList()) {
                JsonArrayBuilder devices = Json.createArrayBuilder();
                enrolled.stream().filter(f -> f.method.equals(factorMethod)).forEach(f -> devices.add(Json.createObjectBuilder()
                        .add("deviceId", f.id).add("displayName", f.displayName)));
                methods.add(factorMethod);
                challenge.add(factorMethod, Json.createObjectBuilder().add("credentials", Json.createArrayBuilder().add("otpCode"))
                        .add("enrolledDevices", devices));
            }
            reply(exchange, 200, challenge.add("nextAuthFactors", methods).build());
        } else if (op.equals("resendCode") || credentials == null || !credentials.containsKey("otpCode")) {
            Factor factor = op.equals("resendCode") ? signIn.texted
                    : factor(signIn.userId, "SMS", credentials == null ? "" : credentials.getString("deviceId", ""));
            if (factor == null || !factor.method.equals("SMS")) {
                reply(exchange, 400, failed("No SMS factor to send a code to."));
                return;
            }
            signIn.texted = factor.text();
            reply(exchange, 200, Json.createObjectBuilder().add("status", "success").add("requestState", state)
                    .add("nextOp", Json.createArrayBuilder().add("credSubmit").add("resendCode"))
                    .add("nextAuthFactors", Json.createArrayBuilder().add("SMS"))
                    .add("SMS", Json.createObjectBuilder().add("credentials", Json.createArrayBuilder().add("otpCode"))).build());
        } else {
            Factor factor = factor(signIn.userId, credentials.getString("factor", request.getString("authFactor", "")),
                    credentials.getString("deviceId", ""));
            if (factor == null || !factor.accepts(credentials.getString("otpCode", ""))) {
                reply(exchange, 401, failed("The passcode is not valid."));
                return;
            }
            signedIn(exchange, state, signIn, Json.createArrayBuilder().add(factor.method).build());
        }
    }

    private void signedIn(HttpExchange exchange, String state, SignIn signIn, JsonArray amr) throws IOException {
        signIns.remove(state);
        String authnToken = UUID.randomUUID().toString();
        authnTokens.put(authnToken, new Grant(signIn.userId, amr, null));
        reply(exchange, 200, Json.createObjectBuilder().add("status", "success").add("authnToken", authnToken).build());
    }

    /**
     * The enrolled factor of the user with the device id, else its first enrolled factor of the
     * method.
     */
    private Factor factor(String userId, String method, String deviceId) {
        return factorsOf(userId, true).stream()
                .filter(f -> deviceId.isEmpty() ? f.method.equalsIgnoreCase(method) : f.id.equals(deviceId))
                .findFirst().orElse(null);
    }

    private List<Factor> factorsOf(String userId, boolean enrolledOnly) {
        return factors.values().stream().filter(f -> f.userId.equals(userId) && (!enrolledOnly || f.status.equals("ENROLLED")))
                .toList();
    }

    /**
     * The factors of a user: list the enrolled ones, enroll (TOTP with a shared secret, or SMS to
     * the number, which is texted a code), confirm an enrollment with its requestState and a
     * code, delete.
     */
    private void userFactors(HttpExchange exchange, String method, String userId, String factorId, JsonObject request)
            throws IOException {
        Factor factor = factorId == null ? null : factors.get(factorId);
        if (!resources("Users").containsKey(userId) || factorId != null && (factor == null || !factor.userId.equals(userId))) {
            reply(exchange, 404, failed("No such user or factor."));
        } else if (factorId == null && method.equals("GET")) {
            List<Factor> enrolled = factorsOf(userId, true);
            JsonArrayBuilder list = Json.createArrayBuilder();
            enrolled.forEach(f -> list.add(Json.createObjectBuilder().add("factorId", f.id).add("displayName", f.displayName)
                    .add("methods", Json.createArrayBuilder().add(f.method)).add("status", f.status)));
            reply(exchange, enrolled.isEmpty() ? 401 : 200, enrolled.isEmpty()
                    ? Json.createObjectBuilder().add("status", "noFactorFound").add("cause", Json.createArrayBuilder()
                            .add(Json.createObjectBuilder().add("code", "AUTH-1131").add("message", "No factor is enrolled."))).build()
                    : Json.createObjectBuilder().add("factors", list).build());
        } else if (factorId == null && method.equals("POST")) {
            String factorMethod = request.getString("method", "").toUpperCase();
            String phone = "+" + request.getString("countryCode", "").replace("+", "") + request.getString("mobileNumber", "");
            if (!factorMethod.equals("TOTP") && !(factorMethod.equals("SMS") && phone.length() > 4)) {
                reply(exchange, 400, failed("A TOTP factor, or an SMS factor with its countryCode and mobileNumber, is enrolled."));
                return;
            }
            byte[] secret = new byte[20];
            random.nextBytes(secret);
            Factor created = new Factor(userId, factorMethod, factorMethod.equals("SMS") ? phone
                    : request.getString("displayName", "Authenticator"), secret);
            factors.put(created.id, created);
            JsonObjectBuilder answer = Json.createObjectBuilder().add("factorId", created.id).add("requestState", created.state)
                    .add("factorStatus", created.status).add("method", factorMethod).add("displayName", created.displayName);
            if (factorMethod.equals("SMS")) {
                created.text();
            } else {
                answer.add("sharedSecret", base32(secret));
            }
            reply(exchange, 201, answer.build());
        } else if (factorId != null && method.equals("PATCH")) {
            if (!factor.state.equals(request.getString("requestState", "")) || !factor.accepts(request.getString("otpCode", ""))) {
                reply(exchange, 401, failed("The passcode is not valid."));
                return;
            }
            factor.status = "ENROLLED";
            reply(exchange, 200, Json.createObjectBuilder().add("status", "success").add("factorId", factor.id)
                    .add("factorStatus", factor.status).add("method", factor.method).add("displayName", factor.displayName).build());
        } else if (factorId != null && method.equals("DELETE")) {
            factors.remove(factorId);
            reply(exchange, 204, null);
        } else {
            reply(exchange, 405, failed(method + " is not supported."));
        }
    }

    private static String query(String raw, String name) {
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
            }
        }
        return null;
    }

    private static JsonObject error(int status, String detail) {
        return Json.createObjectBuilder().add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:Error"))
                .add("detail", detail).add("status", String.valueOf(status)).build();
    }

    private static JsonObject failed(String message) {
        return Json.createObjectBuilder().add("status", "failed")
                .add("cause", Json.createArrayBuilder().add(Json.createObjectBuilder().add("message", message))).build();
    }

    private static JsonObject oauthError(String error, String description) {
        return Json.createObjectBuilder().add("error", error).add("error_description", description).build();
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        TlsTunnelProxy.reply(exchange, status, "application/scim+json", body);
    }

    private static String text(JsonValue value) {
        return value instanceof JsonObject complex && complex.containsKey("value") ? text(complex.get("value"))
                : value instanceof JsonString string ? string.getString() : value.toString();
    }

    private static String base32(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        return out.toString();
    }

    /** A sign-in of the sign-in API: its user once the password passed, and the SMS factor last texted. */
    private static final class SignIn {
        private volatile String userId;
        private volatile Factor texted;
    }

    /** An answer of the SCIM API: its status and body (none when null). */
    private record Answer(int status, JsonObject body) {
    }

    /** A token mailed to a user, for a password reset or to verify its email. */
    private record Mailed(String userId, String purpose) {
    }

    /** What the token endpoint redeems: an authn token (any client) or a refresh token (its client). */
    private record Grant(String userId, JsonArray amr, String client) {
    }

    /**
     * A user's MFA factor: TOTP codes of its secret after RFC 6238, or the code last texted to its
     * SMS number.
     */
    private final class Factor {
        private final String id = UUID.randomUUID().toString().replace("-", "");
        private final String state = UUID.randomUUID().toString();
        private final String userId;
        private final String method;
        private final String displayName;
        private final byte[] secret;
        private volatile String status = "ENROLLMENT_INITIATED";
        private volatile String texted;

        private Factor(String userId, String method, String displayName, byte[] secret) {
            this.userId = userId;
            this.method = method;
            this.displayName = displayName;
            this.secret = secret;
        }

        /** Texts a new code to the SMS number: the stand-in prints it. */
        private Factor text() {
            texted = String.format("%06d", random.nextInt(1_000_000));
            System.out.println("Identity domain stand-in: SMS to " + displayName + ": your code is " + texted);
            return this;
        }

        private boolean accepts(String code) {
            if (method.equals("SMS")) {
                return code.equals(texted);
            }
            long step = Instant.now().getEpochSecond() / 30;
            for (long counter = step - 1; counter <= step + 1; counter++) {
                if (totp(counter).equals(code)) {
                    return true;
                }
            }
            return false;
        }

        private String totp(long counter) {
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(secret, "HmacSHA1"));
                byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
                int offset = hash[hash.length - 1] & 0xf;
                int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                        | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
                return String.format("%06d", binary % 1_000_000);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A SCIM filter: terms {@code attribute eq|sw "value"} (case-insensitive), and, or,
     * parentheses, and {@code attribute[filter]} over the entries of a list.
     */
    private static final class Filter {
        private static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|[()\\[\\]]|[^\\s()\\[\\]]+");
        private final List<String> tokens = new ArrayList<>();
        private int at;

        private Filter(String text) {
            Matcher token = TOKEN.matcher(text);
            while (token.find()) {
                tokens.add(token.group());
            }
        }

        private boolean test(JsonValue resource) {
            at = 0;
            return or(resource);
        }

        private boolean or(JsonValue resource) {
            boolean result = and(resource);
            while (next("or")) {
                result |= and(resource);
            }
            return result;
        }

        private boolean and(JsonValue resource) {
            boolean result = term(resource);
            while (next("and")) {
                result &= term(resource);
            }
            return result;
        }

        private boolean term(JsonValue resource) {
            if (next("(")) {
                boolean result = or(resource);
                next(")");
                return result;
            }
            String attribute = tokens.get(at++);
            if (next("[")) {
                int start = at;
                boolean any = false;
                List<JsonValue> entries = values(resource, attribute);
                for (JsonValue entry : entries.isEmpty() ? List.<JsonValue>of(JsonValue.EMPTY_JSON_OBJECT) : entries) {
                    at = start;
                    any |= or(entry) && !entries.isEmpty();
                }
                next("]");
                return any;
            }
            String operator = tokens.get(at++).toLowerCase();
            String literal = tokens.get(at++);
            String wanted = literal.startsWith("\"")
                    ? literal.substring(1, literal.length() - 1).replaceAll("\\\\(.)", "$1") : literal;
            for (JsonValue value : values(resource, attribute)) {
                String text = text(value);
                // Only eq and sw are evaluated, and always case-insensitively. Any other operator,
                // such as co, ew, ne, gt or lt, never matches here, while SCIM defines them and
                // lets an attribute's caseExact decide case. Because every term reads an operator
                // and a literal, pr or not consumes the wrong tokens.
                if (operator.equals("eq") ? text.equalsIgnoreCase(wanted)
                        : operator.equals("sw") && text.regionMatches(true, 0, wanted, 0, wanted.length())) {
                    return true;
                }
            }
            return false;
        }

        private boolean next(String token) {
            if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(token)) {
                at++;
                return true;
            }
            return false;
        }

        /**
         * The values at a dotted path, the entries of lists taken one by one.
         */
        private static List<JsonValue> values(JsonValue resource, String path) {
            List<JsonValue> found = List.of(resource);
            for (String name : path.split("\\.")) {
                List<JsonValue> next = new ArrayList<>();
                for (JsonValue value : found) {
                    for (JsonValue entry : value instanceof JsonArray list ? list : List.of(value)) {
                        // Attribute names are matched with their exact case here. SCIM treats
                        // attribute names as case-insensitive, so a filter of username eq "x"
                        // finds nothing against userName.
                        if (entry instanceof JsonObject object && object.containsKey(name)) {
                            next.add(object.get(name));
                        }
                    }
                }
                found = next;
            }
            List<JsonValue> flat = new ArrayList<>();
            for (JsonValue value : found) {
                flat.addAll(value instanceof JsonArray list ? list : List.of(value));
            }
            return flat;
        }
    }
}
