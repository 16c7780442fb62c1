/*
 * Checks how GenericInstallSetup picks install, upgrade or none for a database keyed PDB1, by
 * comparing its installed schema version with the product version 1.1.0. A newer installed version
 * is refused.
 */
package oracle.dbtools.installer.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;

class GenericInstallSetupTest {
    private final GenericInstallSetup setup = GenericInstallSetup.builder(
            CommandConsole.using(Secrets.getInstance(), InputStream.nullInputStream(), System.out), Log.named("test")).build();
    private final SecureConfiguration params = ConfigurationMap.builder().add("product.name", "Fusabase")
            .add("product.version", "1.1.0").build();

    /**
     * Builds the state of one database with the given installed version, or with none when null,
     * and returns the installer value chosen for it.
     */
    private String action(String installed) {
        // A status is set only together with a version, so null gives a state with neither.
        SecureConfiguration pdb = ConfigurationMap.builder().add("schema.version", installed)
                .add("schema.status", installed == null ? null : "AVAILABLE").add("perm.tablespace.default", "USERS").build();
        // The first argument is null here; the decision comes from params and the per-database
        // map.
        return setup.installOrUpgrade(null, params, Map.of("PDB1", pdb)).get("installer");
    }

    @Test
    void decidesInstallUpgradeOrNoneAndRefusesADowngrade() {
        assertEquals("install", action(null));
        // Versions compare by number: 1.0.9 is older than 1.1.0, so upgrade; 1.1 equals 1.1.0, so
        // none; 2.0 is newer and throws instead of downgrading.
        assertEquals("upgrade", action("1.0.9"));
        assertEquals("none", action("1.1"));
        assertThrows(InstallerException.class, () -> action("2.0"));
    }
}
