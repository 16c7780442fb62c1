/*
 * Serves an object store from memory, using three maps for objects, pre-authenticated requests and
 * multipart uploads. Signed requests are routed by method and path segments to the handlers, while
 * /p/ paths are served by their token alone.
 */
package standin.objectstore;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.HttpsStandIn;
import standin.TlsTunnelProxy;

/**
 * Stand-in for the cloud object storage service, on loopback: a small working store kept in memory
 * (objects, listings with prefix and delimiter, renames, pre-authenticated requests, multipart
 * uploads). The program reaches the service's fixed https host names through the JVM's standard
 * proxy properties: this server is that proxy. It answers CONNECT and serves the tunnelled TLS
 * itself, with a certificate for {@code *.objectstorage.<region>.oci.customer-oci.com} that it
 * makes with keytool in its folder ({@code objectstore-standin-trust.p12}, password {@code changeit}),
 * which the program takes as its trust store. Start it with
 * {@code java -cp security.jar standin.objectstore.ObjectStoreServer <port> <folder> [region]}.
 * Signed requests must carry a {@code Signature} Authorization header; the signature is not checked.
 */
public final class ObjectStoreServer extends HttpsStandIn {
    public static final String PASSWORD = TlsTunnelProxy.PASSWORD;
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> pars = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    private record StoredObject(byte[] data, Map<String, String> headers, String created, String modified) {
    }

    public ObjectStoreServer(int port, Path folder, String region) throws Exception {
        super("objectstore", "dns:*.objectstorage." + region + ".oci.customer-oci.com", port, folder);
    }

    public static void main(String[] args) throws Exception {
        run("Object storage stand-in", args, 8443,
                (port, folder) -> new ObjectStoreServer(port, folder, args.length > 2 ? args[2] : "us-ashburn-1"));
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            answer(exchange);
        } catch (RuntimeException e) {
            // Any runtime failure, such as malformed JSON or a missing field, becomes a bare 400
            // here, whereas the real service answers errors with a JSON body carrying a code and a
            // message.
            exchange.sendResponseHeaders(400, -1);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] parts = path.split("/", 6);
        if (path.startsWith("/p/")) {
            // /p/<token>/n/<ns>/b/<bucket>/o|u/<name>: a pre-authenticated request, no signature
            String token = path.split("/")[2];
            JsonObject par = pars.values().stream().filter(p -> p.getString("accessUri").startsWith("/p/" + token + "/"))
                    .findFirst().orElse(null);
            String rest = path.substring(("/p/" + token).length());
            // The expiry time stored with a pre-authenticated request is never compared with the
            // clock here, so a token works until it is deleted; the real service refuses expired
            // ones.
            if (par == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("PUT".equals(method) && "true".equals(exchange.getRequestHeaders().getFirst("opc-multipart"))) {
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new TreeMap<>());
                String object = par.getString("objectName");
                json(exchange, 200, Json.createObjectBuilder().add("uploadId", uploadId).add("objectName", object)
                        .add("accessUri", "/p/" + token + rest.replace("/o/", "/u/") + "/id/" + uploadId + "/").build());
            } else if ("PUT".equals(method) && "ObjectWrite".equals(par.getString("accessType"))) {
                put(exchange, par.getString("objectName"), body);
            } else if ("GET".equals(method) && "ObjectRead".equals(par.getString("accessType"))) {
                get(exchange, par.getString("objectName"), false);
            } else {
                exchange.sendResponseHeaders(403, -1);
            }
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Signature ") || !authorization.contains("keyId=")) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        if (parts.length < 5) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String bucketPath = "/n/" + parts[2] + "/b/" + parts[4];
        String kind = parts.length > 5 ? parts[5].split("/", 2)[0] : "";
        String name = parts.length > 5 && parts[5].contains("/") ? decode(parts[5].split("/", 2)[1]) : null;
        switch (method + " " + kind + (name == null ? "" : " name")) {
            // Bucket details here hold only the namespace and name, far fewer fields than the real
            // service returns.
            case "GET " -> json(exchange, 200, Json.createObjectBuilder().add("namespace", parts[2]).add("name", parts[4]).build());
            case "PUT o name" -> put(exchange, name, body);
            case "HEAD o name" -> get(exchange, name, true);
            case "GET o name" -> get(exchange, name, false);
            case "DELETE o name" -> exchange.sendResponseHeaders(objects.remove(name) == null ? 404 : 204, -1);
            case "GET o" -> list(exchange, query);
            case "POST actions name" -> {
                JsonObject rename = read(body);
                StoredObject moved = objects.remove(rename.getString("sourceName"));
                if (moved != null) {
                    objects.put(rename.getString("newName"), moved);
                }
                exchange.sendResponseHeaders(moved == null ? 404 : 200, -1);
            }
            case "POST p" -> {
                JsonObject request = read(body);
                String id = UUID.randomUUID().toString();
                JsonObject par = Json.createObjectBuilder(request).add("id", id)
                        .add("accessUri", "/p/" + UUID.randomUUID() + bucketPath + "/o/" + request.getString("objectName"))
                        .add("timeCreated", now()).build();
                pars.put(id, par);
                json(exchange, 200, par);
            }
            case "GET p" -> {
                JsonArrayBuilder items = Json.createArrayBuilder();
                pars.values().stream().filter(p -> p.getString("objectName").startsWith(query.getOrDefault("objectNamePrefix", "")))
                        .forEach(p -> items.add(Json.createObjectBuilder(p).remove("accessUri")));
                json(exchange, 200, items.build());
            }
            case "DELETE p name" -> exchange.sendResponseHeaders(pars.remove(name) == null ? 404 : 204, -1);
            case "POST u" -> {
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new TreeMap<>());
                json(exchange, 200, Json.createObjectBuilder().add("uploadId", uploadId).add("namespace", parts[2])
                        .add("bucket", parts[4]).add("object", read(body).getString("object")).add("timeCreated", now()).build());
            }
            case "PUT u name" -> {
                Map<Integer, byte[]> upload = uploads.get(query.get("uploadId"));
                if (upload == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                upload.put(Integer.valueOf(query.get("uploadPartNum")), body);
                exchange.getResponseHeaders().set("etag", md5(body));
                exchange.getResponseHeaders().set("opc-content-md5", md5(body));
                exchange.sendResponseHeaders(200, -1);
            }
            case "POST u name" -> {
                Map<Integer, byte[]> upload = uploads.remove(query.get("uploadId"));
                if (upload == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (JsonValue part : read(body).getJsonArray("partsToCommit")) {
                    data.write(upload.get(part.asJsonObject().getInt("partNum")));
                }
                put(exchange, name, data.toByteArray());
            }
            case "DELETE u name" -> exchange.sendResponseHeaders(uploads.remove(query.get("uploadId")) == null ? 404 : 204, -1);
            default -> exchange.sendResponseHeaders(404, -1);
        }
    }

    private void put(HttpExchange exchange, String name, byte[] body) throws IOException {
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((header, values) -> {
            String lower = header.toLowerCase();
            if (lower.startsWith("opc-meta-") || lower.startsWith("content-") && !"content-length".equals(lower)) {
                headers.put(lower, values.get(0));
            }
        });
        headers.putIfAbsent("content-type", "application/octet-stream");
        StoredObject old = objects.get(name);
        String now = now();
        objects.put(name, new StoredObject(body, headers, old == null ? now : old.created(), now));
        exchange.getResponseHeaders().set("etag", md5(body));
        exchange.getResponseHeaders().set("opc-content-md5", md5(body));
        exchange.getResponseHeaders().set("last-modified", now);
        exchange.sendResponseHeaders(200, -1);
    }

    private void get(HttpExchange exchange, String name, boolean head) throws IOException {
        // Range and If-Match or If-None-Match request headers are ignored here, so the whole
        // object is always read or replaced; the real service honours them.
        StoredObject object = objects.get(name);
        if (object == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        object.headers().forEach((header, value) -> exchange.getResponseHeaders().set(header, value));
        exchange.getResponseHeaders().set("etag", md5(object.data()));
        exchange.getResponseHeaders().set("content-md5", md5(object.data()));
        exchange.getResponseHeaders().set("last-modified", object.modified());
        // The tier is fixed to Standard for every object, unlike the real service, which reports
        // the tier the object is actually stored in.
        exchange.getResponseHeaders().set("storage-tier", "Standard");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data().length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, object.data().length == 0 ? -1 : object.data().length);
            exchange.getResponseBody().write(object.data());
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String start = query.getOrDefault("start", "");
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        boolean delimited = "/".equals(query.get("delimiter"));
        JsonArrayBuilder items = Json.createArrayBuilder();
        TreeSet<String> prefixes = new TreeSet<>();
        String next = null;
        int count = 0;
        for (String name : new TreeSet<>(objects.keySet())) {
            if (!name.startsWith(prefix) || name.compareTo(start) < 0) {
                continue;
            }
            int slash = name.indexOf('/', prefix.length());
            if (delimited && slash >= 0) {
                prefixes.add(name.substring(0, slash + 1));
                continue;
            }
            if (count++ == limit) {
                next = name;
                break;
            }
            StoredObject object = objects.get(name);
            // Every entry carries size, md5 and times even when no fields parameter asks for them,
            // while the real service lists only names by default.
            items.add(Json.createObjectBuilder().add("name", name).add("size", object.data().length)
                    .add("md5", md5(object.data())).add("timeCreated", object.created()).add("timeModified", object.modified()));
        }
        JsonObjectBuilder result = Json.createObjectBuilder().add("objects", items);
        if (delimited) {
            result.add("prefixes", Json.createArrayBuilder(prefixes));
        }
        if (next != null) {
            result.add("nextStartWith", next);
        }
        json(exchange, 200, result.build());
    }

    private static void json(HttpExchange exchange, int status, JsonValue value) throws IOException {
        byte[] data = value.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static JsonObject read(byte[] body) {
        return Json.createReader(new StringReader(new String(body, UTF_8))).readObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return query;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), UTF_8);
    }

    /**
     * These RFC 1123 strings are also written into JSON bodies as timeCreated and timeModified,
     * whereas the real service uses RFC 3339 timestamps in its JSON.
     */
    private static String now() {
        return HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    private static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
