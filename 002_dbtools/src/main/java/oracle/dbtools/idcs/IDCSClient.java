/*
 * Base for clients of an IDCS domain's SCIM admin API. The constructor reduces the domain URL to a
 * bare HTTPS origin on an allowed host, and every request URL is that origin plus a path. The
 * request helpers add the bearer token and optional content type, then pass to executeRequest. It
 * sends through the shared HTTP client, checks the status against the caller's accepted list, and
 * parses a JSON object body unless only the status is wanted. Static helpers build project-scoped
 * names, tags and escaped SCIM filter values.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Base client for the IDCS SCIM REST API with shared request and resource helpers.
 */
class IDCSClient {

    protected final String accessToken;
    protected final String domainURL;
    protected final Log log;
    protected final BAASHttpClients httpClients;

    protected IDCSClient(String domainURL, String accessToken, Log log, BAASHttpClients httpClients) throws Exception {
        this.domainURL = validateAndNormalizeDomainURL(domainURL);
        this.accessToken = accessToken;
        this.log = log;
        this.httpClients = httpClients;
    }

    protected static String projectResourceName(String projectId, String entity) {
        // Example: projectId "p1" and entity "app" give "fusa-p1-app".
        return "fusa-" + projectId + "-" + entity;
    }

    protected static String projectDisplayName(String projectId, String projectName, String entity) {
        // Example: project "Sales" gives "Sales (fusa-p1-app)".
        return projectName + " (" + projectResourceName(projectId, entity) + ")";
    }

    protected static JsonArray projectTags(String projectId) {
        return Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("key", "projectId").add("value", projectId))
                .build();
    }

    protected static String scimFilterLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; a"b becomes "a\"b" with the surrounding quotes.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String validateAndNormalizeDomainURL(String url) throws Exception {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("IDCS domain URL is required");
        }
        // A malformed string makes the URI constructor throw URISyntaxException, which reaches the
        // caller through the throws clause.
        URI uri = new URI(url.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("IDCS domain URL must use HTTPS");
        }
        // getHost is null when the URI has no parseable authority, so that case is rejected here
        // rather than failing later.
        if (host == null || !isAllowedIDCSHost(host)) {
            throw new IllegalArgumentException("IDCS domain host is not permitted");
        }
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("IDCS domain URL must not include credentials, query, or fragment");
        }
        // Only an empty path or a single "/" is accepted.
        if (path != null && !path.isEmpty() && !"/".equals(path)) {
            throw new IllegalArgumentException("IDCS domain URL must not include a path");
        }
        // The result is rebuilt from the scheme and the lowercased host alone, so any explicit
        // port is dropped.
        return new URI("https", null, host.toLowerCase(Locale.ROOT), -1, null, null, null).toString();
    }

    private static boolean isAllowedIDCSHost(String host) {
        // The leading dot in the suffix means only subdomains match, not the bare suffix domain
        // itself.
        return host.toLowerCase(Locale.ROOT).endsWith(".identity.oraclecloud.com");
    }

    protected final Exception idcsSetupException(String operation, int statusCode, String clientMessage) {
        // Operation and status go only to the log; the returned exception carries just the
        // caller's generic message.
        log.warning(IDCSSafeMessages.operationFailed(operation, statusCode));
        return new Exception(clientMessage);
    }

    protected final String resourceIdByName(String resource, String nameAttr, String name) throws Exception {
        // Escapes the name the same way as scimFilterLiteral, so quotes inside a name cannot end
        // the literal.
        String filter = nameAttr + " eq \""
                + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        // The whole filter is query-encoded, and sendScimGet accepts only status 200 here.
        JsonObject response = sendScimGet("/admin/v1/" + pathEncode(resource) + "?filter="
                + URLEncoder.encode(filter, StandardCharsets.UTF_8), "resourceIdByName");
        JsonArray resources = response.getJsonArray("Resources");
        if (resources == null || resources.isEmpty()) {
            return "";
        }
        // Only the first match is used; an empty string, not null, means no match or no id.
        return resources.getJsonObject(0).getString("id", "");
    }

    protected final JsonObject sendScimJson(String method, String path, JsonObject body,
            String operation, int... expectedStatuses) throws Exception {
        return sendRequest(method, path, body, "application/scim+json",
                ResponseMode.JSON, operation, expectedStatuses).body();
    }

    protected final JsonObject sendScimGet(String path, String operation,
            int... expectedStatuses) throws Exception {
        // An empty status list defaults to 200 here, whereas sendScimJson passes it through and
        // executeRequest rejects it.
        return sendRequest("GET", path, null, "application/scim+json",
                ResponseMode.JSON, operation, expectedStatuses.length == 0 ? new int[] { 200 }
                        : expectedStatuses).body();
    }

    protected enum ResponseMode {
        JSON,
        STATUS_ONLY
    }

    protected record IDCSResponse(int statusCode, JsonObject body) {
    }

    protected final IDCSResponse sendRequest(String method, String path, JsonObject body,
            String contentType, ResponseMode mode, String operation,
            int... expectedStatuses) throws Exception {
        HttpRequest.Builder builder = httpClients.newRequestBuilder(URI.create(domainURL + path))
                .header("Authorization", "Bearer " + accessToken);
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        HttpRequest request = builder
                .method(method, body == null
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return executeRequest(request, mode, operation, expectedStatuses);
    }

    protected final JsonObject sendJsonRequest(HttpRequest request, String operation,
            int... expectedStatuses) throws Exception {
        return executeRequest(request, ResponseMode.JSON, operation, expectedStatuses).body();
    }

    private IDCSResponse executeRequest(HttpRequest request, ResponseMode mode, String operation,
            int... expectedStatuses) throws Exception {
        // Checked before sending, so no request goes out without an accepted status.
        if (expectedStatuses.length == 0) {
            throw new IllegalArgumentException("Expected HTTP statuses are required");
        }
        HttpResponse<InputStream> response;
        try {
            response = httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (Exception e) {
            // Only the operation name is logged, and the original exception is rethrown unchanged.
            log.warning(IDCSSafeMessages.operationError(operation));
            throw e;
        }
        int statusCode = response.statusCode();
        boolean accepted = false;
        for (int expectedStatus : expectedStatuses) {
            if (statusCode == expectedStatus) {
                accepted = true;
                break;
            }
        }
        // The stream is closed on every path, including rejected statuses and STATUS_ONLY, so the
        // response body is always released.
        try (InputStream stream = response.body()) {
            if (!accepted) {
                throw idcsSetupException(operation, statusCode, "Unable to setup IDCS");
            }
            if (mode == ResponseMode.STATUS_ONLY) {
                return new IDCSResponse(statusCode, null);
            }
            JsonObject body;
            try (JsonReader reader = Json.createReader(stream)) {
                // readObject needs a top-level JSON object, so an empty or array body throws here.
                body = reader.readObject();
            }
            return new IDCSResponse(statusCode, body);
        }
    }

    protected static String pathEncode(String value) {
        // URLEncoder writes spaces as "+", which paths do not decode as a space; "my app" becomes
        // "my%20app". A literal plus is already "%2B", so the replace does not touch it.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
