/*
 * Queries the container the connection's session is in and turns that row into per-container
 * settings. It also gives the text forms the installer writes for container lists and warnings.
 * containers runs one query against dual, so the map holds the session's single container, keyed
 * by name. Subclasses call the protected helpers, and USER sends warnings to the command-line log.
 */
package oracle.dbtools.installer.container;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The container that a connection is in, as the installer describes it: its name, id, mode,
 * whether it is an application container, and its default tablespaces.
 */
public class CdbPdbInfo {
    /**
     * A named log for messages meant for the person running the command, apart from the instance
     * logs of subclasses.
     */
    private static final Log USER = Log.named("commandlinelog");

    /**
     * One row of seven columns: the container name and id from the session context, the database
     * open mode, this container's restricted flag, YES or NO for application root or application
     * PDB, and the default permanent and temporary tablespaces. The id from the context is text,
     * so to_number lets it match con_id in v$containers.
     */
    private static final String CONTAINER = "select sys_context('USERENV','CON_NAME'), sys_context('USERENV','CON_ID'),"
            + " (select open_mode from v$database),"
            + " (select restricted from v$containers where con_id = to_number(sys_context('USERENV','CON_ID'))),"
            + " case when sys_context('USERENV','IS_APPLICATION_ROOT') = 'YES'"
            + " or sys_context('USERENV','IS_APPLICATION_PDB') = 'YES' then 'YES' else 'NO' end,"
            + " (select property_value from database_properties where property_name = 'DEFAULT_PERMANENT_TABLESPACE'),"
            + " (select property_value from database_properties where property_name = 'DEFAULT_TEMP_TABLESPACE')"
            + " from dual";

    /**
     * The connection's container, by name.
     */
    protected Map<String, SecureConfiguration> containers(Connection conn) throws SQLException {
        Map<String, SecureConfiguration> containers = new LinkedHashMap<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(CONTAINER)) {
            // Dual yields a single row, so this loop runs once.
            while (rs.next()) {
                // container.def.perm.tbs is always SYSAUX rather than a value read from the
                // database.
                containers.put(rs.getString(1), ConfigurationMap.builder()
                        .add("container.id", rs.getString(2))
                        .add("container.mode", rs.getString(3))
                        .add("container.restricted", rs.getString(4))
                        .add("container.application", rs.getString(5))
                        .add("perm.tablespace.default", rs.getString(6))
                        .add("temp.tablespace.default", rs.getString(7))
                        .add("container.def.perm.tbs", "SYSAUX")
                        .build());
            }
        }
        return containers;
    }

    protected boolean isApplicationContainer(SecureConfiguration values) {
        return "YES".equals(values.get("container.application"));
    }

    /**
     * One entry of containers.info: {@code name:operation:version}.
     */
    protected String formatContainerInfo(String name, String operation, String version) {
        // A null version becomes empty text, so pdb1, install and null give pdb1:install:.
        return name + ":" + operation + ":" + (version == null ? "" : version);
    }

    /**
     * One entry of containers.info.tablespaces: {@code name:id:permanent:temporary:sysaux}.
     */
    protected String formatTablespaceInfo(String name, String conId, String permanent, String temporary, String sysaux) {
        // Nulls are not replaced here and would print as the word null.
        return name + ":" + conId + ":" + permanent + ":" + temporary + ":" + sysaux;
    }

    protected String getContainerModeMsg(String mode, String restricted) {
        return SetupMessages.format("CON_MODE", mode, restricted);
    }

    /**
     * Tells the user that application containers are left out of the process.
     */
    protected void checkAppContainers(List<String> appContainers, String processType) {
        // Nothing is logged for an empty list; otherwise the names are joined with commas and no
        // spaces.
        if (!appContainers.isEmpty()) {
            USER.warning(SetupMessages.format("WARN_APP_CONTAINERS_SKIPPED", processType, String.join(",", appContainers)));
        }
    }
}
