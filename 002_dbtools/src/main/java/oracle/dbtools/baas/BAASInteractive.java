/*
 * Collects interactive answers for BAAS install, uninstall and EUSC enablement on top of the
 * generic interactive installer. Install and uninstall reuse the generic prompt sequence
 * unchanged. EUSC enablement runs its own chain: configuration folder, then an existing database
 * pool, that pool's admin connection details, and finally the admin user. It merges all answers
 * with the command-line options into one configuration. Instances come from the nested builder,
 * which requires a console and substitutes empty options when none were set.
 */
package oracle.dbtools.baas;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.install.GenericInteractive;
import oracle.dbtools.installer.cli.install.InteractiveConnectionDetails;
import oracle.dbtools.installer.cli.install.InteractiveDatabasePools;
import oracle.dbtools.installer.cli.install.InteractiveUserDetails;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.logging.Log;

public class BAASInteractive extends GenericInteractive {

    /**
     * Kept locally because the EUSC prompts pass the same console, log, options and install type
     * that the superclass received.
     */
    private final SecureConfiguration cmdOptions;
    private final CommandConsole console;
    private final InstallType installType;
    private final Log log;

    public BAASInteractive(CommandConsole console, Log log, SecureConfiguration cmdOptions, InstallType installType, boolean showDBPools, boolean showMultipleOptions) {
        super(console, log, cmdOptions, installType, showDBPools, showMultipleOptions);
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
    }

    public SecureConfiguration gatherPromptsForInstall() throws InstallerException {

        return super.gatherPrompts();
    }

    public SecureConfiguration gatherPromptsForUninstall() throws InstallerException {
        return super.gatherPrompts();
    }

    public SecureConfiguration gatherPromptsForEnableEusc() throws InstallerException {
        try {
            SecureConfiguration configLocation = configLocationOption(log, cmdOptions, false);
            // A missing or blank configuration folder stops the flow before any pool prompt.
            if (configLocation.get("config") == null || configLocation.get("config").isBlank()) {
                throw new InstallerException("ORDS configuration folder is required to enable BAAS EUSC");
            }

            SecureConfiguration dbPool = InteractiveDatabasePools.builder(console, log)
                    .cmdOptions(cmdOptions)
                    .installType(installType)
                    .build()
                    .promptDbPool(configLocation.get("config"), true, false);
            String dbPoolName = dbPool.get("db-pool");
            // Creating a pool is not allowed here: a result flagged with create.pool, or one
            // without a pool name, is rejected.
            if (dbPool.containsKey("create.pool") || dbPoolName == null) {
                throw new InstallerException("An existing ORDS database pool is required to enable BAAS EUSC");
            }

            // The chosen pool name must resolve to stored configuration in that folder, otherwise
            // enablement stops.
            SecureConfiguration poolConfiguration = getConfiguration(log, configLocation.get("config"), dbPoolName);
            if (poolConfiguration == null) {
                throw new InstallerException("ORDS database pool '" + dbPoolName + "' does not exist");
            }

            // Reuse the selected pool's admin connection details, then prompt for the admin user.
            SecureConfiguration adminConnectionInfo = InteractiveConnectionDetails.getConnectionInfo(poolConfiguration);
            // Combines the pool's admin details with a database URL and connection factory moniker
            // derived from the same pool configuration.
            SecureConfiguration connectionInfo = ConfigurationMap.builder()
                    .add(adminConnectionInfo)
                    .add("db.url", UserConnect.getDBUrl(poolConfiguration, adminConnectionInfo))
                    .add("conn.factory.type", UserConnect.getConnectionFactoryType(poolConfiguration, adminConnectionInfo).moniker())
                    .build();
            SecureConfiguration adminUser = InteractiveUserDetails.builder(console, log)
                    .cmdOptions(cmdOptions)
                    .installType(installType)
                    .build()
                    .promptAdminUser(connectionInfo, false);

            // Merges, in this order, the command-line options, config folder, pool choice,
            // connection details and admin user.
            return ConfigurationMap.builder()
                    .add(cmdOptions)
                    .add(configLocation)
                    .add(dbPool)
                    .add(connectionInfo)
                    .add(adminUser)
                    .build();
        } catch (Exception e) {
            // Installer exceptions pass through unchanged, and any other failure is wrapped, so
            // callers only ever see InstallerException.
            if (e instanceof InstallerException) {
                throw (InstallerException) e;
            }
            throw new InstallerException(e);
        }
    }

    public SecureConfiguration getSchemaInfo(CommandConsole console, Log log, InstallType installType, SecureConfiguration installParams) throws InstallerException {
        // Uses the console, log and install type given as arguments, not this instance's fields,
        // to build fresh schema info for the gathered parameters.
        return BAASSchemaInfo.builder(console, log).installType(installType).build().processParameters(installParams);
    }

    /**
     * Gets the builder for this object.
     *
     * @param console The command console
     * @param log     The log
     * @return The builder
     * @throws InstallerException if the console is missing
     */
    public static Builder builder(final CommandConsole console, final Log log) throws InstallerException {
        if (console == null) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }


    /**
     * Builder, for BAASInteractive objects.
     *
     */
    public static final class Builder extends GenericInteractive.Builder<Builder, BAASInteractive> {

        Builder(final CommandConsole console, final Log log) {
            super(console, log);
        }

        public BAASInteractive build() {
            // Unset options become an empty configuration, so the built instance never holds a
            // null options map.
            if (cmdOptions == null) {
                cmdOptions = ConfigurationMap.empty();
            }
            return new BAASInteractive(console, log, cmdOptions, installType, showDBPools, showMultipleOptions);
        }
    }
}
