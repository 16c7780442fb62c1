package oracle.dbtools.idcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.json.JsonObject;

import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import oracle.dbtools.baas.BAASSettings;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.idcs.IDCSServer;

import standin.StandInRoute;

/**
 * The project setup against the identity-domain stand-in, reached as a real domain host through
 * the JVM's HTTPS proxy and trust settings.
 */
class IDCSSetupTest {
    private static final String DOMAIN = "https://idcs-test.identity.oraclecloud.com";
    @TempDir
    static Path folder;
    static IDCSServer idcs;
    static SSLContext previous;

    @BeforeAll
    static void start() throws Exception {
        idcs = new IDCSServer(0, folder);
        previous = StandInRoute.use(idcs.proxyPort(), idcs.trustStore());
    }

    @AfterAll
    static void stop() throws Exception {
        StandInRoute.restore(previous);
        idcs.close();
    }

    /** Clients built after the trust settings, as the server builds them at its start. */
    private static BAASHttpClients clients() {
        return new BAASHttpClients(BAASSettings.HTTP_CONNECT_TIMEOUT_DEFAULT, BAASSettings.HTTP_REQUEST_TIMEOUT_DEFAULT,
                BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT, BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE_DEFAULT,
                BAASSettings.OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT);
    }

    @Test
    void setupCreatesTheProjectAppsAndTheirAdminClientSignsIn() throws Exception {
        IDCSSetup setup = new IDCSSetup(DOMAIN, "admin-token", true, Log.get(IDCSSetupTest.class), clients());
        JsonObject apps = setup.setupIDCSApps("p1", "Project One", "https://app/cb", "https://app/err");
        assertEquals("fusa-p1-admin", apps.getString("adminClientId"));
        assertEquals("fusa-p1-client", apps.getJsonObject("sdk").getString("clientId"));
        assertEquals("e-idcs", apps.getString("auth_type"));
        assertEquals(DOMAIN, apps.getString("domain_url"));
        assertEquals(2, idcs.resources("Apps").size());
        // A second run replaces the project's apps instead of failing on their names.
        setup.setupIDCSApps("p1", "Project One", "https://app/cb", "https://app/err");
        assertEquals(2, idcs.resources("Apps").size());

        IDCSSecretHandler admin = new IDCSSecretHandler(DOMAIN, apps.getString("adminClientId"),
                apps.getString("adminClientSecret"), clients());
        ConsoleIDCSHelper console = new ConsoleIDCSHelper(admin, Log.get(IDCSSetupTest.class), clients());
        String group = console.findGroupId("fusa-p1-usergroup");
        assertEquals(idcs.resources("Groups").keySet().iterator().next(), group);
    }

    @Test
    void aHostOutsideTheIdentityDomainsIsRefusedBeforeAnyCall() {
        assertThrows(IllegalArgumentException.class,
                () -> new IDCSSetup("https://idcs.example.com", "t", Log.get(IDCSSetupTest.class), clients()));
    }
}
