/*
 * Builds connection properties only for keys the settings lack, so a pool's own connect timeout or
 * first-failure diagnostics value is never overridden. The result holds zero, one or two entries.
 */
package oracle.dbtools.common.config.db;

import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.TextOrTextSecret;

/**
 * The connection properties that a pool gets unless its settings give them: a short connect
 * timeout, and no driver diagnostics dump at the first failure.
 */
final class OrdsDefaultConnectionProperties {
    private OrdsDefaultConnectionProperties() {
    }

    /** The defaults of the properties that the settings do not give. */
    static Properties defaults(Map<String, TextOrTextSecret> settings) {
        Properties defaults = new Properties();
        // Only the presence of the key is tested, so a setting given with any value suppresses the
        // default.
        if (!settings.containsKey(OraclePoolConfiguration.CONNECT_TIMEOUT)) {
            defaults.setProperty(OraclePoolConfiguration.CONNECT_TIMEOUT, OraclePoolConfiguration.DEFAULT_CONNECT_TIMEOUT);
        }
        if (!settings.containsKey(OraclePoolConfiguration.ENABLE_DIAGNOSE_FIRST_FAILURE)) {
            defaults.setProperty(OraclePoolConfiguration.ENABLE_DIAGNOSE_FIRST_FAILURE, "false");
        }
        return defaults;
    }
}
