package oracle.dbtools.idcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.nio.file.Path;

import javax.net.ssl.SSLContext;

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

    @Test
    void setupCreatesTheProjectAppsAndTheirAdminClientSignsIn() throws Exception {
        IDCSSetup setup = new IDCSSetup(DOMAIN, "admin-token", true, Log.get(IDCSSetupTest.class), StandInRoute.clients());
        JsonObject apps = setup.setupIDCSApps("p1", "Project One", "https://app/cb", "https://app/err");
        assertEquals("fusa-p1-admin", apps.getString("adminClientId"));
        assertEquals("fusa-p1-client", apps.getJsonObject("sdk").getString("clientId"));
        assertEquals("e-idcs", apps.getString("auth_type"));
        assertEquals(DOMAIN, apps.getString("domain_url"));
        assertEquals(2, projectApps("p1"));
        // A second run replaces the project's apps instead of failing on their names.
        apps = setup.setupIDCSApps("p1", "Project One", "https://app/cb", "https://app/err");
        assertEquals(2, projectApps("p1"));

        IDCSSecretHandler admin = new IDCSSecretHandler(DOMAIN, apps.getString("adminClientId"),
                apps.getString("adminClientSecret"), StandInRoute.clients());
        ConsoleIDCSHelper console = new ConsoleIDCSHelper(admin, Log.get(IDCSSetupTest.class), StandInRoute.clients());
        String group = console.findGroupId("fusa-p1-usergroup");
        assertEquals(idcs.resources("Groups").values().stream()
                .filter(g -> g.getString("displayName").equals("fusa-p1-usergroup")).findFirst().orElseThrow().getString("id"), group);
    }

    private static long projectApps(String project) {
        return idcs.resources("Apps").values().stream().filter(a -> a.getString("name").startsWith("fusa-" + project + "-")).count();
    }

    @Test
    void consoleUsersAreCreatedReadAndSearched() throws Exception {
        JsonObject apps = new IDCSSetup(DOMAIN, "admin-token", true, Log.get(IDCSSetupTest.class), StandInRoute.clients())
                .setupIDCSApps("p2", "Project Two", "https://app/cb", "https://app/err");
        ConsoleIDCSHelper console = new ConsoleIDCSHelper(new IDCSSecretHandler(DOMAIN, apps.getString("adminClientId"),
                apps.getString("adminClientSecret"), StandInRoute.clients()), Log.get(IDCSSetupTest.class), StandInRoute.clients());
        JsonObject ann = console.createUser(user("ann@example.com"));
        // Another user with the same given and family names.
        JsonObject other = console.createUser(user("ann.lee@example.com"));
        assertEquals("false", ann.getString("DISABLE"));
        assertEquals("false", ann.getString("VERIFIED"));
        assertEquals(ann, console.getUser(ann.getString("idcsUserId")));
        assertEquals(409, assertThrows(IDCSException.class, () -> console.createUser(user("ANN@example.com"))).getOriginalStatus());
        assertEquals(404, assertThrows(IDCSException.class, () -> console.getUser("none")).getOriginalStatus());

        JsonObject found = console.searchUsers(1, 10, "ann.", false, "p2");
        assertEquals(1, found.getInt("totalResults"));
        assertEquals(other.getString("idcsUserId"), found.getJsonArray("users").getJsonObject(0).getString("idcsUserId"));
        // An enterprise search sees only the members of the project's user group.
        console.addUserToGroup(console.findGroupId("fusa-p2-usergroup"), ann.getString("idcsUserId"));
        found = console.searchUsers(1, 10, "*", true, "p2");
        assertEquals(1, found.getInt("totalResults"));
        assertEquals(ann.getString("idcsUserId"), found.getJsonArray("users").getJsonObject(0).getString("idcsUserId"));
    }

    private static JsonObject user(String email) {
        return Json.createObjectBuilder().add("email", email).add("first_name", "Ann").add("last_name", "Lee")
                .add("password", "Secret-1").build();
    }

    @Test
    void aHostOutsideTheIdentityDomainsIsRefusedBeforeAnyCall() {
        assertThrows(IllegalArgumentException.class,
                () -> new IDCSSetup("https://idcs.example.com", "t", Log.get(IDCSSetupTest.class), StandInRoute.clients()));
    }
}
