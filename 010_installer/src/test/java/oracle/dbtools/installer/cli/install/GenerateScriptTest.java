/*
 * Drives GenerateScript against a temporary configuration folder. One pool is set up on disk, and
 * the console supplies the folder where scripts go. The test then checks the upgrade script
 * written there and the install command written for a log. Only text fragments are asserted, so
 * the rest of each file's layout may change freely.
 */
package oracle.dbtools.installer.cli.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateScriptTest {
    @TempDir
    Path folder;

    @Test
    void writesTheUpgradePoolsScriptAndTheLogsInstallCommand() throws Exception {
        // A pool named sales under config/databases, whose pool.xml sets only db.servicename.
        Path config = Files.createDirectories(folder.resolve("config/databases/sales"));
        Files.writeString(config.resolve("pool.xml"), "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
                + "<properties><entry key=\"db.servicename\">SALESPDB</entry></properties>");
        Path scripts = folder.resolve("scripts");
        // The console's only input is the scripts path and a newline, and its output is discarded,
        // so the folder the script lands in comes from this input.
        CommandConsole console = CommandConsole.using(Secrets.getInstance(),
                new ByteArrayInputStream((scripts + "\n").getBytes(StandardCharsets.UTF_8)),
                new PrintStream(OutputStream.nullOutputStream()));
        GenerateScript generate = GenerateScript.builder(console, Log.named("test"))
                .cmdOptions(ConfigurationMap.builder().add("config", folder.resolve("config").toString()).build()).build();

        // The map picks the pools to upgrade by name, and sales is chosen with the value true.
        generate.upgradeScript(ConfigurationMap.builder().add("sales", "true").build());
        // Takes whichever file comes first in the scripts folder, so the check expects the upgrade
        // to write exactly one there.
        String script = Files.readString(Files.list(scripts).findFirst().orElseThrow());
        // The admin user stays a placeholder and the password is to come on standard input, so no
        // credential appears in the script.
        assertTrue(script.contains("install --db-pool 'sales' --admin-user <username> --db-only --password-stdin"), script);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the buffered stream flushes it, so bytes holds all the output before the
        // assertion reads it.
        try (BufferedOutputStream out = new BufferedOutputStream(bytes)) {
            // The map mirrors the options of an install run: installer, config, db-pool and the
            // db.* connection settings.
            generate.generateCommandsForLog(out, ConfigurationMap.builder().add("installer", "install")
                    .add("config", "/cfg").add("db-pool", "default").add("db.hostname", "db1").add("db.port", "1521")
                    .add("db.servicename", "FREEPDB1").build());
        }
        // Each setting becomes a single-quoted option; with db-pool default, no --db-pool option
        // appears between install and --admin-user.
        assertTrue(bytes.toString(StandardCharsets.UTF_8).contains(
                "ords --config '/cfg' install --admin-user <username> --db-hostname 'db1' --db-port '1521' "
                + "--db-servicename 'FREEPDB1'"), bytes::toString);
    }
}
