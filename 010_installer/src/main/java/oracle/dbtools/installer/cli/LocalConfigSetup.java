/*
 * Saves installer answers into configuration files as XML properties, one key at a time. Each
 * write reads the target file, sets the key and writes the whole file back, so entries already
 * there survive. updateConfiguration picks the keys to save from the values; updateSetting and
 * updateWallet save a single key and differ only in whether the value is masked in the log.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * Writes installer results into the configuration folder: a global setting into
 * {@code global/settings.xml}, any other into the {@code databases/<db-pool>/pool.xml} of the pool
 * that the values name. Secret settings are kept in the same file.
 */
public final class LocalConfigSetup {
    /**
     * Saved by updateConfiguration even when it is not a declared setting.
     */
    private static final String INSTALL_TYPE = "install.type";

    private final CommandLineLog log;
    private final Map<String, ConfigurationSetting> settings;
    private final SecureConfiguration values;
    private final Path configFolder;

    /**
     * @param settings the declared settings, by name
     * @param values the values, with the pool ("db-pool") and the configuration folder ("config")
     * @param configFolder the configuration folder, or null for the one the values name
     */
    public LocalConfigSetup(CommandLineLog log, Map<String, ConfigurationSetting> settings, SecureConfiguration values,
            Path configFolder) {
        this.log = log;
        this.settings = settings;
        this.values = values;
        // Without an explicit folder, the values must carry a config entry.
        this.configFolder = configFolder != null ? configFolder : Paths.get(values.get("config"));
    }

    /**
     * Writes every declared setting among the values, and the install type.
     */
    public void updateConfiguration() throws IOException {
        // Keys in the values that are neither declared nor the install type are skipped; a
        // declared setting is masked in the log when it is marked secure.
        for (String key : values.toMap().keySet()) {
            ConfigurationSetting setting = settings.get(key);
            if (INSTALL_TYPE.equals(key) || setting != null) {
                write(key, setting != null && setting.secure());
            }
        }
    }

    public void updateSetting(String key) throws IOException {
        write(key, false);
    }

    /**
     * Writes a secret setting; its value is not shown.
     */
    public void updateWallet(String key) throws IOException {
        write(key, true);
    }

    private void write(String key, boolean secret) throws IOException {
        String value = values.get(key);
        // A key with no value leaves the file untouched and logs nothing.
        if (value == null) {
            return;
        }
        ConfigurationSetting setting = settings.get(key);
        String pool = values.get("db-pool");
        // A global setting, or any setting when no pool is named, goes to the global file;
        // otherwise, with db-pool p1, it goes to databases/p1/pool.xml under the configuration
        // folder.
        Path file = setting != null && setting.global() || pool == null
                ? configFolder.resolve("global").resolve("settings.xml")
                : configFolder.resolve("databases").resolve(pool).resolve("pool.xml");
        // The configuration folder itself must already exist; only the subfolders below it are
        // created.
        if (!Files.isDirectory(configFolder)) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_FOLDER_NOT_FOUND", configFolder));
        }
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.loadFromXML(in);
            }
        }
        properties.setProperty(key, value);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            // The whole file is rewritten with a new timestamp comment, so each call replaces the
            // previous comment.
            properties.storeToXML(out, "Saved on " + java.time.ZonedDateTime.now());
        }
        log.info(SetupMessages.format("INFO_SETTING_UPDATED", key, secret ? "******" : value, file));
    }
}
