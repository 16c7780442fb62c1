/*
 * Runs the generic installer end to end against an in-memory H2 database in Oracle mode. Each
 * action is driven through GenericPDBInstall with parameters built in run, and the state view or
 * table is checked afterwards. The named database stays open for the whole JVM, so each step sees
 * the state the previous step left. Log files go to a fresh temporary folder for each test.
 */
package oracle.dbtools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generic installer's actions with the BAAS scripts, on an H2 database in Oracle mode.
 */
class GenericPDBInstallTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between the separate connections
     * the steps open.
     */
    private static final String URL = "jdbc:h2:mem:generic;MODE=Oracle;DB_CLOSE_DELAY=-1";

    @TempDir
    Path logs;

    /** The state table read with plain SQL, written by the BAAS state scripts. */
    private static final GenericInstallDefinition DEFINITION = new GenericInstallDefinition() {
        @Override
        public GenericSchemaState readState(Connection connection) throws Exception {
            try (ResultSet rs = connection.createStatement().executeQuery("select version, status from BAASSYS.BAAS_STATE")) {
                // The first row is taken as the state.
                rs.next();
                return new GenericSchemaState(rs.getString(1), GenericSchemaState.Status.valueOf(rs.getString(2)));
            }
        }

        @Override
        public Scripts stateScripts(GenericSchemaState.Status status, String version) {
            Scripts scripts = new Scripts("install/main/");
            // An UPGRADING status writes through baas_schema_version.sql and any other status
            // through baas_version.sql, each given the status name and the version.
            scripts.create(status == GenericSchemaState.Status.UPGRADING ? "baas_schema_version.sql" : "baas_version.sql",
                    List.of(status.name(), version), null);
            return scripts;
        }
    };

    private void run(String installer, String... more) throws Exception {
        // Runs with no definition of its own.
        run(null, installer, more);
    }

    private void run(GenericInstallDefinition definition, String installer, String... more) throws Exception {
        // SA with no password is H2's default user; 1.1.0 is the product version the assertions
        // expect to find installed.
        ConfigurationMap.Builder params = ConfigurationMap.builder().add("db.url", URL).add("sys.user", "SA")
                .add("product.name", "Fusabase").add("product.abbreviation", "baas").add("product.version", "1.1.0")
                .add("log.folder", logs.toString()).add("installer", installer);
        // Extra arguments are read as key and value pairs.
        for (int i = 0; i < more.length; i += 2) {
            params.add(more[i], more[i + 1]);
        }
        // Only build() is called, so the action must happen there for the state checks that follow
        // to hold.
        GenericPDBInstall.builder(Log.named("test"), params.build()).definition(definition).build();
    }

    private String state() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "SA", "");
             ResultSet rs = c.createStatement().executeQuery("select version || ' ' || status from BAASSYS.BAAS_VERSION")) {
            // Null when the view has no row; a missing view makes the query throw instead.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void installsUpgradesRepairsAndUninstallsInTeamOrder() throws Exception {
        run("install");
        assertEquals("1.1.0 AVAILABLE", state());
        // The log checked is the first file listed in the temporary folder.
        String log = Files.readString(Files.list(logs).findFirst().orElseThrow());
        assertTrue(log.contains("baas script install/main/baas_schema_version.sql INSTALLING 1.1.0"), log);

        run("uninstall", "baas_uninstall_mode", "2");
        // After this uninstall the version view no longer exists, so reading it throws.
        assertThrows(Exception.class, this::state);
        try (Connection c = DriverManager.getConnection(URL, "SA", "")) {
            // Setting the stored version back to 1.0.0 gives the next upgrade something to do.
            c.createStatement().execute("update BAASSYS.BAAS_STATE set version = '1.0.0'");
        }
        run("upgrade", "schema.version", "1.0.0");
        assertEquals("1.1.0 AVAILABLE", state());
        run("repair");
        run("none", "schema.version", "1.1.0");
        run("skip");
        // This uninstall must also remove the BAASSYS schema itself, as the metadata check shows.
        run("uninstall", "baas_uninstall_mode", "1");
        try (Connection c = DriverManager.getConnection(URL, "SA", "");
             ResultSet rs = c.getMetaData().getSchemas(null, "BAASSYS")) {
            assertTrue(!rs.next());
        }
    }

    @Test
    void aFailedUpgradeRecordsItsErrorStateUnderTheEnforcingPolicy() throws Exception {
        String policy = GenericFailureStatePolicy.PARAMETER;
        // An install under the enforcing policy is expected to fail here, while the plain install
        // that follows succeeds.
        assertThrows(InstallerException.class, () -> run("install", policy, "WRITE_AND_ENFORCE_ERROR_STATE"));
        run("install");
        try (Connection c = DriverManager.getConnection(URL, "SA", "")) {
            // Replacing the view with an unrelated table makes the upgrade's scripts fail.
            c.createStatement().execute("drop view BAASSYS.BAAS_VERSION");
            c.createStatement().execute("create table BAASSYS.BAAS_VERSION (blocked number)");
        }
        assertThrows(InstallerException.class,
                () -> run(DEFINITION, "upgrade", "schema.version", "1.0.0", policy, "WRITE_AND_ENFORCE_ERROR_STATE"));
        try (Connection c = DriverManager.getConnection(URL, "SA", "");
             ResultSet rs = c.createStatement().executeQuery("select version || ' ' || status from BAASSYS.BAAS_STATE")) {
            rs.next();
            // Under the enforcing policy the failure is written to the state table: the version
            // stays 1.1.0 with status UPGRADE_ERROR.
            assertEquals("1.1.0 UPGRADE_ERROR", rs.getString(1));
            // Drops the schema so the shared in-memory database keeps no leftovers.
            c.createStatement().execute("drop schema BAASSYS cascade");
        }
    }
}
