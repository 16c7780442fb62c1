/*
 * Copies the text of settings into a Properties object.
 */
package oracle.dbtools.common.util;

import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.TextOrTextSecret;

/**
 * Conversions to {@link Properties}.
 */
public final class PropertiesUtil {
    private PropertiesUtil() {
    }

    /** The text of each setting that has one. */
    public static Properties from(Map<String, TextOrTextSecret> settings) {
        Properties properties = new Properties();
        settings.forEach((key, value) -> {
            // Entries whose value or text is null are left out, because Properties rejects null
            // values.
            if (value != null && value.getText() != null) {
                properties.setProperty(key, value.getText());
            }
        });
        return properties;
    }
}
