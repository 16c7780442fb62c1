/*
 * Built through its Builder with the parsed options, then asked whether they pass; options that
 * are absent are not checked, so an empty set is valid.
 */
package oracle.dbtools.installer.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Checks the installer's command-line options: the configuration folder must exist, a log folder
 * must be a folder if it exists, and a pool name must be a plain name. Each fault is logged.
 */
public final class ValidateOptions {
    private final Log log;
    private final SecureConfiguration options;

    private ValidateOptions(Log log, SecureConfiguration options) {
        this.log = log;
        this.options = options;
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    public boolean isValidOptions() {
        // All checks run even after one fails, so every fault is logged in one pass.
        boolean valid = true;
        String config = options.get("config");
        if (config != null && !Files.isDirectory(Paths.get(config))) {
            log.severe(InstallCommandLineMessages.format("ERR_FOLDER_NOT_FOUND", config));
            valid = false;
        }
        String logFolder = options.get("log-folder");
        if (logFolder != null) {
            Path folder = Paths.get(logFolder);
            // A log folder that does not exist yet is accepted.
            if (Files.exists(folder) && !Files.isDirectory(folder)) {
                log.severe(InstallCommandLineMessages.format("ERR_NOT_A_FOLDER", "--log-folder", logFolder));
                valid = false;
            }
        }
        String pool = options.get("db-pool");
        // Only letters, digits, underscore, dot and hyphen are allowed, and names made only of
        // dots are refused: pool1 and my.pool pass, while a/b, . and .. fail; the last two would
        // resolve to the databases folder or its parent.
        if (pool != null && (!pool.matches("[A-Za-z0-9_.-]+") || pool.matches("\\.+"))) {
            log.severe(InstallCommandLineMessages.format("ERR_INVALID_POOL_NAME", pool));
            valid = false;
        }
        return valid;
    }

    public static final class Builder {
        private final Log log;
        /**
         * Defaults to no options, which isValidOptions accepts.
         */
        private SecureConfiguration options = ConfigurationMap.empty();

        private Builder(Log log) {
            this.log = log;
        }

        public Builder options(SecureConfiguration options) {
            this.options = options;
            return this;
        }

        public ValidateOptions build() {
            return new ValidateOptions(log, options);
        }
    }
}
