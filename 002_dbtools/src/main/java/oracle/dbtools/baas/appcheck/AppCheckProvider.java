/*
 * Immutable model of one App Check provider configuration: its id, provider type, platform, raw
 * config JSON, active flag and the set of BaaS scopes it is enforced for. Two enums map wire
 * strings to provider types and platforms. fromJson and toJson convert to and from the stored
 * JSON, while toPanelJson emits a copy whose config replaces secret values with boolean "…Set"
 * flags. The with* methods return modified copies through the full constructor, which always
 * rebuilds the enforced list.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents an App Check provider configuration for a BAAS application key.
 */
public class AppCheckProvider {

    /** Marker used to scope enforcement to baas-auth operations. */
    public static final String SCOPE_BAAS_AUTH = "baas-auth";

    /** Marker used to scope enforcement to baas-database operations. */
    public static final String SCOPE_BAAS_DATABASE = "baas-database";

    /** Marker used to scope enforcement to baas-storage operations. */
    public static final String SCOPE_BAAS_STORAGE = "baas-storage";

    /**
     * Supported App Check provider types.
     */
    public enum ProviderType {
        /**
         * Wire values are case-sensitive camelCase, except PLAY_INTEGRITY, which uses an
         * underscore.
         */
        RECAPTCHA_V3("recaptchaV3"),
        TURNSTILE("turnstile"),
        HCAPTCHA("hcaptcha"),
        RECAPTCHA_ENTERPRISE("recaptchaEnterprise"),
        PLAY_INTEGRITY("play_integrity");

        private final String value;

        ProviderType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching trims but keeps case: " turnstile " resolves to TURNSTILE, while "Turnstile"
         * throws.
         */
        public static ProviderType fromString(String value) {
            if (value == null) {
                throw new IllegalArgumentException("Unknown provider type: null");
            }
            String candidate = value.trim();
            for (ProviderType type : values()) {
                if (type.value.equals(candidate)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown provider type: " + value);
        }
    }

    /**
     * Supported platforms for App Check providers.
     */
    public enum Platform {
        WEB("web"),
        ANDROID("android");

        private final String value;

        Platform(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching ignores case but does not trim, so "Android" resolves and " web" throws; null
         * matches nothing and throws "Unknown platform: null". These values are "web" and
         * "android", not the "and" token used in provider keys.
         */
        public static Platform fromString(String value) {
            for (Platform platform : values()) {
                if (platform.value.equalsIgnoreCase(value)) {
                    return platform;
                }
            }
            throw new IllegalArgumentException("Unknown platform: " + value);
        }
    }

    private final String providerId;
    private final ProviderType providerType;
    private final Platform platform;
    /**
     * May be null; toJson then omits "config" and toPanelJson emits an empty object.
     */
    private final JsonObject config;
    private final boolean active;

    /**
     * The list of BaaS scopes this provider is enforced for.
     * Example: [SCOPE_BAAS_AUTH].
     */
    private final List<String> enforced;

    /**
     * Null or blank scope entries are dropped and duplicates collapse through a HashSet, so
     * ["baas-auth", "", "baas-auth"] becomes ["baas-auth"]; the result is unmodifiable and its
     * order follows the set, not the input.
     */
    public AppCheckProvider(
            String providerId,
            ProviderType providerType,
            Platform platform,
            JsonObject config,
            boolean active,
            List<String> enforced
    ) {
        this.providerId = providerId;
        this.providerType = providerType;
        this.platform = platform;
        this.config = config;
        this.active = active;
        if (enforced == null || enforced.isEmpty()) {
            this.enforced = List.of();
        } else {
            Set<String> unique = new HashSet<>();
            for (String s : enforced) {
                if (s != null && !s.isBlank()) {
                    unique.add(s);
                }
            }
            this.enforced = Collections.unmodifiableList(new ArrayList<>(unique));
        }
    }

    public AppCheckProvider(
            String providerId,
            ProviderType providerType,
            Platform platform,
            JsonObject config,
            boolean active
    ) {
        // Delegates with an empty scope list, so the provider starts enforced for no scope.
        this(providerId, providerType, platform, config, active, List.of());
    }

    public String getProviderId() {
        return providerId;
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    public Platform getPlatform() {
        return platform;
    }

    public JsonObject getConfig() {
        return config;
    }

    public boolean isActive() {
        return active;
    }

    public List<String> getEnforced() {
        return enforced;
    }

    /**
     * Returns true when the provider is enforced for the given scope.
     */
    public boolean isEnforcedFor(String requiredScope) {
        // Null or blank scopes are never enforced; otherwise the match is exact and
        // case-sensitive.
        return requiredScope != null && !requiredScope.isBlank() && enforced.contains(requiredScope);
    }

    /**
     * Stored representation: config is included as is, secrets and all, and is omitted only when
     * null.
     */
    public JsonObject toJson() {
        JsonArrayBuilder enforcedArr = Json.createArrayBuilder();
        for (String s : enforced) {
            if (s != null && !s.isBlank()) {
                enforcedArr.add(s);
            }
        }
        JsonObjectBuilder builder = Json.createObjectBuilder()
                .add("providerId", providerId)
                .add("provider", providerType.getValue())
                .add("platform", platform.getValue());
        if (config != null) {
            builder.add("config", config);
        }
        builder.add("active", active)
                .add("enforced", enforcedArr);
        return builder.build();
    }

    /**
     * Panel representation: same fields as toJson, but "config" is always present and passed
     * through sanitizedConfig.
     */
    public JsonObject toPanelJson() {
        JsonArrayBuilder enforcedArr = Json.createArrayBuilder();
        for (String s : enforced) {
            if (s != null && !s.isBlank()) {
                enforcedArr.add(s);
            }
        }
        return Json.createObjectBuilder()
                .add("providerId", providerId)
                .add("provider", providerType.getValue())
                .add("platform", platform.getValue())
                .add("config", sanitizedConfig())
                .add("active", active)
                .add("enforced", enforcedArr)
                .build();
    }

    /**
     * Copies the config, replacing secret values with flags telling whether they are set.
     */
    private JsonObject sanitizedConfig() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        if (config == null) {
            return builder.build();
        }
        for (String key : config.keySet()) {
            JsonValue value = config.get(key);
            if ("secretKey".equals(key)) {
                builder.add("secretKeySet", value != null && value != JsonValue.NULL);
            } else if ("apiKey".equals(key)) {
                builder.add("apiKeySet", value != null && value != JsonValue.NULL);
            } else if ("serviceAccountJson".equals(key)) {
                addSanitizedServiceAccount(builder, key, value);
            } else if (value != null) {
                builder.add(key, value);
            }
        }
        return builder.build();
    }

    /**
     * A null value gives serviceAccountJsonSet false, and a non-object value, such as a JSON
     * string, gives only serviceAccountJsonSet true with no content. An object is copied with
     * "private_key" replaced by "privateKeySet".
     */
    private static void addSanitizedServiceAccount(JsonObjectBuilder builder, String key, JsonValue value) {
        if (value == null || value == JsonValue.NULL) {
            builder.add(key + "Set", false);
            return;
        }
        if (value.getValueType() != JsonValue.ValueType.OBJECT) {
            builder.add(key + "Set", true);
            return;
        }

        JsonObject serviceAccount = value.asJsonObject();
        JsonObjectBuilder serviceAccountBuilder = Json.createObjectBuilder();
        for (String serviceAccountKey : serviceAccount.keySet()) {
            JsonValue serviceAccountValue = serviceAccount.get(serviceAccountKey);
            if ("private_key".equals(serviceAccountKey)) {
                serviceAccountBuilder.add("privateKeySet",
                        serviceAccountValue != null && serviceAccountValue != JsonValue.NULL);
            } else if (serviceAccountValue != null) {
                serviceAccountBuilder.add(serviceAccountKey, serviceAccountValue);
            }
        }
        builder.add(key, serviceAccountBuilder);
    }

    /**
     * Parses a provider from JSON.
     *
     * <p>The {@code enforced} field is optional; when missing, the provider is not enforced.</p>
     */
    public static AppCheckProvider fromJson(JsonObject json) {
        List<String> enforced = new ArrayList<>();
        if (json != null && json.containsKey("enforced") && !json.isNull("enforced")) {
            try {
                JsonArray arr = json.getJsonArray("enforced");
                if (arr != null) {
                    for (JsonValue v : arr) {
                        if (v == null) {
                            continue;
                        }
                        if (v.getValueType() == JsonValue.ValueType.STRING) {
                            String s = ((JsonString) v).getString();
                            if (s != null && !s.isBlank()) {
                                enforced.add(s);
                            }
                        }
                    }
                }
            } catch (Exception ignore) {
                // Ignore a malformed enforced field to keep reads tolerant.
            }
        }

        return new AppCheckProvider(
                json.getString("providerId"),
                ProviderType.fromString(json.getString("provider")),
                Platform.fromString(json.getString("platform")),
                json.getJsonObject("config"),
                json.getBoolean("active", false),
                enforced
        );
    }

    /**
     * Each copy goes back through the constructor, so the enforced list is rebuilt from the
     * current one.
     */
    public AppCheckProvider withUpdatedConfig(JsonObject newConfig) {
        return new AppCheckProvider(providerId, providerType, platform, newConfig, active, enforced);
    }

    public AppCheckProvider withActive(boolean active) {
        return new AppCheckProvider(providerId, providerType, platform, config, active, enforced);
    }

    /**
     * Converts the set to a list; null passes through and the constructor turns it into an empty
     * list.
     */
    public AppCheckProvider withEnforced(Set<String> enforced) {
        return withEnforced(enforced == null ? null : new ArrayList<>(enforced));
    }

    public AppCheckProvider withEnforced(List<String> enforced) {
        return new AppCheckProvider(providerId, providerType, platform, config, active, enforced);
    }
}
