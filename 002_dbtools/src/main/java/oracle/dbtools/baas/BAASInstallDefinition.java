/*
 * Supplies the generic installer with the BAAS schema's current state and with the
 * version-recording script to run for a given install status.
 */
package oracle.dbtools.baas;

import java.sql.Connection;
import java.util.List;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.installer.GenericInstallDefinition;
import oracle.dbtools.installer.GenericSchemaState;
import oracle.dbtools.installer.GenericVersionFormat;
import oracle.dbtools.installer.Scripts;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Translates install actions into GENERIC installer scripts.
 */
public final class BAASInstallDefinition implements GenericInstallDefinition {
    /**
     * Schema info built for the BAAS install type; readState delegates to it.
     */
    private final BAASSchemaInfo schema;

    public BAASInstallDefinition(CommandConsole console, Log log) {
        schema = BAASSchemaInfo.builder(console, log).installType(InstallType.INSTALL_BAAS).build();
    }

    @Override
    public GenericSchemaState readState(Connection connection) throws Exception {
        return schema.readState(connection);
    }

    @Override
    public Scripts stateScripts(GenericSchemaState.Status status, String version) {
        // Scripts resolve under install/main/ with type "baas". Installing or upgrading runs
        // baas_schema_version.sql and any other status baas_version.sql, each given the status
        // name and the version after GenericVersionFormat.validate.
        Scripts scripts = new Scripts("install/main/");
        scripts.setScriptType("baas");
        scripts.create(status == GenericSchemaState.Status.INSTALLING || status == GenericSchemaState.Status.UPGRADING
                        ? "baas_schema_version.sql" : "baas_version.sql",
                List.of(status.name(), GenericVersionFormat.validate(version)), null);
        return scripts;
    }
}
