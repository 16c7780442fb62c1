/*
 * Serves a storage folder listing for a project, as JSON with `items`, `nextPageToken` and
 * `prefixes`, after checking that the caller has at least VIEWER role. COLLECTION projects are
 * listed straight from an OCIBucket built with the injected crypto agent and HTTP clients, and
 * that reply is reshaped by the legacy adapters. Other projects are listed through
 * ObjectStoreGateway, and the adapters reshape that reply only when its status is 200. Both paths
 * turn the matched path template into a folder prefix ending in "/", and read the `rows` and
 * `token` query parameters.
 */
package oracle.dbtools.baas.oci.console;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.security.SignatureException;
import java.sql.Connection;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.baas.oci.ObjectStoreGateway;
import oracle.dbtools.oci.OCIBucket;
import oracle.dbtools.oci.OCIException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(value = {
        @PathTemplate(name = "resources", value = "/_/baas-panel/storage/:project_id/dir/:resourcePath"),
        @PathTemplate(name = "root", value = "/_/baas-panel/storage/:project_id/b/:bucket/dir/"),
        @PathTemplate(name = "common", value = "/_/baas-panel/storage/:project_id/b/:bucket/dir/:resourcePath*")
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class OCIConsoleListServlet extends BAASOperationServlet {
    // Used only when building the OCIBucket for COLLECTION projects in resourcesGet.
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;

    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    private static final long serialVersionUID = -7147812646598104520L;

    @Inject
    OCIConsoleListServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
        log.fine("BAAS OCIConsoleListServlet constructor initialized");
    }


    // Copies gateway column names to response keys (object_name→name, object_size→size,
    // oci_time_modified→updated and so on). Through addJsonValue, a source key that is missing or
    // JSON null is left out rather than written as null.
    private static JsonObject objectSummaryAdapter(JsonObject object) {
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        addJsonValue(objectBuilder, object, "object_name", "name");
        addJsonValue(objectBuilder, object, "object_size", "size");
        addJsonValue(objectBuilder, object, "oci_time_created", "timeCreated");
        addJsonValue(objectBuilder, object, "oci_time_modified", "updated");
        addJsonValue(objectBuilder, object, "content_md5_hash", "md5Hash");
        addJsonValue(objectBuilder, object, "etag", "etag");
        addJsonValue(objectBuilder, object, "content_type", "contentType");
        return objectBuilder.build();
    }

    /**
     * Converts BaaS listObjects response to a modern backend response
     *
     * `res.items` is an array of ObjectSummary, skipping folder entries
     * `res.nextPageToken` contains the next page token, or is empty
     * `res.prefixes` is an array of commonly prefixed strings
     */
    private static JsonObject responseAdapter(JsonObject response) {
        // The gateway reply must carry an `items` array whose entries each have a string
        // `object_name`.
        JsonArray itemsArray = response.getJsonArray("items");
        JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();
        itemsArray.forEach(item -> {
            String name = item.asJsonObject().getString("object_name");
            // Names ending in "/" are folder placeholders. For example "photos/" is dropped while
            // "photos/a.png" is kept, so subfolders reach the client only through `prefixes`.
            if (name.endsWith("/")) {
                return;
            }
            itemsBuilder.add(objectSummaryAdapter(item.asJsonObject()));
        });

        JsonObjectBuilder resBuilder = Json.createObjectBuilder()
                .add("items", itemsBuilder);

        // A missing or non-string `nextPageToken` makes getString throw, and an empty string is
        // sent instead, so clients always receive the key.
        try {
            String nextPageToken = response.getString("nextPageToken");
            resBuilder.add("nextPageToken", nextPageToken);
        } catch (Exception e) { // NOSONAR
            resBuilder.add("nextPageToken", "");
        }

        try {
            JsonArray prefixes = response.getJsonArray("prefixes");
            JsonArrayBuilder prefixesBuilder = Json.createArrayBuilder();
            // Each gateway prefix entry is an object, and only its `name` string is kept, so the
            // client gets a flat array of strings.
            prefixes.forEach(prefix -> prefixesBuilder.add(prefix.asJsonObject().getString("name")));
            resBuilder.add("prefixes", prefixesBuilder);
        } catch (Exception e) { // NOSONAR
            resBuilder.add("prefixes", Json.createArrayBuilder());
        }

        return resBuilder.build();
    }

    /**
     * Renames `timeModified` to `updated` and `md5` to `md5Hash` in an OCI object summary
     */
    private static JsonObject objectSummaryAdapterLegacy(JsonObject object) {
        // Starts from a copy of every OCI field, so keys not renamed below pass through unchanged.
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder(object);

        // getString throws when the key is absent or not a string, and then the original key is
        // kept as is. The same holds for `md5` below.
        try {
            String timeModified = object.getString("timeModified");
            objectBuilder.add("updated", timeModified);
            objectBuilder.remove("timeModified");
        } catch (Exception e) { // NOSONAR
            // do nothing
        }

        try {
            String md5 = object.getString("md5");
            objectBuilder.add("md5Hash", md5);
            objectBuilder.remove("md5");
        } catch (Exception e) { // NOSONAR
            // do nothing
        }

        return objectBuilder.build();
    }

    /**
     * Converts OCI listObjects response to a modern backend response
     *
     * `res.items` is an array of ObjectSummary, skipping folder entries
     * `res.nextPageToken` contains the next page token, or is empty
     * `res.prefixes` is an array of commonly prefixed strings
     */
    private static JsonObject responseAdapterLegacy(JsonObject response) {
        // OCI replies list objects under `objects` and use `name` for the object name, unlike the
        // gateway's `items` and `object_name`.
        JsonArray itemsArray = response.getJsonArray("objects");
        JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();
        itemsArray.forEach(item -> {
            String name = item.asJsonObject().getString("name");
            if (name.endsWith("/")) {
                return;
            }

            itemsBuilder.add(objectSummaryAdapterLegacy(item.asJsonObject()));
        });

        JsonObjectBuilder resBuilder = Json.createObjectBuilder()
                .add("items", itemsBuilder);

        try {
            // OCI's `nextStartWith` is exposed under the same `nextPageToken` key as the gateway
            // path, with "" when absent.
            String nextPageToken = response.getString("nextStartWith");
            resBuilder.add("nextPageToken", nextPageToken);
        } catch (Exception e) { // NOSONAR
            resBuilder.add("nextPageToken", "");
        }

        try {
            JsonArray prefixes = response.getJsonArray("prefixes");
            // OCI prefixes are already plain strings, so the array is passed through unchanged.
            resBuilder.add("prefixes", prefixes);
        } catch (Exception e) { // NOSONAR
            resBuilder.add("prefixes", Json.createArrayBuilder());
        }

        return resBuilder.build();
    }

    private static void addJsonValue(final JsonObjectBuilder builder, final JsonObject source, final String sourceName, final String targetName) {
        final JsonValue value = source.get(sourceName);

        // Treats an explicit JSON null like a missing key, so the target field is simply omitted.
        if (value == null || value == JsonValue.NULL) {
            return;
        }

        builder.add(targetName, value);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.info("BaaS OCIConsoleListServlet doGet: ListFiles");
        // The role check runs before any routing, so both the COLLECTION path and the gateway path
        // need VIEWER access.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        // COLLECTION projects bypass the gateway and list directly from their OCI bucket.
        if ("COLLECTION".equals(project.getProjectInfo().getString("project_tag"))) {
            resourcesGet(req, resp);
            return;
        }

        final String prefix = prefix(req);
        final Integer limit;
        // NumberFormatException extends IllegalArgumentException, so a non-numeric `rows` such as
        // "abc" gets a 400 here, just like "0" or "-5".
        try {
            limit = limit(req);
        } catch (IllegalArgumentException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid limit");
            return;
        }

        final PLSQLResponse response = new ObjectStoreGateway(project, log).listObjects(prefix, false, limit, pageToken(req), Collections.emptyList());
        // Only a 200 reply is reshaped. Any other status and body from the gateway is forwarded to
        // the client unchanged.
        if (response.getStatusCode() == HttpServletResponse.SC_OK) {
            BAAS.Response.onSuccess(resp, responseAdapter(response.getResponse()));
        } else {
            BAAS.Response.sendResponse(resp, response);
        }
    }

    private void resourcesGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
        final String filePath =matched.parameters().get("resourcePath");
        // A null path (the "root" template has no resourcePath) or "_" means the bucket root.
        // Otherwise a trailing "/" is added if missing, so "docs" and "docs/" both become "docs/".
        final String prefix = filePath == null || filePath.equals("_") ? "" : filePath.endsWith("/") ? filePath : filePath + "/";

        final OCIBucket bucket;
        try {
            // A secret lookup failure reports the status code carried by the exception, while a
            // bad bucket configuration reports 500.
            bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
            return;
        } catch (IllegalArgumentException e) {
            log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process OCI Bucket instance");
            return;
        }

        try {
            // Unlike the gateway path, these values are used raw: an empty `token` is passed on,
            // and `rows` is neither blank-checked nor range-checked.
            String token = req.getParameter("token");
            String rows = req.getParameter("rows");

            Integer limit = null;
            if (rows != null)
                limit = Integer.decode(rows);

            JsonObject opResponse = bucket.listObjects(prefix, false, limit, token);
            opResponse = responseAdapterLegacy(opResponse);
            BAAS.Response.onSuccess(resp, opResponse);
        } catch (OCIException e) {
            log.warning(e.getLogMessage());
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
        } catch (SignatureException e) {
            log.warning("OCI credential processing failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
        } catch (InterruptedException | IOException e) {
            log.warning("OCI ObjectStore request failed");
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY, "Gate Error contacting ObjectStore!");
        }
    }

    // An empty `token` is treated like no token, so the first page is requested.
    private static String pageToken(HttpServletRequest req) {
        String token = req.getParameter("token");
        return token == null || token.isEmpty() ? null : token;
    }

    // Integer.decode accepts hex and octal forms, so "0x10" gives 16 and "010" gives 8. A blank
    // value means no limit, and a result of zero or less is rejected.
    private static Integer limit(HttpServletRequest req) {
        final String value = req.getParameter("rows");
        if (value == null || value.isBlank()) {
            return null;
        }

        final int limit = Integer.decode(value);
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid limit");
        }

        return limit;
    }

    private String prefix(HttpServletRequest req) {
        final PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
        // The "root" template matches the bucket folder itself, so it lists from the empty prefix.
        if ("root".equals(matched.name())) {
            return "";
        }

        final String filePath = matched.parameters().get("resourcePath");
        // Same normalisation as in resourcesGet, except that a match without a resourcePath is not
        // handled here.
        return filePath.equals("_") ? "" : filePath.endsWith("/") ? filePath : filePath + "/";
    }
}
