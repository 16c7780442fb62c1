package standin.idcs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.TlsTunnelProxy;

/**
 * Stand-in for an identity cloud service domain, on loopback. It is an HTTP proxy that accepts
 * CONNECT to any host on port 443 and ends the tunnel in its own HTTPS server, whose certificate
 * (self-signed, for *.identity.oraclecloud.com) is in the trust store that it writes. The JVM
 * that calls it sets https.proxyHost/https.proxyPort and javax.net.ssl.trustStore(Password).
 * It answers the REST calls in their plainest form: SCIM resources under /admin/v1/ kept in
 * memory (create with a new id, and a clientSecret for Apps; get; list with "attr eq value"
 * filters; replace; patch; delete), the domain's built-in app roles, and the client-credentials
 * token and revoke endpoints. Start it with
 * {@code java -cp security.jar standin.idcs.IDCSServer <proxy port> <folder for the trust store>}.
 */
public final class IDCSServer implements AutoCloseable {
    public static final String TRUST_STORE_PASSWORD = TlsTunnelProxy.PASSWORD;
    private static final String[] APP_ROLES = { "Identity Domain Administrator", "Signin", "Reset Password", "Self Registration",
        "Forgot Password", "Me", "Verify Email", "MFA Client" };
    private static final Pattern FILTER = Pattern.compile("([\\w.:]+) eq \"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, Map<String, JsonObject>> resources = new ConcurrentHashMap<>();
    private final TlsTunnelProxy proxy;
    private final Path trustStore;

    public IDCSServer(int proxyPort, Path folder) throws Exception {
        trustStore = folder.resolve("idcs-standin-trust.p12");
        for (String role : APP_ROLES) {
            store("AppRoles", Json.createObjectBuilder().add("displayName", role));
        }
        proxy = new TlsTunnelProxy("idcs", "dns:*.identity.oraclecloud.com", proxyPort, folder.resolve("idcs-standin.p12"),
                trustStore, this::handle);
    }

    public static void main(String[] args) throws Exception {
        IDCSServer server = new IDCSServer(args.length > 0 ? Integer.parseInt(args[0]) : 3128,
                Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath());
        System.out.println("Identity domain stand-in: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="
                + server.proxyPort() + " -Djavax.net.ssl.trustStore=" + server.trustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + TRUST_STORE_PASSWORD);
        Thread.currentThread().join();
    }

    public int proxyPort() {
        return proxy.proxyPort();
    }

    public Path trustStore() {
        return trustStore;
    }

    /**
     * The resources of one type, by id.
     */
    public Map<String, JsonObject> resources(String type) {
        return resources.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    private JsonObject store(String type, JsonObjectBuilder body) {
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject created = body.add("id", id).add("ocid", "ocid1.standin." + id)
                .add("meta", Json.createObjectBuilder().add("created", java.time.Instant.now().toString()))
                .build();
        resources(type).put(id, created);
        return created;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/oauth2/v1/token")) {
            boolean client = exchange.getRequestHeaders().getFirst("Authorization") != null;
            reply(exchange, client ? 200 : 401, client
                    ? Json.createObjectBuilder().add("access_token", UUID.randomUUID().toString())
                            .add("token_type", "Bearer").add("expires_in", 3600).build()
                    : Json.createObjectBuilder().add("error", "invalid_client").build());
            return;
        }
        if (path.equals("/oauth2/v1/revoke")) {
            reply(exchange, 200, null);
            return;
        }
        if (!path.startsWith("/admin/v1/") || exchange.getRequestHeaders().getFirst("Authorization") == null) {
            reply(exchange, path.startsWith("/admin/v1/") ? 401 : 404, null);
            return;
        }
        String[] parts = path.substring("/admin/v1/".length()).split("/", 2);
        String type = parts[0];
        String id = parts.length > 1 ? parts[1] : null;
        JsonObject request = body.length == 0 ? null : Json.createReader(new java.io.ByteArrayInputStream(body)).readObject();
        Map<String, JsonObject> all = resources(type);
        JsonObject existing = id == null ? null : all.get(id);
        switch (method) {
            case "POST" -> {
                if (id != null || request == null) {
                    reply(exchange, 400, null);
                } else if (request.containsKey("name") && all.values().stream()
                        .anyMatch(r -> request.get("name").equals(r.get("name")))) {
                    reply(exchange, 409, null);
                } else {
                    JsonObjectBuilder created = Json.createObjectBuilder(request);
                    if (type.equals("Apps")) {
                        created.add("clientSecret", UUID.randomUUID().toString());
                    }
                    reply(exchange, 201, store(type, created));
                }
            }
            case "GET" -> {
                if (id != null) {
                    reply(exchange, existing == null ? 404 : 200, existing);
                    return;
                }
                JsonArrayBuilder list = Json.createArrayBuilder();
                int count = 0;
                for (JsonObject resource : all.values()) {
                    if (matches(resource, exchange.getRequestURI().getRawQuery())) {
                        list.add(resource);
                        count++;
                    }
                }
                reply(exchange, 200, Json.createObjectBuilder().add("totalResults", count)
                        .add("Resources", list).build());
            }
            case "PUT", "PATCH" -> {
                if (id == null || request == null) {
                    reply(exchange, 400, null);
                    return;
                }
                JsonObjectBuilder updated = Json.createObjectBuilder(existing == null ? JsonValue.EMPTY_JSON_OBJECT : existing);
                if (method.equals("PUT")) {
                    updated.addAll(Json.createObjectBuilder(request));
                } else if (request.containsKey("Operations")) {
                    for (JsonValue op : request.getJsonArray("Operations")) {
                        JsonObject operation = op.asJsonObject();
                        if (operation.containsKey("path") && operation.containsKey("value")) {
                            updated.add(operation.getString("path"), operation.get("value"));
                        }
                    }
                }
                JsonObject result = updated.add("id", id).build();
                all.put(id, result);
                reply(exchange, 200, result);
            }
            case "DELETE" -> {
                reply(exchange, all.remove(id == null ? "" : id) == null ? 404 : 204, null);
            }
            default -> reply(exchange, 405, null);
        }
    }

    /**
     * The "attr eq value" terms of the filter; a resource matches when any term holds.
     */
    private static boolean matches(JsonObject resource, String rawQuery) {
        String filter = null;
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("filter=")) {
                filter = URLDecoder.decode(pair.substring(7), UTF_8);
            }
        }
        if (filter == null) {
            return true;
        }
        Matcher term = FILTER.matcher(filter);
        List<Boolean> results = new ArrayList<>();
        while (term.find()) {
            JsonValue value = resource.get(term.group(1));
            String wanted = term.group(2).replace("\\\"", "\"").replace("\\\\", "\\");
            results.add(value != null && value.getValueType() == JsonValue.ValueType.STRING
                    && wanted.equals(resource.getString(term.group(1))));
        }
        return results.contains(true);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/scim+json");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() throws IOException {
        proxy.close();
    }
}
