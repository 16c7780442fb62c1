/*
 * Stores and reads AppCheck provider records in a database key store, encrypting them through
 * AppCheckProviderAdapter. createProvider checks the provider key against the platform and merges
 * in secrets from any stored record, so an update may omit them. It then validates the merged
 * config for the provider type and serializes, encrypts and writes it through a PL/SQL block.
 * getProvider takes the reverse path: fetch the blob, decrypt, parse, and return null when nothing
 * is stored or the stored key differs. Both paths use the one Connection given to the constructor,
 * and the status codes from the PL/SQL calls decide between null, IllegalArgumentException and a
 * general failure.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Manages AppCheck provider key-store records.
 *
 * <p>Supported provider types are reCAPTCHA v3, reCAPTCHA Enterprise, Turnstile,
 * hCaptcha, and Play Integrity.
 */
public class AppCheckProviderManager {
    /**
     * Shared by the create and fetch PL/SQL calls; statements are opened and closed per call, but
     * the connection itself is never closed here.
     */
    private final Connection conn;
    private final Log log;
    /**
     * Does the encryption on write, and the decryption and JSON parsing on read, so stored blobs
     * are never plain provider JSON.
     */
    private final AppCheckProviderAdapter adapter;

    /**
     * Checked exception that getProvider passes through unchanged rather than wrapping in a
     * RuntimeException.
     */
    public static final class KeyStoreUnavailableException extends Exception {
        public KeyStoreUnavailableException(String message) {
            super(message);
        }

        public KeyStoreUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public AppCheckProviderManager(Connection conn, CryptoAgent crypto, Log log) {
        this.conn = conn;
        this.log = log;
        this.adapter = new AppCheckProviderAdapter(crypto);
    }

    /**
     * Convenience constructor that hands a null CryptoAgent to the adapter.
     */
    public AppCheckProviderManager(Connection conn, Log log) {
        this(conn, null, log);
    }

    /**
     * Creates a new AppCheck provider.
     *
     * @param projectId    The project ID
     * @param providerId   The provider key
     * @param providerType The provider type
     * @param platform     The platform type
     * @param config       Provider-specific configuration JSON
     * @return The created provider
     * @throws Exception If creation fails
     */
    public AppCheckProvider createProvider(
            String projectId,
            String providerId,
            AppCheckProvider.ProviderType providerType,
            AppCheckProvider.Platform platform,
            JsonObject config) throws Exception {
        // Delegates with a null enforced list, which getScopesFromProvider later treats as no
        // scopes.
        return createProvider(projectId, providerId, providerType, platform, config, null);
    }

    /**
     * Creates a new AppCheck provider with an enforced list.
     *
     * @param projectId    The project ID
     * @param providerId   The provider key
     * @param providerType The provider type
     * @param platform     The platform type
     * @param config       Provider-specific configuration JSON
     * @param enforced     List of enforced scopes, may be null
     * @return The created provider
     * @throws Exception If creation fails
     */
    public AppCheckProvider createProvider(
            String projectId,
            String providerId,
            AppCheckProvider.ProviderType providerType,
            AppCheckProvider.Platform platform,
            JsonObject config,
            List<String> enforced) throws Exception {

        // Passing the platform makes the key check strict: for example, an ANDROID platform with a
        // key whose platform part is not "and" throws IllegalArgumentException before any database
        // access.
        String normalizedProviderId = canonicalProviderKey(providerId, platform);
        // Merging happens before validation, so a config that omits its secret still passes the
        // secret checks when a stored record already holds one.
        JsonObject mergedConfig = preserveExistingSecretConfig(projectId, normalizedProviderId, providerType, platform, config);
        validateConfig(providerType, platform, mergedConfig);

        // New and replaced providers are always stored as active.
        AppCheckProvider provider = new AppCheckProvider(
            normalizedProviderId,
            providerType,
            platform,
            mergedConfig,
            true,
            enforced
        );

        // The record is serialized to UTF-8 JSON bytes and encrypted into a string; the store call
        // turns that string back into UTF-8 bytes for the blob.
        String encryptedJson = adapter.convertToKeyStore(
            provider.toJson().toString().getBytes(StandardCharsets.UTF_8)
        );
        createProviderInKeyStore(projectId, normalizedProviderId, encryptedJson);

        return provider;
    }

    /**
     * Reads the current record through getProvider, so any fetch failure or
     * IllegalArgumentException from the key store surfaces here during creation. The fetch takes
     * the project from the session context, not from projectId.
     */
    private JsonObject preserveExistingSecretConfig(
            String projectId,
            String normalizedProviderId,
            AppCheckProvider.ProviderType providerType,
            AppCheckProvider.Platform platform,
            JsonObject config) throws KeyStoreUnavailableException {
        // A null config is returned untouched; validateTtl then rejects it with "Provider config
        // requires ttlSeconds".
        if (config == null) {
            return null;
        }

        AppCheckProvider existing = getProvider(projectId, normalizedProviderId);
        if (existing == null || existing.getConfig() == null) {
            return config;
        }

        JsonObject existingConfig = existing.getConfig();
        // The builder starts as a copy of the new config, so only the single secret field for the
        // type can be filled in from the stored one.
        JsonObjectBuilder builder = Json.createObjectBuilder(config);
        switch (providerType) {
            case RECAPTCHA_ENTERPRISE:
                preserveExistingField(builder, config, existingConfig, "apiKey");
                break;
            case RECAPTCHA_V3:
            case TURNSTILE:
            case HCAPTCHA:
                preserveExistingField(builder, config, existingConfig, "secretKey");
                break;
            case PLAY_INTEGRITY:
                preserveExistingField(builder, config, existingConfig, "serviceAccountJson");
                break;
            default:
                break;
        }
        return builder.build();
    }

    /**
     * Copies one field from the stored config only when the new config lacks it or sets it to JSON
     * null. For example, a new {"secretKey": null} takes the stored secretKey, because add
     * replaces the null entry.
     */
    private static void preserveExistingField(
            JsonObjectBuilder builder,
            JsonObject config,
            JsonObject existingConfig,
            String key) {
        if (config.containsKey(key) && !config.isNull(key)) {
            return;
        }
        if (existingConfig.containsKey(key) && !existingConfig.isNull(key)) {
            JsonValue value = existingConfig.get(key);
            if (value != null) {
                builder.add(key, value);
            }
        }
    }

    /**
     * Canonicalizes without a platform check, since callers such as the attestation endpoint only
     * have the key. Returns null for no record, an empty blob, status 404 or 503, or a stored id
     * that differs.
     */
    public AppCheckProvider getProvider(String projectId, String providerId) throws KeyStoreUnavailableException, IllegalArgumentException {
        String normalizedProviderId = canonicalProviderKey(providerId, null);

        byte[] encrypted;
        try {
            encrypted = fetchProviderFromKeyStore(normalizedProviderId);
        } catch (KeyStoreUnavailableException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to fetch AppCheck provider", e);
        }

        if (encrypted == null) {
            return null;
        }

        AppCheckProvider provider;
        try {
            String decryptedJson = adapter.convertFromKeyStore(encrypted);
            provider = adapter.parseProvider(decryptedJson, normalizedProviderId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to fetch AppCheck provider", e);
        }

        // The comparison ignores case, so a stored id differing only in letter case still counts
        // as the same provider.
        if (!normalizedProviderId.equalsIgnoreCase(provider.getProviderId())) {
            return null;
        }

        return provider;
    }

    private void validateConfig(AppCheckProvider.ProviderType providerType, AppCheckProvider.Platform platform, JsonObject config) throws Exception {
        // The TTL check runs before the type switch, so every type, including unknown ones that
        // reach default, needs a positive ttlSeconds.
        validateTtl(config);

        switch (providerType) {
            case RECAPTCHA_ENTERPRISE:
                if (!isWebPlatform(platform)) {
                    throw new Exception("reCAPTCHA Enterprise is only supported for web platform");
                }
                // Only presence is checked here; a key set to JSON null still passes this test.
                if (!config.containsKey("projectId") || !config.containsKey("apiKey")) {
                    throw new Exception("reCAPTCHA Enterprise requires projectId and apiKey");
                }
                if (!config.containsKey("scoreThreshold") || config.isNull("scoreThreshold")) {
                    throw new Exception("reCAPTCHA Enterprise requires scoreThreshold");
                }
                // getJsonNumber throws ClassCastException for a non-number such as "0.5", which
                // becomes "must be a number". The range Exception is checked, not a
                // RuntimeException, so it escapes the catch unchanged: 1.5 yields "between 0.0 and
                // 1.0".
                try {
                    double scoreThreshold = config.getJsonNumber("scoreThreshold").doubleValue();
                    if (scoreThreshold < 0.0 || scoreThreshold > 1.0) {
                        throw new Exception("scoreThreshold must be between 0.0 and 1.0");
                    }
                } catch (RuntimeException e) {
                    if (e instanceof IllegalArgumentException) {
                        throw e;
                    }
                    throw new Exception("scoreThreshold must be a number");
                }
                break;

            case RECAPTCHA_V3:
                if (!isWebPlatform(platform)) {
                    throw new Exception("reCAPTCHA v3 is only supported for web platform");
                }
                // Presence-only check, as with the Enterprise keys above.
                if (!config.containsKey("secretKey")) {
                    throw new Exception("reCAPTCHA v3 requires secretKey");
                }
                if (!config.containsKey("scoreThreshold") || config.isNull("scoreThreshold")) {
                    throw new Exception("reCAPTCHA v3 requires scoreThreshold");
                }
                try {
                    double scoreThreshold = config.getJsonNumber("scoreThreshold").doubleValue();
                    if (scoreThreshold < 0.0 || scoreThreshold > 1.0) {
                        throw new Exception("scoreThreshold must be between 0.0 and 1.0");
                    }
                } catch (RuntimeException e) {
                    if (e instanceof IllegalArgumentException) {
                        throw e;
                    }
                    throw new Exception("scoreThreshold must be a number");
                }
                break;

            case TURNSTILE:
                if (!isWebPlatform(platform)) {
                    throw new Exception("Turnstile is only supported for web platform");
                }
                if (!config.containsKey("secretKey")) {
                    throw new Exception("Turnstile requires secretKey");
                }
                // These two types carry no score, so a non-null scoreThreshold is rejected, while
                // an explicit JSON null is allowed.
                if (config.containsKey("scoreThreshold") && !config.isNull("scoreThreshold")) {
                    throw new Exception("Turnstile config must not include scoreThreshold");
                }
                break;

            case HCAPTCHA:
                if (!isWebPlatform(platform)) {
                    throw new Exception("hCaptcha is only supported for web platform");
                }
                if (!config.containsKey("secretKey")) {
                    throw new Exception("hCaptcha requires secretKey");
                }
                if (config.containsKey("scoreThreshold") && !config.isNull("scoreThreshold")) {
                    throw new Exception("hCaptcha config must not include scoreThreshold");
                }
                break;

            case PLAY_INTEGRITY:
                if (platform != AppCheckProvider.Platform.ANDROID) {
                    throw new Exception("Play Integrity is only supported for Android platform");
                }
                validatePlayIntegrityConfig(config);
                break;

            default:
                break;
        }
    }

    /**
     * Package-private static so it can be called without a manager. For example, 0 or -5 gives
     * "must be > 0", and "60" as a string makes getInt throw ClassCastException, reported as "must
     * be an integer".
     */
    static void validateTtl(JsonObject config) throws Exception {
        if (config == null || !config.containsKey("ttlSeconds") || config.isNull("ttlSeconds")) {
            throw new Exception("Provider config requires ttlSeconds");
        }
        try {
            if (config.getInt("ttlSeconds") <= 0) {
                throw new Exception("ttlSeconds must be > 0");
            }
        } catch (ClassCastException | NullPointerException e) {
            throw new Exception("ttlSeconds must be an integer");
        }
    }

    static void validatePlayIntegrityConfig(JsonObject config) throws Exception {
        if (config == null) {
            throw new Exception("Play Integrity provider config is required");
        }
        // packageName must be present, a string and not whitespace-only; its value is not
        // otherwise checked.
        requireNonBlankString(config, "packageName", "Play Integrity requires packageName");
        String projectNumber = requireNonBlankString(config, "projectNumber", "Play Integrity requires projectNumber");
        // Digits only: "123456" passes, while "12-34" or " 12" fail; the blank check has already
        // ruled out an empty value.
        if (!projectNumber.matches("[0-9]+")) {
            throw new Exception("Play Integrity projectNumber must contain only digits");
        }

        // serviceAccountJson must be a nested JSON object, not a string holding JSON; only
        // client_email and private_key inside it are checked.
        JsonValue serviceAccountValue = config.get("serviceAccountJson");
        if (serviceAccountValue == null || serviceAccountValue == JsonValue.NULL
            || serviceAccountValue.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new Exception("Play Integrity requires serviceAccountJson object");
        }
        JsonObject serviceAccount = serviceAccountValue.asJsonObject();
        requireNonBlankString(serviceAccount, "client_email", "Play Integrity serviceAccountJson requires client_email");
        requireNonBlankString(serviceAccount, "private_key", "Play Integrity serviceAccountJson requires private_key");

        // Both flags are optional; when present and not null they must be JSON true or false, so
        // the string "true" is rejected.
        validateBoolean(config, "requirePlayRecognized");
        validateBoolean(config, "requireLicensed");
        if (config.containsKey("minimumDeviceIntegrityLevel") && !config.isNull("minimumDeviceIntegrityLevel")) {
            // A non-string value makes getString return the "" default, which then fails the list
            // check with the same message. Matching ignores case, so "STRONG" is accepted.
            String level = config.getString("minimumDeviceIntegrityLevel", "");
            if (!level.equalsIgnoreCase("none")
                && !level.equalsIgnoreCase("basic")
                && !level.equalsIgnoreCase("device")
                && !level.equalsIgnoreCase("strong")) {
                throw new Exception("minimumDeviceIntegrityLevel must be one of none, basic, device, strong");
            }
        }
        // Each digest must be exactly 64 hex characters in either case; an empty array passes
        // since the loop checks nothing.
        if (config.containsKey("certificateSha256Digests") && !config.isNull("certificateSha256Digests")) {
            JsonValue certificateValue = config.get("certificateSha256Digests");
            if (certificateValue.getValueType() != JsonValue.ValueType.ARRAY) {
                throw new Exception("certificateSha256Digests must be an array");
            }
            JsonArray certificates = certificateValue.asJsonArray();
            for (JsonValue certificate : certificates) {
                if (certificate.getValueType() != JsonValue.ValueType.STRING
                    || !((JsonString) certificate).getString().matches("(?i)[0-9a-f]{64}")) {
                    throw new Exception("certificateSha256Digests entries must be 64-character hexadecimal strings");
                }
            }
        }
    }

    /**
     * Missing, JSON null, non-string (ClassCastException from getString) and whitespace-only
     * values all give the caller's one message; otherwise the value is returned as stored, without
     * trimming.
     */
    private static String requireNonBlankString(JsonObject object, String key, String message) throws Exception {
        if (!object.containsKey(key) || object.isNull(key)) {
            throw new Exception(message);
        }
        try {
            String value = object.getString(key);
            if (value.isBlank()) {
                throw new Exception(message);
            }
            return value;
        } catch (ClassCastException e) {
            throw new Exception(message);
        }
    }

    /**
     * Absent or null keys pass, so the check only bites when a non-boolean value is actually
     * supplied.
     */
    private static void validateBoolean(JsonObject config, String key) throws Exception {
        if (config.containsKey(key) && !config.isNull(key)
            && config.get(key).getValueType() != JsonValue.ValueType.TRUE
            && config.get(key).getValueType() != JsonValue.ValueType.FALSE) {
            throw new Exception(key + " must be a boolean");
        }
    }

    private static boolean isWebPlatform(AppCheckProvider.Platform platform) {
        return platform == AppCheckProvider.Platform.WEB;
    }

    /**
     * Package-private so key checks can be called directly. Any non-ANDROID platform expects
     * "web", and the message names the expected value. A null platform skips the check and only
     * canonicalizes.
     */
    static String canonicalProviderKey(String providerId, AppCheckProvider.Platform expectedPlatform) {
        String canonicalProviderId = AppCheckKeyUtils.canonicalizeProviderKey(providerId);
        if (expectedPlatform != null) {
            String expected = expectedPlatform == AppCheckProvider.Platform.ANDROID ? "and" : "web";
            String actualPlatform = AppCheckKeyUtils.platformFromProviderKey(canonicalProviderId);
            if (!expected.equals(actualPlatform)) {
                throw new IllegalArgumentException("providerId platform must match platform field: " + expected);
            }
        }
        return canonicalProviderId;
    }

    /**
     * The provider key is sent as the PL/SQL key_type argument. A blank projectId is rejected
     * before any database call.
     */
    private void createProviderInKeyStore(String projectId, String keyType, String encryptedJson) throws Exception {
        if (projectId == null || projectId.isBlank()) {
            throw new Exception("Missing projectId for AppCheck provider storage");
        }
        try (CallableStatement stmt = conn.prepareCall(APPCHECK_CREATE_PLSQL)) {
            Blob blob = conn.createBlob();
            // JDBC blob positions start at 1, so this writes the whole encrypted payload from the
            // start.
            blob.setBytes(1, encryptedJson.getBytes(StandardCharsets.UTF_8));
            stmt.setString(1, projectId);
            stmt.setString(2, keyType);
            stmt.setBlob(3, blob);
            // Out parameters 4 and 5 line up with the last two placeholders of
            // APPCHECK_CREATE_PLSQL; the stringified response in 5 is registered but never read.
            stmt.registerOutParameter(4, java.sql.Types.NUMERIC);
            stmt.registerOutParameter(5, java.sql.Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(4);
            // Only status 200 counts as stored; any other value is logged with the code and raised
            // as a plain Exception, which the SQLException catch below lets pass unchanged.
            if (status != 200) {
                log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.PROVIDER_STORE, AppCheckMessages.Reason.KEY_STORE_WRITE_FAILED, status));
                throw new Exception("Failed to create AppCheck provider");
            }
        } catch (SQLException e) {
            log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.PROVIDER_STORE, AppCheckMessages.Reason.DATABASE_ERROR));
            throw new Exception("Failed to create AppCheck provider", e);
        }
    }

    /**
     * The key type is the canonical provider key; the project comes from the session context
     * inside SECRET_FETCH_PLSQL.
     */
    private byte[] fetchProviderFromKeyStore(String keyType) throws Exception {
        try (CallableStatement stmt = conn.prepareCall(SECRET_FETCH_PLSQL)) {
            stmt.setString(1, keyType);
            stmt.registerOutParameter(2, java.sql.Types.BLOB);
            stmt.registerOutParameter(3, java.sql.Types.INTEGER);
            stmt.execute();

            int httpStatus = stmt.getInt(3);
            switch (httpStatus) {
                case 200:
                    Blob blob = stmt.getBlob(2);
                    if (blob == null) {
                        return null;
                    }
                    // Reads the whole blob starting at position 1; the length is cast to int
                    // because getBytes takes an int count.
                    return blob.getBytes(1, (int) blob.length());
                case 404:
                    return null;
                // These are thrown as IllegalArgumentException so getProvider rethrows them and
                // the servlet answers 400 with the message.
                case 400:
                    throw new IllegalArgumentException("Invalid Secret Request!");
                case 403:
                    throw new IllegalArgumentException("Invalid Project!");
                case 503:
                    // An unavailable key store is reported as no stored provider
                    return null;
                // Any other status, such as 500, is logged and becomes a general failure, which
                // getProvider wraps in a RuntimeException.
                default:
                    log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.PROVIDER_FETCH, AppCheckMessages.Reason.KEY_STORE_READ_FAILED, httpStatus));
                    throw new Exception("Failed to fetch AppCheck provider");
            }
        } catch (SQLException e) {
            throw new Exception("Failed to fetch AppCheck provider", e);
        }
    }

    /**
     * Binds five placeholders in order: project id, key type and data blob as inputs, then the
     * status number and the stringified JSON response as outputs, matching indices 1 to 5 in
     * createProviderInKeyStore.
     */
    private static final String APPCHECK_CREATE_PLSQL = new StringBuilder()
        .append("DECLARE ")
        .append("  l_response json_object_t; ")
        .append("  status number; ")
        .append("  project_id varchar2(100) := ?; ")
        .append("  key_type varchar2(100) := ?; ")
        .append("  data_blob blob := ?; ")
        .append("BEGIN ")
        .append("  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_APPCHECK(project_id, key_type, data_blob, l_response, status); ")
        .append("  ? := status; ")
        .append("  ? := l_response.stringify; ")
        .append("END; ")
        .toString();

    /**
     * Three placeholders: key type in, blob out and integer status out; the project id is read
     * from the BAAS_PROJECT_CTX session context, not bound.
     */
    private static final String SECRET_FETCH_PLSQL =
        "BEGIN\n"
            + " BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_ORDS_CRED(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?); \n"
            + "END;";
}
