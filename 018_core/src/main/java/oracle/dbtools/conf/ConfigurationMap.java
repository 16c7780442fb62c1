/*
 * Implements SecureConfiguration over an insertion-ordered map from key to TextOrTextSecret, where
 * each value can be read as text or as a secret. Instances are made empty, from a copied map, by
 * reading a properties XML file, or through Builder, which adds plain strings, secrets or whole
 * configurations and copies its map on build. modify starts a builder that holds this map's
 * settings, so changes produce a new map and leave this one as it is.
 */
package oracle.dbtools.conf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Settings held in a map, read from a settings file or built up key by key.
 */
public final class ConfigurationMap implements SecureConfiguration {
    private final Map<String, TextOrTextSecret> values;

    private ConfigurationMap(Map<String, TextOrTextSecret> values) {
        this.values = values;
    }

    public static ConfigurationMap empty() {
        return new ConfigurationMap(new LinkedHashMap<>());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static ConfigurationMap from(Map<String, TextOrTextSecret> values) {
        // Copies the map, so later changes to the caller's map do not reach this one.
        return new ConfigurationMap(new LinkedHashMap<>(values));
    }

    public Builder modify() {
        return builder().add(this);
    }

    /**
     * The settings of a {@link Properties} XML file; empty when the file does not exist.
     */
    public static ConfigurationMap read(Path file) throws IOException {
        // A missing path or a directory gives empty settings rather than an error.
        if (!Files.isRegularFile(file)) {
            return empty();
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.loadFromXML(in);
        }
        Builder builder = builder();
        // stringPropertyNames is a set, so the map's order follows that set rather than the order
        // of entries in the file.
        for (String key : properties.stringPropertyNames()) {
            builder.add(key, properties.getProperty(key));
        }
        return builder.build();
    }

    @Override
    public String get(String key) {
        TextOrTextSecret value = values.get(key);
        // Null for a missing key; otherwise the value's text, whether the value is a secret or
        // not.
        return value == null ? null : value.getText();
    }

    @Override
    public TextSecret getSecret(String key) {
        TextOrTextSecret value = values.get(key);
        return value == null ? null : value.getSecret();
    }

    @Override
    public TextOrTextSecret getTextOrTextSecret(String key) {
        return values.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public Map<String, TextOrTextSecret> toMap() {
        // Returns the live map, not a copy, so a caller that changes it changes this
        // configuration. Builder.add(configuration) reads it directly.
        return values;
    }

    @Override
    public String toString() {
        // Lists only the keys, so printing a configuration never shows a value or a secret.
        return values.keySet().toString();
    }

    /**
     * Adds settings; a later value of a key replaces an earlier one.
     */
    public static final class Builder {
        private final Map<String, TextOrTextSecret> values = new LinkedHashMap<>();

        public Builder add(String key, String value) {
            // A null value is skipped, not stored, so it leaves any earlier value of the key in
            // place instead of removing it.
            return add(key, value == null ? null : new TextImpl(value));
        }

        public Builder add(String key, TextOrTextSecret value) {
            if (value != null) {
                values.put(key, value);
            }
            return this;
        }

        public Builder add(String key, TextSecret value) {
            return add(key, value == null ? null : new SecretImpl(value));
        }

        public Builder add(SecureConfiguration configuration) {
            if (configuration != null) {
                // Keys from the added configuration replace same-named keys already added; the
                // other keys keep their place.
                values.putAll(configuration.toMap());
            }
            return this;
        }

        public ConfigurationMap build() {
            // Copied, so a builder can go on adding after build without changing maps already
            // built.
            return new ConfigurationMap(new LinkedHashMap<>(values));
        }
    }
}
