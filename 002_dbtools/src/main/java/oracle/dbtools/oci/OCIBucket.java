/*
 * Wraps the OCI Object Storage REST API for one bucket: reading bucket details, uploading,
 * inspecting, listing, downloading, renaming and deleting objects, managing pre-authenticated
 * requests (PARs), and running multipart uploads. An instance comes either from raw object-store
 * settings through getInstance or from a project through Builder. Both routes go through the
 * constructor, which validates namespace, region and bucket before the base URL is fixed. Methods
 * that call the service directly share one sequence: canonicalize any caller path, percent-encode
 * it into a URL under that base, fill an OCIRequestBuilder, sign it with the shared signer, send
 * it with the client from BAASHttpClients, and turn any status other than the expected success
 * code into an OCIException. A signed multipart upload runs startMultipartUploadNoPAR first, then
 * uploadMultipartPart for each part, and finally commitMultipartUpload or abortMultipartUpload
 * with the same path and upload ID.
 */
package oracle.dbtools.oci;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * One instance is bound to one namespace, region and bucket for its whole lifetime. Every field is
 * final, so the same object can serve many calls.
 */
public class OCIBucket {

    /**
     * Read by defaultPreAuthenticatedRequestExpiry: a PAR request without timeExpires lives this
     * many days.
     */
    private static final int DEFAULT_PAR_EXPIRY_DAYS = 7;
    /**
     * Upper bound enforced by validatePreAuthenticatedRequestExpiry, measured from the now value
     * its caller passes in.
     */
    private static final int MAX_PAR_EXPIRY_YEARS = 1;
    /**
     * Obtained once from the secret handler provider during construction and then used to sign
     * every request this instance sends itself.
     */
    private final OCISigner signer;
    private final String bucket;
    private final String namespace;
    private final String region;
    private final Log logger;
    /**
     * Supplies the HttpClient, plain request builders, and the size-based timeouts used for object
     * transfers.
     */
    private final BAASHttpClients httpClients;
    /**
     * Holds only the scheme and host, derived from namespace and region; each method appends the
     * /n/{namespace}/b/{bucket} path on its own.
     */
    private final String baseURL;

    /**
     * Validation runs before any field is set and before credentials are fetched, so bad
     * identifiers fail with IllegalArgumentException without touching the provider. The handler is
     * cast to OCISigner, so a provider that returns another handler type fails here with
     * ClassCastException.
     */
    private OCIBucket(String namespace, String region, String bucket, BAASSecretHandlerProvider provider, Log log, BAASHttpClients httpClients)
            throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
        validateObjectStoreIdentifiers(namespace, region, bucket);
        this.bucket = bucket;
        this.namespace = namespace;
        this.region = region;
        this.signer = (OCISigner) provider.getHandler();
        this.logger = log;
        this.httpClients = httpClients;
        // The validation patterns admit no '%' in namespace or region. That matters because later
        // methods put baseURL in front of a String.format pattern.
        this.baseURL = String.format(OBJECTSTORE_BASE_URL, namespace, region);
    }


    /**
     * Hands the open response body stream to the caller together with the response headers. The
     * caller must read and close data, because downloadObject leaves it open on success.
     */
    public static class DownloadResponse {
        public InputStream data;
        public Map<String, String> headers;
        public DownloadResponse(InputStream data, Map<String, String> headers) {
            this.data = data;
            this.headers = headers;
        }
    }

    public static OCIBucket getInstance(JsonObject objectStore, Log log)
        throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
        String _namespace, _bucketName, _region;
        
        // Unlike Builder.build, no type check happens first. In jakarta.json, getString throws
        // NullPointerException for a missing key and ClassCastException for a non-string value.
        _namespace = objectStore.getString("namespace");
        _bucketName = objectStore.getString("bucket_name");
        _region = objectStore.getString("region");
    
        // Credentials come from the same settings object (user_ocid, tenancy_ocid, fingerprint,
        // private_key), not from a secret store. They are read only when the constructor calls
        // getHandler.
        OCICredentialCreator creator = new OCICredentialCreator(objectStore, log);
        
        return new OCIBucket(_namespace, _region, _bucketName, creator, log, BAASHttpClients.defaults());
    }


    // Provides an OCISignerV1 built from the credentials held in the object store settings
    private static class OCICredentialCreator extends BAASSecretHandlerProvider {
        private final JsonObject objectStore;
        private final Log log;
        
        OCICredentialCreator(JsonObject objectStore, Log log) {
            // No connection or secret adapter is passed to the base class, because getHandler is
            // overridden to read everything from objectStore.
            super(null,null);
            this.objectStore = objectStore;
            this.log = log;
        }
    
        @Override
        public BAASSecretHandler getHandler() throws IllegalArgumentException {
            String userId = objectStore.getString("user_ocid");
            String tenancyId = objectStore.getString("tenancy_ocid");
            String fingerprint = objectStore.getString("fingerprint");
            try {
                return new OCISignerV1(tenancyId, userId, fingerprint, objectStore.getString("private_key"),
                        log);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                throw new IllegalArgumentException("Invalid .pem key used!");
            }
        }
    }

    /**
     * Creates an instance from a project's stored object-store settings. Credentials are fetched
     * through OCISecretHandlerProvider, using the project's database connection and a secret-store
     * adapter built around the CryptoAgent.
     */
    public static class Builder {
        private final BAAS.Project project;
        private final Log log;
        private final CryptoAgent crypto;
        private final BAASHttpClients httpClients;

        private String bucket;
        private String region;
        private String namespace;
        
        public Builder(BAAS.Project project, Log logger, CryptoAgent crypto) {
            // Delegates with the default HTTP clients, so the two constructors differ only in
            // where clients and timeouts come from.
            this(project, logger, crypto, BAASHttpClients.defaults());
        }

        public Builder(BAAS.Project project, Log logger, CryptoAgent crypto, BAASHttpClients httpClients) {
            this.project = project;
            this.log = logger;
            this.crypto = crypto;
            this.httpClients = httpClients;
        }

        public OCIBucket build() throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
            JsonObject objectStore = this.project.getObjectStore();
            // A project without object-store settings is rejected here, before any field lookup.
            IllegalArgumentChecker.ifNullThrowIAE(objectStore);
            // Each of the three identifier keys must hold a JSON string. A missing key, a JSON
            // null and a number all fail the instanceof test with the same generic message. This
            // check is what keeps the getString calls below free of ClassCastException.
            for (final String field : List.of("namespace", "bucket_name", "region")) {
                if (!(objectStore.get(field) instanceof JsonString)) {
                    throw new IllegalArgumentException("Could not process OCI Bucket instance");
                }
            }
            Connection conn = project.getConnection();
            OCISecretStoreAdapter adapter = new OCISecretStoreAdapter(crypto);
            // The provider is handed to the constructor, which validates the identifiers before it
            // calls getHandler. An invalid namespace, region or bucket therefore stops
            // construction before the secret handler is requested.
            BAASSecretHandlerProvider provider = new OCISecretHandlerProvider(conn, adapter, log);

            String namespace = objectStore.getString("namespace");
            String bucketName = objectStore.getString("bucket_name");
            String region = objectStore.getString("region");

            return new OCIBucket(namespace, region, bucketName, provider, log, httpClients);
        }
        
        /**
         * The settings hold a single bucket_name, so this succeeds only when bucketName equals it
         * exactly, with case counting. The full build, including signer creation, runs before the
         * name is checked, so configuration errors are reported ahead of a null or empty
         * bucketName.
         */
        public OCIBucket build(String bucketName) throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
            OCIBucket obj = this.build();
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(bucketName);
            if (obj.bucket.equals(bucketName)) {
                return obj;
            } else {
                throw new IllegalArgumentException("Requested bucket not found!!");
            }
        }
    
    }

    /**
     * A new SimpleDateFormat is created on each call because that class is not thread-safe. The
     * formatter uses the JVM default time zone, not the calendar's, so only the instant carries
     * over. XXX prints the offset as +hh:mm, or Z when the offset is zero.
     */
    public static String getRFC3339String(Calendar timestamp) {
        SimpleDateFormat rfc3339Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        return rfc3339Formatter.format(timestamp.getTime());
    }

    public static String defaultPreAuthenticatedRequestExpiry() {
        // Adds seven days to the current instant. The UTC calendar does not set the output zone;
        // getRFC3339String takes that from the JVM default. Seven days lies well inside the
        // one-year limit that validatePreAuthenticatedRequestExpiry enforces.
        Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        rightNow.add(Calendar.DAY_OF_MONTH, DEFAULT_PAR_EXPIRY_DAYS);
        return getRFC3339String(rightNow);
    }

    /**
     * Reads the whole stream into memory in chunks of up to 1024 bytes until read returns -1; an
     * empty stream yields an empty array. The stream is not closed here.
     */
    private static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

    /**
     * Picks the separator by whether url already contains '?', so calls can be chained in any
     * order. Name and value both use form encoding. For example, adding prefix 'a b/' to '…/o'
     * gives '…/o?prefix=a+b%2F', and a second call then uses '&'.
     */
    private static String addQueryParam(String url, String param, String value) {
        StringBuilder result = new StringBuilder(url);
        if (url.contains("?")) {
            result.append("&");
        } else {
            result.append("?");
        }
        result.append(URLEncoder.encode(param, StandardCharsets.UTF_8))
            .append("=")
            .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return result.toString();
    }

    /**
     * Checks run in the order namespace, region, bucket, so the first invalid identifier is the
     * one named in the exception message.
     */
    static void validateObjectStoreIdentifiers(String namespace, String region, String bucket) {
        validateIdentifier("OCI namespace", namespace, OCI_NAMESPACE_PATTERN);
        validateIdentifier("OCI region", region, OCI_REGION_PATTERN);
        validateIdentifier("OCI bucket name", bucket, OCI_BUCKET_PATTERN);
    }

    /**
     * matches() requires the whole value to fit the pattern, not just a substring. The message
     * names the field but does not repeat the rejected value.
     */
    private static void validateIdentifier(String fieldName, String value, Pattern pattern) {
        if (value == null || !pattern.matcher(value).matches()) {
            throw new IllegalArgumentException(fieldName + " is invalid");
        }
    }

    /**
     * Encodes each '/'-separated segment on its own, so slashes survive as path separators:
     * 'dir/my file+1.txt' becomes 'dir/my%20file%2B1.txt'. String.split drops trailing empty
     * strings, which canonical paths do not produce anyway.
     */
    static String urlEncodeObjectPath(String objectPath) {
        String[] parts = objectPath.split("/");
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            encoded.append(urlEncodePathSegment(parts[i]));
            if (i < parts.length - 1) {
                encoded.append("/");
            }
        }
        return encoded.toString();
    }

    /**
     * URLEncoder produces form encoding, where a space becomes '+'; the replace turns that into
     * %20 as a path expects. A literal '+' was already encoded as %2B, so the replace leaves it
     * alone.
     */
    private static String urlEncodePathSegment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
            .replace("+", "%20");
    }

    /**
     * Trims the ID and encodes it as a single segment, so any '/' inside becomes %2F and stays
     * within the segment after /p/. A null or blank ID fails with
     * missing_pre_authenticated_request_id.
     */
    private static String requireEncodedPreAuthenticatedRequestId(String parId) throws OCIException {
        if (parId == null || parId.trim().isEmpty()) {
            throw OCIException.invalidRequest("Missing Pre-Authenticated Request ID!", "missing_pre_authenticated_request_id");
        }
        return urlEncodePathSegment(parId.trim());
    }

    /**
     * Three cases. If the key is absent, the default is returned. A JSON string is returned as is,
     * not yet validated. Any other value, including JSON null or a number, is rejected as an
     * invalid expiry.
     */
    public static String resolvePreAuthenticatedRequestExpiry(JsonObject reqBody, String defaultTimeExpiry) throws OCIException {
        if (!reqBody.containsKey("timeExpires")) {
            return defaultTimeExpiry;
        }
        JsonValue timeExpires = reqBody.get("timeExpires");
        if (timeExpires instanceof JsonString expiry) {
            return expiry.getString();
        }
        throw OCIException.invalidRequest("Invalid Pre-Authenticated Request expiry!", "invalid_pre_authenticated_request_expiry");
    }

    /**
     * Requires an explicit offset, since ISO_OFFSET_DATE_TIME rejects a local time alone. Both
     * comparisons work on instants, so offsets do not matter: with now at 10:00Z, 11:00+02:00 is
     * 09:00Z and fails as past. An expiry exactly equal to now passes, because only isBefore is
     * tested, and the one-year bound is likewise inclusive. The caller's original string is
     * returned, not a reformatted one.
     */
    public static String validatePreAuthenticatedRequestExpiry(String timeExpires, OffsetDateTime now) throws OCIException {
        final OffsetDateTime expiry;
        try {
            expiry = OffsetDateTime.parse(timeExpires, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            throw OCIException.invalidRequest("Invalid Pre-Authenticated Request expiry!", "invalid_pre_authenticated_request_expiry");
        }
        if (expiry.isBefore(now)) {
            throw OCIException.invalidRequest("Pre-Authenticated Request expiry must be in the future!", "invalid_pre_authenticated_request_expiry");
        }
        if (expiry.toInstant().isAfter(now.plusYears(MAX_PAR_EXPIRY_YEARS).toInstant())) {
            throw OCIException.invalidRequest("Pre-Authenticated Request expiry cannot exceed 1 year!", "invalid_pre_authenticated_request_expiry");
        }
        return timeExpires;
    }

    /**
     * The body is accepted in either shape. An array is wrapped as {"items": [...]}, while an
     * object is copied as is. For example, body '[]' with token 't' gives
     * {"items":[],"nextPageToken":"t"}. The cast cannot fail, because read yields either an array
     * or an object.
     */
    static JsonObject preAuthenticatedRequestsResponse(String responseBody, Optional<String> nextPageToken) {
        final JsonObjectBuilder respBuilder;
        try (JsonReader jsonReader = Json.createReader(new StringReader(responseBody))) {
            JsonStructure jsonStructure = jsonReader.read();
            if (jsonStructure instanceof JsonArray items) {
                respBuilder = Json.createObjectBuilder().add("items", items);
            } else {
                respBuilder = Json.createObjectBuilder((JsonObject) jsonStructure);
            }
        }
        nextPageToken.ifPresent(token -> respBuilder.add("nextPageToken", token));
        return respBuilder.build();
    }

    /**
     * Rejects a trailing slash, so the result names a single object rather than a folder-like
     * prefix.
     */
    public static String canonicalizeObjectPath(String rawPath) {
        return canonicalizePath(rawPath, false);
    }

    /**
     * Null or empty means no prefix and skips validation. A whitespace-only prefix still goes
     * through canonicalizePath and is rejected once trimmed.
     */
    public static String canonicalizePrefix(String rawPrefix) {
        if (rawPrefix == null || rawPrefix.isEmpty()) {
            return "";
        }
        return canonicalizePath(rawPrefix, true);
    }

    /**
     * Trims first, then rejects a leading '/', backslashes, control characters, '..' segments, and
     * a trailing '/' when that is not allowed. Runs of slashes collapse and '.' segments drop out,
     * so 'a//./b/' becomes 'a/b/' as a prefix but throws as an object path. A path made only of
     * '.' segments, such as './.', leaves nothing and is rejected.
     */
    private static String canonicalizePath(String rawPath, boolean allowTrailingSlash) {
        if (rawPath == null) {
            throw new IllegalArgumentException("Invalid object path");
        }
        String trimmed = rawPath.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("/") || (!allowTrailingSlash && trimmed.endsWith("/")) || trimmed.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid object path");
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) {
                throw new IllegalArgumentException("Invalid object path");
            }
        }
        // Splitting on '/+' turns 'a///b' into ['a','b']. No leading empty segment can occur,
        // because a leading '/' was already rejected above.
        String[] segments = trimmed.split("/+");
        List<String> normalizedSegments = new ArrayList<>();
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("Invalid object path");
            }
            normalizedSegments.add(segment);
        }
        if (normalizedSegments.isEmpty()) {
            throw new IllegalArgumentException("Invalid object path");
        }
        String canonical = String.join("/", normalizedSegments);
        // The trailing slash is restored only for prefixes, which keeps 'docs/' distinct from
        // 'docs'.
        return allowTrailingSlash && trimmed.endsWith("/") ? canonical + "/" : canonical;
    }

    public JsonObject getBucketDetails()
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // GET on the bucket itself. Only status 200 is accepted, and the body is returned as a
        // parsed JSON object.
        String url = String.format(this.baseURL + "/n/%s/b/%s", this.namespace, this.bucket);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET", this.httpClients);
        try {
            // Signing comes after the request is fully described and before build(), an order
            // every signed request here follows. The three checked signing failures are folded
            // into SignatureException with the cause kept.
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            JsonReader reader = Json.createReader(new StringReader(response.body()));
            return reader.readObject();
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    public JsonObject putObject(String filePath, InputStream body, String contentType, Map<String, String> headers)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // The canonical path is used both in the URL and in the returned name, so 'docs//a.txt' is
        // uploaded to, and reported as, 'docs/a.txt'.
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s", this.namespace, this.bucket,
                                    urlEncodeObjectPath(filePath));
        // The whole upload is buffered in memory, so its exact length is known for the timeout and
        // for the reported size.
        byte[] reqBody = convertInputStreamToByteArray(body);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "PUT", this.httpClients).addBody(reqBody)
                .timeout(this.httpClients.objectTransferRequestTimeout(reqBody.length));
        if (contentType != null) {
            reqBuilder.setContentType(contentType);
        }
        // Only an allowed set of caller headers is forwarded; addObjectHeaders applies the filter.
        addObjectHeaders(reqBuilder, headers);
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        // The response body is discarded. Everything returned comes from response headers and from
        // local values.
        HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() == 200) {
            Optional<String> updated = response.headers().firstValue("last-modified");
            JsonObjectBuilder respBuilder = Json.createObjectBuilder();
            JsonObjectBuilder uploadMeta = Json.createObjectBuilder();
            addMd5Metadata(uploadMeta, response.headers());
            if (updated.isPresent()) {
                uploadMeta.add("updated", updated.get());
            }
            if (contentType != null) {
                uploadMeta.add("contentType", contentType);
            }
            // The size is the number of bytes sent, not a length reported by the service.
            uploadMeta.add("size", reqBody.length);
            addChecksumMetadata(uploadMeta, response.headers());
            respBuilder.add("name", filePath);
            respBuilder.add("metadata", uploadMeta);
            return respBuilder.build();
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    /**
     * Acts as a whitelist. Five standard content headers are forwarded under canonical casing,
     * whatever casing the caller used. Any header starting with 'opc-meta-', in any case, keeps
     * its original name. All other headers, such as Authorization or Host, are silently dropped,
     * as are entries with a null name or value.
     */
    private static void addObjectHeaders(OCIRequestBuilder reqBuilder, Map<String, String> headers) {
        if (headers == null) return;
        headers.forEach((String name, String value) -> {
            if (name == null || value == null) return;
            String lowerName = name.toLowerCase(Locale.ROOT);
            switch (lowerName) {
                case "content-md5": reqBuilder.header("Content-MD5", value); break;
                case "content-encoding": reqBuilder.header("Content-Encoding", value); break;
                case "content-language": reqBuilder.header("Content-Language", value); break;
                case "content-disposition": reqBuilder.header("Content-Disposition", value); break;
                case "cache-control": reqBuilder.header("Cache-Control", value); break;
                default:
                    if (lowerName.startsWith("opc-meta-")) {
                        reqBuilder.header(name, value);
                    }
                    break;
            }
        });
    }

    public JsonObject getMetadata(String filePath)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // HEAD request. The four headers read below with get() must be present in the 200
        // response, or Optional.get throws NoSuchElementException; content-length must also be
        // numeric.
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s", this.namespace, this.bucket,
                                    urlEncodeObjectPath(filePath));
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "HEAD", this.httpClients);
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() == 200) {
            JsonObjectBuilder respBuilder = Json.createObjectBuilder();
            respBuilder.add("name", filePath);
            respBuilder.add("bucket", this.bucket);
            respBuilder.add("size", Long.parseLong(response.headers().firstValue("content-length").get()));
            respBuilder.add("updated", response.headers().firstValue("last-modified").get());
            respBuilder.add("contentType", response.headers().firstValue("content-type").get());
            respBuilder.add("storageTier", response.headers().firstValue("storage-tier").get());
            // The MD5 lookup here prefers content-md5 and stores it as md5Hash, whereas putObject
            // stores md5sum.
            addObjectMd5Metadata(respBuilder, response.headers());
            addChecksumMetadata(respBuilder, response.headers());
            return respBuilder.build();
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    /**
     * Expects a path its caller has already canonicalized. A missing or non-numeric content-length
     * yields -1 instead of an error.
     */
    private long getObjectContentLength(String filePath)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s", this.namespace, this.bucket,
                                    urlEncodeObjectPath(filePath));
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "HEAD", this.httpClients);
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() == 200) {
            return response.headers()
                .firstValue("content-length")
                .map(OCIBucket::parseContentLength)
                .orElse(-1L);
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    /**
     * Called only through Optional.map, so a malformed value becomes -1 rather than an exception.
     */
    private static long parseContentLength(String contentLength) {
        try {
            return Long.parseLong(contentLength);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public JsonObject listObjects(String prefix, Boolean recurse, Integer limit, String start)
            throws java.security.SignatureException, OCIException, java.io.IOException, InterruptedException {
        // recurse must not be null, because !recurse below unboxes it. For prefix 'docs', recurse
        // false and limit 10, the URL ends
        // '?prefix=docs&delimiter=%2F&limit=10&fields=name%2Csize%2CtimeCreated%2Cmd5%2CtimeModified'.
        // The '/' delimiter asks for a one-level listing.
        prefix = (prefix == null || prefix.isEmpty()) ? "" : canonicalizePrefix(prefix);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o", this.namespace, this.bucket);
        // An empty prefix adds no parameter, so the whole bucket is listed.
        if (prefix != null && !prefix.isEmpty()) {
            url = addQueryParam(url, "prefix", prefix);
        }
        if (!recurse) {
            url = addQueryParam(url, "delimiter", "/");
        }
        if (limit != null) {
            url = addQueryParam(url, "limit", limit.toString());
        }
        if (start != null) {
            // start is sent as given, without canonicalization.
            url = addQueryParam(url, "start", start);
        }
        url = addQueryParam(url, "fields", "name,size,timeCreated,md5,timeModified");
        logger.fine("OCIBucket: listing objects");
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET", this.httpClients);
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            try (JsonReader jsonReader = Json.createReader(new StringReader(response.body()))) {
                    // The body is returned as received; the cast assumes the reply is a JSON
                    // object.
                    return (JsonObject) jsonReader.read();
            }
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    public void deleteObject(String filePath)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // Only 204 counts as success; any other status, including 200, ends in OCIException.
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s", this.namespace, this.bucket,
                                    urlEncodeObjectPath(filePath));
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "DELETE", this.httpClients);
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() == 204) {
            logger.fine("OCIBucket: object deleted");
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    public DownloadResponse downloadObject(String filePath)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // Sends two signed requests: first a HEAD to learn the size for the timeout, then the GET
        // itself.
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s", this.namespace, this.bucket,
                                    urlEncodeObjectPath(filePath));
        // -1 is passed on to the timeout helper when the length is unknown.
        long contentLength = getObjectContentLength(filePath);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET", this.httpClients)
                .timeout(this.httpClients.objectTransferRequestTimeout(contentLength));
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Any 2xx status is accepted here, whereas the other methods check for specific codes.
        if (response.statusCode() >= 200 && response.statusCode() <= 299) {
            // Multi-valued headers are joined with ', ', so a header sent twice as 'a' and 'b'
            // becomes 'a, b'.
            Map<String, String> headers = response.headers().map().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.join(", ", entry.getValue())));
            return new DownloadResponse(response.body(), headers);
        } else {
            // On failure, the unread body stream is closed before the exception leaves. On
            // success, the stream goes to the caller unclosed.
            try (InputStream ignored = response.body()) {
                throw OCIException.objectStoreFailure(response.statusCode());
            }
        }
    }

    //
    // Pre-Authenticated Requests (PARs)
    //

    public JsonObject genPreAuthenticatedRequest(JsonObject reqBody)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {

        // Creates a PAR for one object. reqBody needs access_type ('ObjectRead' or 'ObjectWrite')
        // and path, while timeExpires is optional and defaults to seven days ahead. Missing keys
        // surface from getString as NullPointerException and are mapped to missing_parameters.
        // Path errors from canonicalizeObjectPath are mapped to invalid_object_path.
        String url = String.format(this.baseURL + "/n/%s/b/%s/p", this.namespace, this.bucket);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "POST", this.httpClients);
        String defaultTimeExpiry = defaultPreAuthenticatedRequestExpiry();
        String accessType;
        String path;
        String timeExpires;
        try {
            accessType = reqBody.getString("access_type");
            path = canonicalizeObjectPath(reqBody.getString("path"));
            // The default is computed before it is known to be needed. Validation then applies to
            // whichever value wins, so a caller-supplied expiry must also fall within one year of
            // now.
            timeExpires = validatePreAuthenticatedRequestExpiry(resolvePreAuthenticatedRequestExpiry(reqBody, defaultTimeExpiry),
                                                                OffsetDateTime.now());
            // Only the two single-object access types are allowed; anything else is rejected
            // before any network call.
            switch (accessType) {
                case "ObjectRead": break;
                case "ObjectWrite": break;
                default:
                    throw OCIException.invalidRequest("Invalid Object Access Type!", "invalid_object_access_type");
            }
        } catch (NullPointerException e) {
            throw OCIException.invalidRequest("Missing parameters!", "missing_parameters");
        } catch (IllegalArgumentException e) {
            throw OCIException.invalidRequest("Invalid object path", "invalid_object_path");
        }

        // The PAR name combines the bucket, the access type and a random UUID, so repeated
        // requests for the same object get distinct names.
        JsonObject payload = Json.createObjectBuilder()
                                    .add("accessType", accessType)
                                    .add("name", String.format("%s_%s_%s", this.bucket, accessType, UUID.randomUUID().toString()))
                                    .add("objectName", path)
                                    .add("timeExpires", timeExpires)
                                    .build();

        logger.fine("OCIBucket: creating pre-authenticated request");
        reqBuilder.addBody(payload.toString().getBytes(StandardCharsets.UTF_8));
        reqBuilder.setContentType("application/json");

        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            JsonObjectBuilder respBuilder = Json.createObjectBuilder();
            JsonReader reader = Json.createReader(new StringReader(response.body()));
            JsonObject respBody = reader.readObject();
            respBuilder.add("PAR_ID",respBody.getString("id"));
            // accessUri is appended to baseURL, so the service's value is treated as a path on the
            // same host; the result is returned under 'URL'.
            respBuilder.add("URL",this.baseURL + respBody.getString("accessUri"));
            return respBuilder.build();
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    public JsonObject listPreAuthenticatedRequests(String objectNamePrefix, Integer limit, String page)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // Prefix handling matches listObjects. page is sent as given, and the response's
        // opc-next-page header is exposed as nextPageToken.
        objectNamePrefix = (objectNamePrefix == null || objectNamePrefix.isEmpty()) ? "" : canonicalizePrefix(objectNamePrefix);
        String url = String.format(this.baseURL + "/n/%s/b/%s/p", this.namespace, this.bucket);
        if (!objectNamePrefix.isEmpty()) {
            url = addQueryParam(url, "objectNamePrefix", objectNamePrefix);
        }
        if (limit != null) {
            url = addQueryParam(url, "limit", limit.toString());
        }
        if (page != null) {
            url = addQueryParam(url, "page", page);
        }

            OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET", this.httpClients);
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            return preAuthenticatedRequestsResponse(response.body(),
                                                    response.headers().firstValue("opc-next-page"));
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    public void revokePreAuthenticatedRequest(String parId)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // The ID is validated and encoded before the URL is built; success is exactly 204.
        String requestId = requireEncodedPreAuthenticatedRequestId(parId);
        String url = String.format(this.baseURL + "/n/%s/b/%s/p/%s", this.namespace, this.bucket, requestId);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "DELETE", this.httpClients);
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() == 204) {
            logger.fine("OCIBucket: pre-authenticated request revoked");
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }


    public void renameObject(String oldPath, String newPath)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // Both paths go through the same canonicalization as uploads, so a rename refers to
        // objects by the names putObject would have used.
        oldPath = canonicalizeObjectPath(oldPath);
        newPath = canonicalizeObjectPath(newPath);

        String url = String.format(this.baseURL + "/n/%s/b/%s/actions/renameObject", this.namespace, this.bucket);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "POST", this.httpClients);
        // newObjIfNoneMatchETag '*' asks the service to refuse the rename when an object already
        // exists under newPath, so nothing is overwritten.
        String payload = Json.createObjectBuilder()
                .add("sourceName", oldPath)
                .add("newName", newPath)
                .add("newObjIfNoneMatchETag", "*")
                .build()
                .toString();
        reqBuilder.addBody(payload.getBytes(StandardCharsets.UTF_8));
        reqBuilder.setContentType("application/json");

        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
        // Only 200 is success, and the response body is not read.
        if (response.statusCode() == 200) {
            // Successful response
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    //
    // Multipart Object Uploads
    //

    public JsonObject startMultipartUpload(JsonObject reqBody)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {

        // Starts a multipart upload through a PAR. A PAR is created for reqBody's path, then an
        // unsigned PUT with opc-multipart: true is sent to the PAR URL. The default expiry is ten
        // minutes from now, formatted in the JVM default zone.
        Calendar rightNow = Calendar.getInstance();
        rightNow.add(Calendar.MINUTE, 10);
        String timeExpires = null;
        // getString throws NullPointerException for a missing key, and that is what selects the
        // default. A timeExpires that is present but not a string is not caught here.
        try {
            timeExpires = reqBody.getString("timeExpires");
        } catch (NullPointerException e) {
            timeExpires = getRFC3339String(rightNow);
        }
        // The resolved expiry is written into a copy of reqBody, so genPreAuthenticatedRequest
        // validates this value instead of applying its own seven-day default.
        JsonObject newReqBody = Json.createObjectBuilder(reqBody).add("timeExpires", timeExpires).build();
        // The PAR is created here, before metadata is checked below.
        JsonObject opResponse = genPreAuthenticatedRequest(newReqBody);
        JsonObject objectMeta = null;
        String contentType;
        try {
            // metadata is required: getJsonObject returns null when it is absent, and the
            // containsKey call then throws NullPointerException, which is mapped to
            // missing_parameters. contentType falls back to application/octet-stream.
            objectMeta = reqBody.getJsonObject("metadata");
            contentType = (objectMeta.containsKey("contentType")) ? objectMeta.getString("contentType") : "application/octet-stream";
        } catch (NullPointerException e) {
            throw OCIException.invalidRequest("Missing parameters!", "missing_parameters");
        }

        URI parURL = URI.create(opResponse.getString("URL"));
        // No signer is used for this request. It goes to the PAR URL with the object-transfer
        // timeout, and its body is empty because the PUT only opens the upload.
        HttpRequest request = this.httpClients.newRequestBuilder(parURL, this.httpClients.objectTransferTimeout())
                            .header("opc-multipart", "true")
                            .header("Content-Type", contentType)
                            .PUT(HttpRequest.BodyPublishers.noBody())
                            .build();

        HttpClient httpClient = this.httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            JsonReader reader = Json.createReader(new StringReader(response.body()));
            JsonObject respBody = reader.readObject();

            // Copies the service reply and replaces accessUri with an absolute URL built on
            // baseURL.
            return Json.createObjectBuilder(respBody)
                .add("accessUri", this.baseURL + respBody.getString("accessUri"))
                .build();
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    public JsonObject startMultipartUploadNoPAR(JsonObject reqBody)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {

        final String objectName;
        try {
            // Starts a multipart upload with a signed POST to /u instead of a PAR. Only path is
            // required; metadata and its contentType are optional, and the type defaults to
            // application/octet-stream.
            objectName = canonicalizeObjectPath(reqBody.getString("path"));
        } catch (NullPointerException e) {
            throw OCIException.invalidRequest("Missing parameters!", "missing_parameters");
        } catch (IllegalArgumentException e) {
            throw OCIException.invalidRequest("Invalid object path", "invalid_object_path");
        }

        // getJsonObject returns null when metadata is absent, and the ternary handles that case; a
        // value that is not an object would throw ClassCastException.
        JsonObject objectMeta = reqBody.getJsonObject("metadata");
        String contentType = objectMeta == null
            ? "application/octet-stream"
            : objectMeta.getString("contentType", "application/octet-stream");
        JsonObject payload = multipartCreatePayload(objectName, objectMeta, contentType);
        String url = String.format(this.baseURL + "/n/%s/b/%s/u", this.namespace, this.bucket);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "POST", this.httpClients);
        reqBuilder.addBody(payload.toString().getBytes(StandardCharsets.UTF_8));
        reqBuilder.setContentType("application/json");
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpResponse<String> response = this.httpClients.httpClient()
                .send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString());
        // A 200 reply without a non-blank uploadId is still treated as a failure, reported with
        // status 200, since later part, commit and abort calls all need that ID.
        if (response.statusCode() == 200) {
            JsonObject respBody = readJsonObject(response.body());
            String uploadId = firstString(respBody, "uploadId");
            if (uploadId == null || uploadId.isBlank()) {
                throw OCIException.objectStoreFailure(response.statusCode());
            }
            return respBody;
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    public JsonObject uploadMultipartPart(String objectPath, String uploadId, int partNumber, byte[] body,
                                          Map<String, String> headers)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // The returned object has the shape commitMultipartUpload expects for each entry of parts:
        // partNumber, plus metadata carrying etag and size. Part numbers must be positive. The
        // path is canonicalized before these checks, so a bad path fails first with
        // IllegalArgumentException.
        objectPath = canonicalizeObjectPath(objectPath);
        if (partNumber <= 0 || body == null) {
            throw OCIException.invalidRequest("Missing parameters!", "missing_parameters");
        }
        // multipartUploadUrl already contains '?uploadId=', so the part number is appended with
        // '&'. For example, partNumber 3 gives '…?uploadId=<id>&uploadPartNum=3'.
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(multipartUploadUrl(objectPath, uploadId) +
                "&uploadPartNum=" + partNumber, "PUT", this.httpClients)
                    .addBody(body)
                    .timeout(this.httpClients.objectTransferRequestTimeout(body.length));
        // Uses the same header whitelist as putObject; the timeout scales with this part's byte
        // count.
        addObjectHeaders(reqBuilder, headers);
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpResponse<Void> response = this.httpClients.httpClient()
                .send(reqBuilder.build(), HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() == 200) {
            return Json.createObjectBuilder()
                .add("objectName", objectPath)
                .add("uploadId", uploadId)
                .add("partNumber", partNumber)
                .add("metadata", partMetadata(response, body.length))
                .build();
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    public JsonObject commitMultipartUpload(String objectPath, String uploadId, JsonArray parts)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // Commits previously uploaded parts. Each entry of parts needs partNumber and
        // metadata.etag, and the metadata.size values are summed to give the reported size.
        objectPath = canonicalizeObjectPath(objectPath);
        if (parts == null || parts.isEmpty()) {
            throw OCIException.invalidRequest("Missing parameters!", "missing_parameters");
        }
        JsonObject payload = multipartCommitPayload(parts);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(multipartUploadUrl(objectPath, uploadId),
                "POST", this.httpClients);
        reqBuilder.addBody(payload.toString().getBytes(StandardCharsets.UTF_8));
        reqBuilder.setContentType("application/json");
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpResponse<String> response = this.httpClients.httpClient()
                .send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            // A blank reply body is treated as {}. The upload ID is repeated under both the
            // uploadId and multipartId keys.
            return Json.createObjectBuilder(readOptionalJsonObject(response.body()))
                .add("name", objectPath)
                .add("uploadId", uploadId)
                .add("multipartId", uploadId)
                .add("metadata", committedMultipartMetadata(response, parts))
                .build();
        } else {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    public void abortMultipartUpload(String objectPath, String uploadId)
            throws java.security.SignatureException, java.io.IOException, InterruptedException, OCIException {
        // Both 200 and 204 are accepted as a successful abort.
        objectPath = canonicalizeObjectPath(objectPath);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(multipartUploadUrl(objectPath, uploadId),
                "DELETE", this.httpClients);
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new java.security.SignatureException("Failed to sign request", e);
        }
        HttpResponse<Void> response = this.httpClients.httpClient()
                .send(reqBuilder.build(), HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() != 204 && response.statusCode() != 200) {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    /**
     * Builds the create-upload body. For path 'a.txt', type text/plain and metadata
     * {"cacheControl":"no-cache","opc-meta-owner":"x"}, it yields object, contentType,
     * cacheControl and metadata {"owner":"x"}. Keys not present in metadata are left out.
     */
    private JsonObject multipartCreatePayload(String objectName, JsonObject objectMeta, String contentType) {
        JsonObjectBuilder payload = Json.createObjectBuilder()
                .add("object", objectName)
                .add("contentType", contentType);
        addJsonString(payload, objectMeta, "contentEncoding");
        addJsonString(payload, objectMeta, "contentLanguage");
        addJsonString(payload, objectMeta, "contentDisposition");
        addJsonString(payload, objectMeta, "cacheControl");
        addJsonString(payload, objectMeta, "storageTier");
        JsonObject customMetadata = customObjectMetadata(objectMeta);
        if (!customMetadata.isEmpty()) {
            payload.add("metadata", customMetadata);
        }
        return payload.build();
    }

    /**
     * Copies a key only when it is present and not JSON null. A present non-string value makes
     * getString throw ClassCastException.
     */
    private static void addJsonString(JsonObjectBuilder payload, JsonObject source, String name) {
        if (source != null && source.containsKey(name) && !source.isNull(name)) {
            payload.add(name, source.getString(name));
        }
    }

    /**
     * A key must start with lowercase 'opc-meta-' exactly, and only string values are kept. The
     * prefix is stripped, so 'opc-meta-owner' becomes 'owner'. Null input gives an empty object,
     * which the caller treats as no custom metadata.
     */
    private static JsonObject customObjectMetadata(JsonObject objectMeta) {
        JsonObjectBuilder metadata = Json.createObjectBuilder();
        if (objectMeta == null) {
            return metadata.build();
        }
        objectMeta.forEach((name, value) -> {
            if (name.startsWith("opc-meta-") && value instanceof JsonString stringValue) {
                metadata.add(name.substring("opc-meta-".length()), stringValue.getString());
            }
        });
        return metadata.build();
    }

    /**
     * Shared by part upload, commit and abort. The upload ID is trimmed and encoded as a single
     * value, so path 'a b.txt' with ID ' u1 ' gives '…/u/a%20b.txt?uploadId=u1'. A null or blank
     * ID is rejected as missing_parameters.
     */
    private String multipartUploadUrl(String objectPath, String uploadId) throws OCIException {
        if (uploadId == null || uploadId.trim().isEmpty()) {
            throw OCIException.invalidRequest("Missing parameters!", "missing_parameters");
        }
        return String.format(this.baseURL + "/n/%s/b/%s/u/%s?uploadId=%s",
                this.namespace, this.bucket, urlEncodeObjectPath(objectPath), urlEncodePathSegment(uploadId.trim()));
    }

    /**
     * size is the local byte count of the part, not read from the response. etag is included only
     * when the service returned one, and committing the part later depends on it.
     */
    private static JsonObject partMetadata(HttpResponse<Void> response, int contentLength) {
        JsonObjectBuilder metadata = Json.createObjectBuilder()
                .add("size", contentLength);
        response.headers().firstValue("etag").ifPresent(value -> metadata.add("etag", value));
        addMd5Metadata(metadata, response.headers());
        addChecksumMetadata(metadata, response.headers());
        return metadata.build();
    }

    /**
     * Maps each part to partNum and etag, keeping the given order. For example,
     * [{"partNumber":1,"metadata":{"etag":"e1"}}] becomes
     * {"partsToCommit":[{"partNum":1,"etag":"e1"}]}. A part without metadata or with a blank etag
     * rejects the whole commit, and a missing partNumber makes getInt throw NullPointerException.
     */
    private static JsonObject multipartCommitPayload(JsonArray parts) throws OCIException {
        JsonArrayBuilder partsToCommit = Json.createArrayBuilder();
        for (int index = 0; index < parts.size(); index++) {
            JsonObject part = parts.getJsonObject(index);
            JsonObject metadata = part.getJsonObject("metadata");
            String etag = optionalString(metadata, "etag");
            if (etag == null || etag.isBlank()) {
                throw OCIException.invalidRequest("Missing parameters!", "missing_parameters");
            }
            partsToCommit.add(Json.createObjectBuilder()
                    .add("partNum", part.getInt("partNumber"))
                    .add("etag", etag));
        }
        return Json.createObjectBuilder().add("partsToCommit", partsToCommit).build();
    }

    /**
     * The reported size is the sum of the sizes recorded in parts, because no length is read from
     * the commit response.
     */
    private static JsonObject committedMultipartMetadata(HttpResponse<String> response, JsonArray parts) {
        JsonObjectBuilder metadata = Json.createObjectBuilder();
        response.headers().firstValue("etag").ifPresent(value -> metadata.add("etag", value));
        addMd5Metadata(metadata, response.headers());
        response.headers().firstValue("last-modified").ifPresent(value -> metadata.add("updated", value));
        addChecksumMetadata(metadata, response.headers());
        metadata.add("size", multipartSize(parts));
        return metadata.build();
    }

    /**
     * Records at most one checksum. Algorithms are tried in the order crc32c, sha256, sha384, and
     * for each one the multipart header wins over the content header; the first hit returns. With
     * both opc-content-sha256 and opc-multipart-crc32c present, only opc-multipart-crc32c is
     * recorded.
     */
    static void addChecksumMetadata(JsonObjectBuilder metadata, HttpHeaders headers) {
        for (String algorithm : new String[] {"crc32c", "sha256", "sha384"}) {
            Optional<String> multipart = headers.firstValue("opc-multipart-" + algorithm);
            if (multipart.isPresent()) {
                addChecksumMetadata(metadata, algorithm, multipart.get(), true);
                return;
            }
            Optional<String> content = headers.firstValue("opc-content-" + algorithm);
            if (content.isPresent()) {
                addChecksumMetadata(metadata, algorithm, content.get(), false);
                return;
            }
        }
    }

    /**
     * The key mirrors the header name: algorithm sha256 with multipart false gives
     * 'opc-content-sha256'.
     */
    static void addChecksumMetadata(JsonObjectBuilder metadata, String algorithm, String checksum, boolean multipart) {
        metadata.add("opc-" + (multipart ? "multipart-" : "content-") + algorithm, checksum);
    }

    /**
     * Used for uploads, parts and commits. A multipart MD5 is kept under its header name.
     * Otherwise opc-content-md5, then content-md5, is stored as md5sum.
     */
    static void addMd5Metadata(JsonObjectBuilder metadata, HttpHeaders headers) {
        Optional<String> multipartMd5 = headers.firstValue("opc-multipart-md5");
        if (multipartMd5.isPresent()) {
            metadata.add("opc-multipart-md5", multipartMd5.get());
        } else {
            firstHeader(headers, "opc-content-md5", "content-md5")
                    .ifPresent(value -> metadata.add("md5sum", value));
        }
    }

    /**
     * Reverses the preference of addMd5Metadata and uses a different key. content-md5 comes first,
     * then opc-content-md5, stored as md5Hash. The multipart MD5 is used only when neither exists.
     */
    private static void addObjectMd5Metadata(JsonObjectBuilder metadata, HttpHeaders headers) {
        Optional<String> contentMd5 = firstHeader(headers, "content-md5", "opc-content-md5");
        if (contentMd5.isPresent()) {
            metadata.add("md5Hash", contentMd5.get());
        } else {
            headers.firstValue("opc-multipart-md5")
                    .ifPresent(value -> metadata.add("opc-multipart-md5", value));
        }
    }

    /**
     * Returns the first header present, in argument order. Lookups in java.net.http.HttpHeaders
     * ignore case.
     */
    private static Optional<String> firstHeader(HttpHeaders headers, String... names) {
        for (String name : names) {
            Optional<String> value = headers.firstValue(name);
            if (value.isPresent()) {
                return value;
            }
        }
        return Optional.empty();
    }

    /**
     * Entries without metadata or size, or with a null size, add nothing; a non-numeric size makes
     * getJsonNumber throw ClassCastException. For example, two parts of 5 and 3 bytes give 8.
     */
    private static long multipartSize(JsonArray parts) {
        long size = 0;
        for (int index = 0; index < parts.size(); index++) {
            JsonObject metadata = parts.getJsonObject(index).getJsonObject("metadata");
            if (metadata != null && metadata.containsKey("size") && !metadata.isNull("size")) {
                size += metadata.getJsonNumber("size").longValue();
            }
        }
        return size;
    }

    /**
     * The reader is closed by try-with-resources, and a body that is not a JSON object fails in
     * readObject.
     */
    private static JsonObject readJsonObject(String body) {
        try (JsonReader reader = Json.createReader(new StringReader(body))) {
            return reader.readObject();
        }
    }

    /**
     * Used for commit replies, which may have an empty body; null or blank input gives {}.
     */
    private static JsonObject readOptionalJsonObject(String body) {
        if (body == null || body.isBlank()) {
            return Json.createObjectBuilder().build();
        }
        try (JsonReader reader = Json.createReader(new StringReader(body))) {
            return reader.readObject();
        }
    }

    /**
     * Returns the first non-null string among the given keys, or null. The only caller here passes
     * uploadId alone.
     */
    private static String firstString(JsonObject object, String... names) {
        if (object == null) {
            return null;
        }
        for (String name : names) {
            String value = optionalString(object, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Treats an absent key and JSON null alike, returning null. A non-string value still throws
     * ClassCastException from getString.
     */
    private static String optionalString(JsonObject object, String name) {
        return object != null && object.containsKey(name) && !object.isNull(name) ? object.getString(name) : null;
    }

    /**
     * Namespace: 3 to 64 characters of letters, digits, '_' and '-', starting and ending with a
     * letter or digit. The lookahead anchored with \z checks the length of the entire value.
     */
    private static final Pattern OCI_NAMESPACE_PATTERN =
            Pattern.compile("(?=.{3,64}\\z)[A-Za-z0-9](?:[A-Za-z0-9_-]*[A-Za-z0-9])?");
    /**
     * Region: lowercase letters and digits in at least two hyphen-joined groups, 3 to 64
     * characters in total. 'ab-east-1' passes, while 'east' (no hyphen) and 'AB-east-1'
     * (uppercase) fail.
     */
    private static final Pattern OCI_REGION_PATTERN = Pattern.compile("(?=.{3,64}\\z)[a-z0-9]+(?:-[a-z0-9]+)+");
    /**
     * Bucket: 1 to 256 characters of letters, digits, '.', '_' and '-', beginning and ending with
     * a letter or digit. So the one-character name 'a' is valid, but '.a' and 'a-' are not.
     */
    private static final Pattern OCI_BUCKET_PATTERN =
            Pattern.compile("(?=.{1,256}\\z)[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?");
    /**
     * The namespace fills the first host label and the region the label after 'objectstorage'. The
     * constructor formats this into baseURL once.
     */
    private static final String OBJECTSTORE_BASE_URL = "https://%s.objectstorage.%s.oci.customer-oci.com";
 }
