/*
 * Static helpers shared by installer commands: a FINE-level dump of settings with non-text values
 * masked, and the interactive-mode test.
 */
package oracle.dbtools.installer.utils;

import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Helpers of the installer commands.
 */
public final class InstallUtils {
    private InstallUtils() {
    }

    /**
     * Logs the values, at FINE, with secrets masked.
     */
    public static void logValues(Log log, SecureConfiguration values, String label) {
        // Returns before building any text when FINE is off, so the dump costs nothing then.
        if (values == null || !log.isLoggable(Log.FINE)) {
            return;
        }
        StringBuilder text = new StringBuilder(label);
        for (Map.Entry<String, TextOrTextSecret> entry : values.toMap().entrySet()) {
            // Only plain text values are shown; every other value, secrets included, prints as
            // eight asterisks.
            text.append("\n  ").append(entry.getKey()).append(" = ")
                .append(entry.getValue() instanceof TextImpl ? entry.getValue().getText() : "********");
        }
        log.fine(text);
    }

    /**
     * Whether the user answers prompts: not when the password comes from standard input.
     */
    public static boolean isInteractiveMode(SecureConfiguration params) {
        // Only the presence of the key counts; its value is never read.
        return !params.containsKey("password-stdin");
    }
}
