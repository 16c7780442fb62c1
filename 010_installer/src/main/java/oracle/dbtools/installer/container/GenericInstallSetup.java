/*
 * Decides, for each container of a database, whether a product schema must be installed, upgraded
 * or left alone, and returns the install parameters enriched with an "installer" value and
 * pipe-joined container descriptions. The installer value is one of install, cdb.install, upgrade,
 * cdb.upgrade, none or skip. installOrUpgrade is the entry point: a non-root connection looks only
 * at the first container, while a root connection walks all of them in installOrUpgradeContainers.
 * That walk falls back to verifyInstall when only installs are needed, so tablespace parameters
 * and the root confirmation prompt are handled in one place. A null or empty schema version means
 * not installed, and a schema newer than the target version is an error. An enforcing
 * failure-state policy also requires an AVAILABLE schema status.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.GenericFailureStatePolicy;
import oracle.dbtools.installer.GenericSchemaState;
import oracle.dbtools.installer.GenericVersionFormat;
import oracle.dbtools.installer.InstallerMessages;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Sets up the installation parameters for base product or an extension.
 */
public class GenericInstallSetup extends CdbPdbInfo
{
    /**
     * Key under which each container's values carry the current schema status, checked by
     * requireAvailableStatus.
     */
    public static final String SCHEMA_STATUS = "schema.status";

    //external inputs
    private final CommandConsole console;
    private final Log log;

    public GenericInstallSetup(final CommandConsole console, final Log log) {
        this.console = console;
        this.log = log;
    }

    /**
     * Example: with target 23.1.0 and a PDB schema at 22.4.0, the comparison is negative and the
     * upgrade path is taken. With 23.1.0 installed the result is "none"; with 24.1.0 installed an
     * InstallerException is thrown.
     */
    public SecureConfiguration installOrUpgrade(final Connection conn, final SecureConfiguration installParams, final Map<String, SecureConfiguration> containers) throws InstallerException {
        GenericFailureStatePolicy.from(installParams);
        String targetVersion = GenericVersionFormat.validate(installParams.get("product.version"));  // User expects target version to at least be formatted properly

        // The target version is validated first, so a badly formatted version fails even when
        // there are no containers to process.
        if (containers.isEmpty()) return ConfigurationMap.builder().add(installParams).add("installer", "skip").build();

        // Just process the PDB
        boolean isRoot = Boolean.parseBoolean(installParams.get("key.isRoot"));
        if (!isRoot ) {
            // Only the first entry is read on this path, so the map is expected to hold just the
            // connected PDB.
            Map.Entry<String, SecureConfiguration> container = containers.entrySet().iterator().next();
            SecureConfiguration values = container.getValue();
            SecureConfiguration parameters = ConfigurationMap.builder().add(installParams).add(values)
                    .add("db.name", container.getKey())
                    .build();

            String schemaVersion = values.get("schema.version");
            
            // A per-container error recorded in the container's values stops the run before any
            // version check.
            if(!NullOrEmpty.nullOrEmpty(values.get("container.error.msg"))) {
                throw new InstallerException(values.get("container.error.msg"));
            }
            
            if (isInstall(schemaVersion)) {
                return verifyInstall(conn, parameters, containers);
            } else {
                // The status check applies only to an existing schema; a fresh install has no
                // status to enforce.
                requireAvailableStatus(installParams, values);  // Ensure that we're running in the correct state
                int comparison = GenericVersionFormat.compare(schemaVersion, targetVersion);  // Determine whether we need to upgrade

                if (comparison < 0) {
                    return verifyUpgrade(conn, parameters, containers);
                } else if (comparison > 0) {
                    throw new InstallerException(InstallerMessages.format("ERR_GENERIC_MISMATCH_VERSIONS",  // Downgrades are never allowed
                            installParams.get("product.name"), targetVersion, schemaVersion));
                } else {
                    return ConfigurationMap.builder().add(parameters).add("installer", "none").build();  // Versions equal then skip the repeat installation
                }
            }
        }

        return installOrUpgradeContainers(conn, installParams, containers);  // From the root every container is processed
    }

    /**
     * Builds the install plan for every container with no schema version and skips application
     * containers. From the root it prints a summary, shows any application containers and may ask
     * for confirmation, then returns cdb.install. From a PDB it returns install with db.name set.
     * If nothing needs installing but application containers exist, it lists them and throws.
     */
    public SecureConfiguration verifyInstall(final Connection conn, final SecureConfiguration installParams, final Map<String, SecureConfiguration> containers) throws InstallerException {
        ConfigurationMap.Builder conMap = ConfigurationMap.builder().add(installParams);

        boolean isRoot = Boolean.parseBoolean(installParams.get("key.isRoot"));
        if (isRoot)
            conMap.add("cdb.root", "true");

        StringBuilder installMsg = new StringBuilder();
        StringBuilder conInfo = new StringBuilder();
        StringBuilder conTbs = new StringBuilder();
        List<String> appContainers = new ArrayList<>();
        // Reset on every iteration, so after the loop it holds a name only when the last container
        // visited is one needing an install on a non-root connection.
        String dbName = null;

        try {
            for (String containerName : containers.keySet()) {
                SecureConfiguration values = containers.get(containerName);
                String conId = values.get("container.id");
                String mode = values.get("container.mode");
                String restricted = values.get("container.restricted");
                String version = values.get("schema.version");
                dbName = null;
                String permDefTbs = values.get("perm.tablespace.default");
                String tempDefTbs = values.get("temp.tablespace.default");
                String sysAuxTbs = values.get("container.def.perm.tbs");

                if(isApplicationContainer(values)) {
                    appContainers.add(containerName);
                    continue;
                }
                if (isInstall(version)) {
                    // Entries are joined with "|"; for example, two installable PDBs give
                    // "info1|info2", and the tablespace string is built the same way.
                    if (conInfo.length() > 0) conInfo.append("|");
                    conInfo.append(formatContainerInfo(containerName, "install", version));

                    if (conTbs.length() > 0) conTbs.append("|");
                    conTbs.append(formatTablespaceInfo(containerName, conId, permDefTbs, tempDefTbs, sysAuxTbs));

                    if (isRoot) {
                        // CDB$ROOT is still included in the container info but gets no line in the
                        // printed summary.
                        if (!"CDB$ROOT".equals(containerName)) {
                            installMsg.append(SetupMessages.format("GENERIC_CON_INSTALL", installParams.get("product.abbreviation"), installParams.get("product.version"))).append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");
                        }
                    } else {
                        installMsg.append(containerName);
                        dbName = containerName;
                    }
                }
            }

            if (conInfo.length() > 0) {  // Optimization, skip everything if there are no targets
                // Starts as true so that non-interactive runs install without asking; only an
                // interactive root run can turn it off.
                boolean install = true;  // Never ask this question and always install in scripts mode
                // The summary and the confirmation question are shown only when connected to the
                // root.
                if (isRoot && conInfo.length() > 0) {
                    console.println(SetupMessages.from("GENERIC_INSTALL_LOCAL", installMsg.toString()));
                    checkAppContainers(appContainers, "install");
                    if (InstallUtils.isInteractiveMode(installParams)) {
                        install = requestToContinue("cdb.install", installParams.get("product.name"));
                    }
                }

                if (install) {
                    if (isRoot) {
                        conMap.add("installer", "cdb.install");
                    } else {
                        conMap.add("installer", "install");
                        conMap.add("db.name", dbName);
                    }

                    // Tablespace parameters are derived from the collected container info and
                    // merged into the result ahead of the container strings.
                    SecureConfiguration tablespaceMap = TablespaceSetup.builder(console, log).containersInfo(conInfo.toString()).containers(containers).build().retrieveTablespaceParameters(conn, installParams);
                    conMap.add(tablespaceMap);
                    conMap.add("containers.info", conInfo.toString());
                    // The schema version is emptied in the result, matching the not-installed
                    // meaning that isInstall gives an empty version.
                    conMap.add("schema.version", "");
                    conMap.add("containers.info.tablespaces", conTbs.toString());
                } else {
                    conMap.add("installer", "skip");
                }
            } else {
                // Application containers alone can't be installed into, so they are listed and the
                // run fails instead of silently skipping.
                if (appContainers.size() > 0) {
                    listAppContainers(appContainers, "install");
                    throw new InstallerException(SetupMessages.format("ERR_GENERIC_APP_CON", installParams.get("product.name")));
                }
                conMap.add("installer", "skip");  // No container needs an install
            }
            return conMap.build();
        } catch (Exception e) {
            if (e instanceof InstallerException) {
                throw (InstallerException) e;
            } else {
                throw new InstallerException(e);
            }
        }
    }

    /**
     * Upgrade plan for the single container at the head of the map; an application container is
     * left alone with installer "none".
     */
    protected SecureConfiguration verifyUpgrade(final Connection conn, final SecureConfiguration installParams, final Map<String, SecureConfiguration> containers) {
        Map.Entry<String, SecureConfiguration> container = containers.entrySet().iterator().next();
        SecureConfiguration values = container.getValue();
        if (isApplicationContainer(values)) {
            return ConfigurationMap.builder().add(installParams).add("installer", "none").build();
        }
        return ConfigurationMap.builder().add(installParams).add(values)
                .add("db.name", container.getKey())
                .add("containers.info", formatContainerInfo(container.getKey(), "upgrade", values.get("schema.version")))
                .add("installer", "upgrade")
                .build();
    }

    /**
     * Sorts every container into install, upgrade or no-op, and collects all container errors and
     * newer-schema errors before throwing them together. For example, PDB1 with no schema and PDB2
     * one version behind give two entries and cdb.upgrade. If every container is already at the
     * target, the result is "none".
     */
    private SecureConfiguration installOrUpgradeContainers(final Connection conn, final SecureConfiguration installParams, final Map<String, SecureConfiguration> containers) {
        StringBuilder errors = new StringBuilder();
        StringBuilder containerInfo = new StringBuilder();
        boolean upgradeRequired = false;

        for (Map.Entry<String, SecureConfiguration> entry : containers.entrySet()) {
            SecureConfiguration values = entry.getValue();

            String error =  values.get("container.error.msg");
            // Errors are accumulated and the loop continues, so one exception reports every
            // failing container.
            if (!NullOrEmpty.nullOrEmpty(error)) {
                errors.append(error).append("\n");
                continue;
            }

            //If the Containers is a Application Container we don't do any verification of the Product
            if(isApplicationContainer(values)) {
                continue;
            }
            
            String version = values.get("schema.version");
            String operation;
            if (isInstall(version)) {
                operation = "install";
            } else {
                requireAvailableStatus(installParams, values);  // Ensure that we're running in the correct state
                int comparison = GenericVersionFormat.compare(version, installParams.get("product.version"));
                // A schema newer than the product version is recorded as an error; the code never
                // downgrades.
                if (comparison > 0) {
                    errors.append(entry.getKey()).append(InstallerMessages.format("ERR_GENERIC_NEWER_VERSION", entry.getKey())).append("\n");
                    continue;
                }
                if (comparison == 0) {
                    continue;  // Versions equal this container does not get included in the processing
                }

                operation = "upgrade";
                upgradeRequired = true;
            }

            if (containerInfo.length() > 0) containerInfo.append("|");
            containerInfo.append(formatContainerInfo(entry.getKey(), operation, version));
        }

        // Any recorded error aborts before a plan is returned.
        if (errors.length() > 0) {
            throw new InstallerException(errors.toString());
        }

        // Installs only: verifyInstall recomputes the install list from the same map and adds the
        // tablespace parameters and the root prompt. A mix of installs and upgrades keeps both in
        // containers.info under cdb.upgrade.
        if (!upgradeRequired && containerInfo.length() > 0) {
            return verifyInstall(conn, installParams, containers);  // This takes care of the logic to manage the tablespaces
        }

        return ConfigurationMap.builder().add(installParams)
                .add("containers.info", containerInfo.toString())
                .add("installer", upgradeRequired ? "cdb.upgrade" : "none")
                .build();
    }

    /**
     * Enforced only under WRITE_AND_ENFORCE_ERROR_STATE; a missing status also fails, since
     * AVAILABLE never equals null.
     */
    private static void requireAvailableStatus(SecureConfiguration parameters, SecureConfiguration values) {
        if (GenericFailureStatePolicy.from(parameters) == GenericFailureStatePolicy.WRITE_AND_ENFORCE_ERROR_STATE && !GenericSchemaState.Status.AVAILABLE.name().equals(values.get(SCHEMA_STATUS))) {
            throw new InstallerException(InstallerMessages.format("ERR_GENERIC_UNAVAILABLE_STATUS", values.get(SCHEMA_STATUS), values.get("schema.version")));
        }
    }

    /**
     * A null or empty schema version is treated as not yet installed.
     */
    private boolean isInstall(String schemaVersion) {
        return NullOrEmpty.nullOrEmpty(schemaVersion);
    }

    /**
     * Answer text meaning continue; in both prompts the yes option is the first one added.
     */
    private static final String CHOICE_CONTINUE = "1";

    /**
     * Builds a yes/no prompt for the given process type and throws for any other type. An answer
     * of "1" returns true, and a null or any other answer returns false. A console IOException is
     * wrapped in an InstallerException.
     */
    private boolean requestToContinue(String installType, String prodName) throws InstallerException {
        Prompt continuePrompt = null;            
        if("cdb.install".equals(installType)) {
            continuePrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("GENERIC_PROMPT_CON_INSTALL", prodName))
            .addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_YES"))
            .addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_NO"))
            .build();
        } else if("cdb.upgrade".equals(installType)) {
            continuePrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("GENERIC_PROMPT_CON_UPGRADE", prodName))
            .addOption(InstallCommandLineMessages.from("PROMPT_CON_UPGRADE_YES"))
            .addOption(InstallCommandLineMessages.from("PROMPT_CON_UPGRADE_NO"))
            .build();
        } else {
            throw new InstallerException("The installtype is invalid to check for CDB$ROOT.");
        }              

        TextOrTextSecret promptResult = null;
        try {
            promptResult = continuePrompt.prompt(console);
        } catch(IOException e) {
            throw new InstallerException(e);
        }
        String choice = promptResult != null ? promptResult.getText() : null;
        if (CHOICE_CONTINUE.equals(choice)) {
            return true;
        }
        return false;
    }
    
    /**
     * Prints the application container names joined by commas, using the singular message key when
     * there is exactly one; a console print failure is ignored.
     */
    private void listAppContainers(List<String> appCons, String processType) {
        
        if(appCons.size() == 0) {
            return;
        }
        
        StringBuilder appConNames = new StringBuilder();
        for(int i = 0; i < appCons.size(); i++) {
            if(i == 0) {
                appConNames.append(appCons.get(i));
            }else {
                appConNames.append(",").append(appCons.get(i));
            }
        }
        
        String key = "PDBS_APP_CON_NAMES";
        if(appCons.size() == 1) {
            key = "PDB_APP_CON_NAME";
        }

        try {
            console.println(SetupMessages.from(key, appConNames.toString()));
        } catch (IOException ex) {
            
        }
    }
    
    

    /**
     * Fails with an InstallerException when the console is missing, before any container work
     * starts.
     */
    public static Builder builder(final CommandConsole console, final Log log) throws InstallerException {
        if (console == null) throw new InstallerException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        return new Builder(console, log);
    }

    public static class Builder
    {
        private final CommandConsole console;
        private final Log log;

        Builder(final CommandConsole console, final Log log) {
            this.console = console;
            this.log = log;
        }

        public GenericInstallSetup build() {
            return new GenericInstallSetup(console, log);
        }
    }
}
