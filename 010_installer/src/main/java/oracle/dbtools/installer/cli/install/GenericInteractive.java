/*
 * Runs the generic installer's dialogue in a fixed order: the configuration folder, which is
 * required, then a pool that must already exist, its connection details, the administrator and,
 * unless uninstalling, the feature switch and the encryption key. The answers are merged into one
 * set of parameters that the subclass's getSchemaInfo turns into the final result. Subclasses are
 * made through the self-typed Builder, whose settings become the final fields that gatherPrompts
 * reads.
 */
package oracle.dbtools.installer.cli.install;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BAASMessages;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The prompts of the generic installer: the pool, its administrator and, for an install, the
 * feature switch and the encryption key. The schema's state then decides the installer action.
 */
public abstract class GenericInteractive extends BaseInteractive {
    private final CommandConsole console;
    private final Log log;
    private final SecureConfiguration cmdOptions;
    private final InstallType installType;
    private final boolean showDBPools;
    private final boolean showMultipleOptions;

    protected GenericInteractive(CommandConsole console, Log log, SecureConfiguration cmdOptions, InstallType installType,
            boolean showDBPools, boolean showMultipleOptions) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
        this.showDBPools = showDBPools;
        this.showMultipleOptions = showMultipleOptions;
    }

    /**
     * The answers, over the command options, with the log folder as log.folder and the pool's name
     * as the database's (db.name) until the schema's state names its container.
     */
    public SecureConfiguration gatherPrompts() throws InstallerException {
        try {
            // required is true, so a missing config option fails here before any prompt is shown.
            SecureConfiguration configLocation = configLocationOption(log, cmdOptions, true);
            String config = configLocation.get("config");
            SecureConfiguration dbPool = InteractiveDatabasePools.builder(console, log).cmdOptions(cmdOptions)
                    .installType(installType).build().promptDbPool(config, showDBPools, showMultipleOptions);
            // Fails when the chosen pool has no pool.xml, so only existing pools get past this
            // point.
            SecureConfiguration poolConfiguration = poolConfiguration(config, dbPool.get("db-pool"));
            SecureConfiguration connectionInfo = connectionInfo(poolConfiguration);
            InteractiveUserDetails users = InteractiveUserDetails.builder(console, log).cmdOptions(cmdOptions)
                    .installType(installType).build();
            // Parts are added in this order, so the command options come first and the answers
            // after them; db.name starts as the pool's name.
            ConfigurationMap.Builder params = ConfigurationMap.builder().add(cmdOptions).add(configLocation).add(dbPool)
                    .add(connectionInfo).add(users.promptAdminUser(connectionInfo, true))
                    .add("log.folder", cmdOptions.get("log-folder")).add("db.name", dbPool.get("db-pool"));
            // An uninstall asks neither for the feature switch nor for the encryption key.
            if (installType != InstallType.UNINSTALL_BAAS) {
                params.add("feature.fusabase", featureSwitch()).add(users.promptBAASEncryptionKey());
            }
            return getSchemaInfo(console, log, installType, params.build());
        } catch (InstallerException e) {
            throw e;
        } catch (Exception e) {
            throw new InstallerException(e);
        }
    }

    /**
     * Reads the schema's state and decides the installer action (the {@code installer}
     * parameter).
     */
    public abstract SecureConfiguration getSchemaInfo(CommandConsole console, Log log, InstallType installType,
            SecureConfiguration installParams) throws InstallerException;

    /**
     * The settings of an existing pool.
     */
    protected SecureConfiguration poolConfiguration(String config, String pool) throws java.io.IOException {
        // getConfiguration gives null for a missing pool.xml; here that becomes an error naming
        // the pool and the folder.
        SecureConfiguration poolConfiguration = getConfiguration(log, config, pool);
        if (poolConfiguration == null) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_POOL_NOT_FOUND", pool, config));
        }
        return poolConfiguration;
    }

    /**
     * The pool's connection details with its JDBC URL (db.url) and connection factory.
     */
    protected static SecureConfiguration connectionInfo(SecureConfiguration poolConfiguration) {
        // db.url and conn.factory.type are worked out from both the full pool settings and the
        // extracted details, and the factory type is stored by its moniker.
        SecureConfiguration details = InteractiveConnectionDetails.getConnectionInfo(poolConfiguration);
        return ConfigurationMap.builder().add(details)
                .add("db.url", UserConnect.getDBUrl(poolConfiguration, details))
                .add("conn.factory.type", UserConnect.getConnectionFactoryType(poolConfiguration, details).moniker())
                .build();
    }

    private String featureSwitch() throws java.io.IOException {
        // A value given on the command line is used as it stands, without the prompt and without
        // checking it.
        if (cmdOptions.get("feature-fusabase") != null) {
            return cmdOptions.get("feature-fusabase");
        }
        TextOrTextSecret answer = Prompt.builder().headingInstruction(BAASMessages.from("HDR_PROMPT_FEATURE_BAAS"))
                .addOption(BAASMessages.from("OPT_FEATURE_BAAS_ENABLE"))
                .addOption(BAASMessages.from("OPT_FEATURE_BAAS_DISABLE")).build().prompt(console, "1");
        if (answer == null) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_ANSWER"));
        }
        // Only the answer 1 gives true; any other answer, 2 included, is stored as false.
        return String.valueOf("1".equals(answer.getText()));
    }

    /**
     * Builder of the prompts of an installer.
     */
    public abstract static class Builder<B extends Builder<B, T>, T extends GenericInteractive> {
        protected final CommandConsole console;
        protected final Log log;
        protected SecureConfiguration cmdOptions;
        protected InstallType installType;
        /**
         * Both flags default to false and are passed on to the pool prompt.
         */
        protected boolean showDBPools;
        protected boolean showMultipleOptions;

        protected Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        /**
         * The unchecked cast holds as long as each subclass names itself as B, which lets setters
         * chain while returning the subclass's type.
         */
        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B cmdOptions(SecureConfiguration cmdOptions) {
            this.cmdOptions = cmdOptions;
            return self();
        }

        public B installType(InstallType installType) {
            this.installType = installType;
            return self();
        }

        /** Whether the pools of the configuration folder are listed. */
        public B showDBPools(boolean showDBPools) {
            this.showDBPools = showDBPools;
            return self();
        }

        /** Whether several pools are offered as numbered options. */
        public B showMultipleOptions(boolean showMultipleOptions) {
            this.showMultipleOptions = showMultipleOptions;
            return self();
        }

        public abstract T build();
    }
}
