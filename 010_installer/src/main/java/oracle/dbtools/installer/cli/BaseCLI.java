/*
 * Gives the installer's command-line steps a shared prompt for a folder, which it repeats until
 * the answer names an existing folder and then returns as a one-entry configuration.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What the installer's command-line steps share.
 */
public abstract class BaseCLI {

    /**
     * Asks for a folder, as an absolute path under the key.
     *
     * @param create whether a missing folder is created, rather than asked for again
     */
    protected SecureConfiguration promptFolder(CommandConsole console, Log log, Prompt prompt, String defaultFolder,
            String key, boolean create) throws IOException {
        // Loops until the folder exists; only a null answer or an I/O failure ends it early, by
        // exception.
        while (true) {
            TextOrTextSecret answer = prompt.prompt(console, defaultFolder);
            if (answer == null) {
                throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_ANSWER"));
            }
            // Relative answers are resolved against the working folder, so for example conf/../out
            // becomes the absolute path of out.
            Path folder = Paths.get(answer.getText()).toAbsolutePath().normalize();
            if (create) {
                // createDirectories also makes missing parents; if the path exists as a file it
                // throws instead of asking again.
                Files.createDirectories(folder);
            }
            if (Files.isDirectory(folder)) {
                log.fine(key + " = " + folder);
                return ConfigurationMap.builder().add(key, folder.toString()).build();
            }
            console.println(InstallCommandLineMessages.format("ERR_FOLDER_NOT_FOUND", folder));
        }
    }
}
