/*
 * Reads the installed state of the BAASSYS schema through an anonymous PL/SQL block whose two OUT
 * parameters return a version and a status. readState(Connection) prepares the block as written,
 * without the legacy branch, and passes the statement to the private readState, which registers
 * the outputs, executes and maps them to a GenericSchemaState. schemaParameters hands off to the
 * inherited processParameters, and the getSql and handleCallableStmt overrides supply the block
 * text and turn its outputs into schema.version and schema.status settings. Instances come only
 * from the Builder, which requires a console.
 */
package oracle.dbtools.baas;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.GenericSchemaState;
import oracle.dbtools.installer.InstallerMessages;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.container.GenericSetup;
import oracle.dbtools.plugin.api.logging.Log;

public class BAASSchemaInfo extends GenericSetup {

    /**
     * Set once at construction and true only for InstallType.INSTALL_BAAS; getSql then adds the
     * fallback lookup of the older version function.
     */
    private final boolean allowLegacyVersion;

    private BAASSchemaInfo(CommandConsole console, Log log, InstallType installType,
                           boolean enableCDBRoot) {
        super(console, log, installType, enableCDBRoot);
        allowLegacyVersion = installType == InstallType.INSTALL_BAAS;
    }

    public GenericSchemaState readState(Connection conn) throws SQLException {
        try (CallableStatement callStmt = conn.prepareCall(SCHEMA_INFO)) {
            return readState(callStmt);
        }
    }

    /**
     * Expects a statement for the block whose first and second placeholders are the version and
     * the status. Both null means neither source was found, and that yields the empty state.
     * Otherwise the status text must match a Status constant exactly. A value such as 'available'
     * makes valueOf throw IllegalArgumentException, and a null status next to a version throws
     * NullPointerException. Both are rethrown as SQLException with the invalid-state message.
     */
    private GenericSchemaState readState(CallableStatement callStmt) throws SQLException {
        callStmt.registerOutParameter(1, Types.VARCHAR);
        callStmt.registerOutParameter(2, Types.VARCHAR);
        callStmt.execute();
        String schemaVersion = callStmt.getString(1);
        String rawStatus = callStmt.getString(2);
        if (schemaVersion == null && rawStatus == null) {
            return GenericSchemaState.empty();
        }
        try {
            return new GenericSchemaState(schemaVersion,
                    GenericSchemaState.Status.valueOf(rawStatus));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new SQLException(InstallerMessages.get("ERR_GENERIC_INVALID_BAAS_STATE"), e);
        }
    }

    public SecureConfiguration schemaParameters(SecureConfiguration params) throws InstallerException {
        return processParameters(params);
    }

    @Override
    protected SecureConfiguration handleCallableStmt(CallableStatement callStmt) throws InstallerException {
        try {
            GenericSchemaState state = readState(callStmt);
            // The empty state has no status, so schema.status is stored as null instead of calling
            // name() on it.
            return ConfigurationMap.builder()
                    .add("schema.version", state.version())
                    .add("schema.status",
                            state.status() == null ? null : state.status().name())
                    .build();
        } catch (SQLException e) {
            throw new InstallerException(e);
        }
    }

    @Override
    protected String getSql(String schemaName) {
        // The marker comment sits just before the outer end if, so the spliced text, which begins
        // with else, becomes the branch taken when the view is missing.
        return allowLegacyVersion
                ? SCHEMA_INFO.replace("/* LEGACY_LOOKUP */", LEGACY_LOOKUP)
                : SCHEMA_INFO;
    }

    /**
     * The view is first looked up in sys.dba_views and only then queried through execute
     * immediate, so the block still compiles when the view does not exist. A row with a null
     * version or status raises -20001. The message has each single quote doubled so it stays a
     * valid PL/SQL literal inside '%s'.
     */
    private static final String SCHEMA_INFO = """
            declare
              l_view_exists number;
              l_version varchar2(30);
              l_status varchar2(30);
            begin
              select count(*) into l_view_exists from sys.dba_views
                where owner = 'BAASSYS' and view_name = 'BAAS_VERSION';
              if l_view_exists > 0 then
                execute immediate 'select version, status from BAASSYS.BAAS_VERSION' into l_version, l_status;
                if l_version is null or l_status is null then
                  raise_application_error(-20001, '%s');
                end if;
              /* LEGACY_LOOKUP */
              end if;
              ? := l_version;
              ? := l_status;
            end;
            """.formatted(InstallerMessages.get("ERR_GENERIC_BAAS_VERSION_VIEW")
                    .replace("'", "''"));

    /**
     * Reuses l_view_exists to count the function and keeps -20001 for a null version, with its own
     * message escaped the same way.
     */
    private static final String LEGACY_LOOKUP = """
            else
              select count(*) into l_view_exists from sys.dba_objects
                where owner = 'BAASSYS' and object_name = 'DBMS_BAAS_VERSION' and object_type = 'FUNCTION';
              if l_view_exists > 0 then
                execute immediate 'select BAASSYS.DBMS_BAAS_VERSION() from dual' into l_version;
                if l_version is null then
                  raise_application_error(-20001, '%s');
                end if;
                -- Old installations have no saved status. This value is only for action selection.
                l_status := 'AVAILABLE';
              end if;
            """.formatted(InstallerMessages.get("ERR_GENERIC_BAAS_LEGACY_VERSION")
                    .replace("'", "''"));

    /**
     * A null console is rejected here, before any Builder exists.
     */
    public static BAASSchemaInfo.Builder builder(CommandConsole console, Log log) throws InstallerException {
        if (console == null) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new BAASSchemaInfo.Builder(console, log);
    }

    public static final class Builder extends GenericSetup.Builder<Builder, BAASSchemaInfo> {

        private Builder(CommandConsole console, Log log) {
            super(console, log);
        }

        @Override
        public BAASSchemaInfo build() {
            return new BAASSchemaInfo(console, log, installType, enableCDBRoot);
        }
    }
}
