/*
 * Gathers, for each container, what the product's own schema-state call reports, then hands
 * everything to GenericInstallSetup to decide and carry out the action. processParameters connects
 * as sys.user and takes the container rows from CdbPdbInfo.containers. It runs the subclass's
 * getSql call in each container and merges the handleCallableStmt result into that container's
 * values. Subclasses supply only the SQL and the reading of its result; the connection, the root
 * check and error capture stay here.
 */
package oracle.dbtools.installer.container;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads an installed product's schema state in the administrator's container, with the SQL and
 * result handling of the product, and decides the installer action from it
 * ({@link GenericInstallSetup}).
 */
public abstract class GenericSetup extends CdbPdbInfo {
    protected final CommandConsole console;
    protected final Log log;
    protected final InstallType installType;
    /**
     * Whether the work may go on when the session is in the CDB root; subclass builders set it.
     */
    private final boolean enableCDBRoot;

    protected GenericSetup(CommandConsole console, Log log, InstallType installType, boolean enableCDBRoot) {
        this.console = console;
        this.log = log;
        this.installType = installType;
        this.enableCDBRoot = enableCDBRoot;
    }

    /**
     * The install parameters with the action (installer) and what it needs. A container whose
     * state cannot be read carries the reason as container.error.msg.
     */
    public SecureConfiguration processParameters(SecureConfiguration params) throws InstallerException {
        // No role is passed, so sys.user signs in without internal_logon; this one connection
        // serves both the state reads and the install step, and it is closed after both.
        try (Connection conn = UserConnect.getConnection(log, null, params, params.get("sys.user"),
                params.getSecret("sys.password"), true)) {
            Map<String, SecureConfiguration> containers = new LinkedHashMap<>();
            boolean isRoot = false;
            for (Map.Entry<String, SecureConfiguration> container : containers(conn).entrySet()) {
                // The |= keeps isRoot true once any container is CDB$ROOT.
                isRoot |= "CDB$ROOT".equals(container.getKey());
                // Starts from the container's own settings, so the schema state is added to the
                // id, mode and tablespaces rather than replacing them.
                ConfigurationMap.Builder values = ConfigurationMap.builder().add(container.getValue());
                // A failure in one container is recorded as container.error.msg instead of being
                // thrown, so the remaining containers are still read and the install step sees the
                // reason.
                try (CallableStatement call = conn.prepareCall(getSql(params.get("schema.name")))) {
                    values.add(handleCallableStmt(call));
                } catch (SQLException | InstallerException e) {
                    values.add("container.error.msg",
                            SetupMessages.format("ERR_SCHEMA_STATE", container.getKey(), e.getMessage()));
                }
                // The LinkedHashMap keeps the query's container order for the install step.
                containers.put(container.getKey(), values.build());
            }
            // Checked only after the state has been read, so a root session fails here unless the
            // subclass enabled it.
            if (isRoot && !enableCDBRoot) {
                throw new InstallerException(SetupMessages.get("ERR_CDB_ROOT"));
            }
            // key.isRoot is passed as the text true or false, on top of all the original params.
            return GenericInstallSetup.builder(console, log).build().installOrUpgrade(conn,
                    ConfigurationMap.builder().add(params).add("key.isRoot", String.valueOf(isRoot)).build(), containers);
        } catch (SQLException e) {
            // Connection and query failures become InstallerException carrying the driver message;
            // failures of the state call were already caught per container.
            throw new InstallerException(SetupMessages.format("ERR_DATABASE_STATE", e.getMessage()));
        }
    }

    /**
     * The schema's version and status (schema.version, schema.status) from the executed call.
     */
    protected abstract SecureConfiguration handleCallableStmt(CallableStatement callStmt) throws InstallerException;

    /**
     * The call that reads the state of the schema.
     */
    protected abstract String getSql(String schemaName);

    /**
     * Builder of a schema reader.
     */
    public abstract static class Builder<B extends Builder<B, T>, T extends GenericSetup> {
        protected final CommandConsole console;
        protected final Log log;
        protected InstallType installType;
        /**
         * There is no setter for this here, so subclass builders set it before build.
         */
        protected boolean enableCDBRoot;

        protected Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        @SuppressWarnings("unchecked")
        public B installType(InstallType installType) {
            this.installType = installType;
            return (B) this;
        }

        public abstract T build();
    }
}
