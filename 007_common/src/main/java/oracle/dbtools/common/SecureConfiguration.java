/*
 * Reads settings by key, some plain and some secret, with a default-aware lookup built on the
 * plain get.
 */
package oracle.dbtools.common;

import java.util.Map;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Settings by name, some of them secret.
 */
public interface SecureConfiguration {
    /**
     * The text of a setting, or null when it is absent.
     */
    String get(String key);

    /**
     * The text of a setting, or the default when it is absent.
     */
    default String get(String key, String defaultValue) {
        // Only absence counts: a value that is present but empty is returned as it is, not
        // replaced by the default.
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    TextSecret getSecret(String key);

    TextOrTextSecret getTextOrTextSecret(String key);

    boolean containsKey(String key);

    boolean isEmpty();

    Map<String, TextOrTextSecret> toMap();
}
