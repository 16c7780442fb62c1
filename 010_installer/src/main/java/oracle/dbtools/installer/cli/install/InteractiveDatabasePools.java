/*
 * Settles which pool folder under the configuration's databases directory the installer works
 * with. promptDbPool takes the db-pool command option as it is. Without that option, it lists the
 * subfolders that hold a pool.xml, sorts them by name and lets choose prompt for one, either by
 * number or by name. Either way the chosen name is checked again on disk, so a name with no
 * pool.xml comes back together with create.pool=true. The builder only carries the console, log
 * and command options into the instance.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Chooses the database pool: the {@code db-pool} option, else the user's choice among the pools
 * of the configuration folder ({@code databases/<pool>/pool.xml}). A pool that does not exist yet
 * comes back with {@code create.pool}.
 */
public final class InteractiveDatabasePools {
    /**
     * Offered as the default answer when it is among the pools or when there are no pools at all;
     * otherwise the first pool in sorted order is offered.
     */
    private static final String DEFAULT_POOL = "default";

    private final CommandConsole console;
    private final Log log;
    /**
     * An empty map unless the builder is given options, so db-pool is then always prompted for.
     */
    private final SecureConfiguration cmdOptions;

    private InteractiveDatabasePools(CommandConsole console, Log log, SecureConfiguration cmdOptions) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    /**
     * @param showPools whether the existing pools are listed
     * @param showMultipleOptions whether several pools are offered as numbered options rather than
     *        asked for by name
     */
    public SecureConfiguration promptDbPool(String config, boolean showPools, boolean showMultipleOptions)
            throws IOException {
        // The config path is resolved with no check that it exists; a missing databases folder
        // only leaves the pool list empty.
        Path databases = Paths.get(config).resolve("databases");
        String pool = cmdOptions.get("db-pool");
        if (pool == null) {
            List<String> pools = new ArrayList<>();
            if (Files.isDirectory(databases)) {
                // The directory stream is closed by try-with-resources; only direct children
                // holding a regular pool.xml count, so stray files and empty folders are left out.
                try (Stream<Path> folders = Files.list(databases)) {
                    folders.filter(f -> Files.isRegularFile(f.resolve("pool.xml")))
                           .forEach(f -> pools.add(f.getFileName().toString()));
                }
                // Natural order of the names, so a, b and default are listed in that order and
                // default becomes option 3.
                pools.sort(null);
            }
            pool = choose(pools, showPools, showMultipleOptions);
        }
        log.fine("db-pool = " + pool);
        ConfigurationMap.Builder result = ConfigurationMap.builder().add("db-pool", pool);
        if (!Files.isRegularFile(databases.resolve(pool).resolve("pool.xml"))) {
            result.add("create.pool", "true");
        }
        return result.build();
    }

    private String choose(List<String> pools, boolean showPools, boolean showMultipleOptions) throws IOException {
        // For pools [a, b] the default is a; for [a, default] or for [] it is default, even though
        // an empty list holds no such folder.
        String defaultPool = pools.contains(DEFAULT_POOL) || pools.isEmpty() ? DEFAULT_POOL : pools.get(0);
        // Numbers are used only with more than one pool; a single pool is asked for by name, with
        // that pool as the default.
        boolean numbered = showPools && showMultipleOptions && pools.size() > 1;
        TextOrTextSecret answer;
        if (numbered) {
            Prompt.Builder prompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("HDR_PROMPT_DB_POOL"));
            pools.forEach(p -> prompt.addOption(locale -> p));
            // The default is passed as a one-based option number: with [a, b, default], indexOf
            // gives 2, so 3 is offered.
            answer = prompt.build().prompt(console, String.valueOf(pools.indexOf(defaultPool) + 1));
        } else {
            if (showPools && !pools.isEmpty()) {
                console.println(InstallCommandLineMessages.format("INFO_DB_POOLS", String.join(", ", pools)));
            }
            answer = Prompt.builder().instruction(InstallCommandLineMessages.from("PROMPT_DB_POOL")).build()
                           .prompt(console, defaultPool);
        }
        // A null answer stops the install rather than falling back to the default.
        if (answer == null) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_ANSWER"));
        }
        // A numbered answer is read as a one-based option and mapped back to the pool name;
        // otherwise the typed text is the pool name.
        return numbered ? pools.get(Integer.parseInt(answer.getText()) - 1) : answer.getText();
    }

    public static final class Builder {
        private final CommandConsole console;
        private final Log log;
        private SecureConfiguration cmdOptions = ConfigurationMap.empty();

        private Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public Builder cmdOptions(SecureConfiguration cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        /**
         * Pools are chosen alike for every install type.
         */
        public Builder installType(InstallType installType) {
            return this;
        }

        public InteractiveDatabasePools build() {
            return new InteractiveDatabasePools(console, log, cmdOptions);
        }
    }
}
