/*
 * Resolves the configuration folder to an absolute, normalized path and reads its global settings
 * once, when the object is constructed.
 */
package oracle.dbtools.conf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import oracle.dbtools.common.SecureConfiguration;

/**
 * The configuration folder given by {@code --config}, with its global settings in
 * {@code global/settings.xml}.
 */
public final class ConfigurationContext {
    private final Path folder;
    private final SecureConfiguration globalSettings;

    public ConfigurationContext(Path folder) {
        // Normalized first, so the settings path and folder() agree however the folder was given,
        // for example with . or .. parts.
        this.folder = folder.toAbsolutePath().normalize();
        try {
            // A missing settings file gives empty settings. A file that cannot be read or parsed
            // makes the constructor throw UncheckedIOException.
            this.globalSettings = ConfigurationMap.read(this.folder.resolve("global").resolve("settings.xml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path folder() {
        return folder;
    }

    public SecureConfiguration globalSettings() {
        return globalSettings;
    }
}
