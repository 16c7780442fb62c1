/*
 * Runs IDCSSetup and ConsoleIDCSHelper against a local identity-domain server reached under a real
 * domain host name. One server and one admin access token serve all tests. start launches the
 * server, routes the JVM's HTTPS through it and fetches the token; stop restores the previous
 * SSLContext and then closes the server. Each test sets up its own project (p1, p2, p3, p4,
 * p5-store), so the apps, groups and users made on the shared server do not collide. Results are
 * checked through the helper and through the server's stored resources.
 */
package oracle.dbtools.idcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    /**
     * The SSLContext in force before start, put back in stop.
     */
    static SSLContext previous;
    static String adminToken;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server choose a free port, and its proxy port is then read back for
        // routing.
        idcs = new IDCSServer(0, folder);
        previous = StandInRoute.use(idcs.proxyPort(), idcs.trustStore());
        // As a user gets it: from the token endpoint, with the admin client that the stand-in prints.
        adminToken = new IDCSSecretHandler(DOMAIN, IDCSServer.ADMIN_CLIENT, idcs.adminClientSecret(), StandInRoute.clients())
                .getAccessToken();
    }

    @AfterAll
    static void stop() throws Exception {
        // Restored before close, so no later HTTPS call is routed to a closed proxy.
        StandInRoute.restore(previous);
        idcs.close();
    }

    @Test
    void setupCreatesTheProjectAppsAndTheirAdminClientSignsIn() throws Exception {
        // The returned object carries the generated app names, the admin client's id and secret,
        // and the domain URL. console later signs in with those credentials.
        JsonObject apps = setup("p1");
        assertEquals("fusa-p1-admin", apps.getString("adminClientId"));
        assertEquals("fusa-p1-client", apps.getJsonObject("sdk").getString("clientId"));
        assertEquals("e-idcs", apps.getString("auth_type"));
        assertEquals(DOMAIN, apps.getString("domain_url"));
        // projectApps counts names starting with "fusa-p1-", so 2 means the admin and client apps
        // exist and nothing more.
        assertEquals(2, projectApps("p1"));
        // A second run replaces the project's apps instead of failing on their names.
        apps = setup("p1");
        // Still 2, so the earlier apps were replaced rather than duplicated.
        assertEquals(2, projectApps("p1"));

        ConsoleIDCSHelper console = console(apps);
        // The id the helper finds must equal the one the server stored under the display name
        // fusa-p1-usergroup.
        String group = console.findGroupId("fusa-p1-usergroup");
        assertEquals(idcs.resources("Groups").values().stream()
                .filter(g -> g.getString("displayName").equals("fusa-p1-usergroup")).findFirst().orElseThrow().getString("id"), group);
    }

    private static long projectApps(String project) {
        // The prefix includes the trailing dash, so project p1 does not count the apps of a
        // project named p10.
        return idcs.resources("Apps").values().stream().filter(a -> a.getString("name").startsWith("fusa-" + project + "-")).count();
    }

    /** The console helper of a project that the setup made, signed in with the project's admin app. */
    private static ConsoleIDCSHelper console(JsonObject apps) {
        // Signs in with the admin client credentials that setup returned rather than the
        // class-wide token, so those credentials are proven to work.
        return new ConsoleIDCSHelper(new IDCSSecretHandler(DOMAIN, apps.getString("adminClientId"),
                apps.getString("adminClientSecret"), StandInRoute.clients()), Log.get(IDCSSetupTest.class), StandInRoute.clients());
    }

    private static JsonObject setup(String project) throws Exception {
        // Uses the shared admin token, and calling it again for the same project replaces that
        // project's apps.
        return new IDCSSetup(DOMAIN, adminToken, true, Log.get(IDCSSetupTest.class), StandInRoute.clients())
                .setupIDCSApps(project, "Project " + project, "https://app/cb", "https://app/err");
    }

    @Test
    void consoleUsersAreCreatedReadAndSearched() throws Exception {
        ConsoleIDCSHelper console = console(setup("p2"));
        JsonObject ann = console.createUser(user("ann@example.com"));
        // Another user with the same given and family names.
        JsonObject other = console.createUser(user("ann.lee@example.com"));
        // A new user reports DISABLE and VERIFIED as the strings "false", not booleans.
        assertEquals("false", ann.getString("DISABLE"));
        assertEquals("false", ann.getString("VERIFIED"));
        // getUser must return exactly what createUser returned, field for field.
        assertEquals(ann, console.getUser(ann.getString("idcsUserId")));
        // Emails compare without case, so the upper-case copy of ann's address clashes with 409,
        // read through getOriginalStatus.
        assertEquals(409, assertThrows(IDCSException.class, () -> console.createUser(user("ANN@example.com"))).getOriginalStatus());
        assertEquals(404, assertThrows(IDCSException.class, () -> console.getUser("none")).getOriginalStatus());

        // Page 1 of size 10 for "ann.": only the second user's email holds that text, since the
        // first has no dot after ann. So there is one result even though both share given and
        // family names.
        JsonObject found = console.searchUsers(1, 10, "ann.", false, "p2");
        assertEquals(1, found.getInt("totalResults"));
        assertEquals(other.getString("idcsUserId"), found.getJsonArray("users").getJsonObject(0).getString("idcsUserId"));
        // An enterprise search sees only the members of the project's user group.
        console.addUserToGroup(console.findGroupId("fusa-p2-usergroup"), ann.getString("idcsUserId"));
        // With the enterprise flag true, "*" is limited to the project's group, which holds only
        // ann, so the total is 1.
        found = console.searchUsers(1, 10, "*", true, "p2");
        assertEquals(1, found.getInt("totalResults"));
        assertEquals(ann.getString("idcsUserId"), found.getJsonArray("users").getJsonObject(0).getString("idcsUserId"));
        // Only DISPLAY_NAME is sent, and the result shows it split at the space into first name
        // Anna and last name Lee-Smith.
        JsonObject renamed = console.updateUser(ann.getString("idcsUserId"), Json.createObjectBuilder().add("DISPLAY_NAME", "Anna Lee-Smith").build());
        assertEquals("Anna", renamed.getString("FIRST_NAME"));
        assertEquals("Lee-Smith", renamed.getString("LAST_NAME"));

        JsonObject claims = Json.createObjectBuilder().add("role", "editor").build();
        console.setCustomUserClaims(ann.getString("idcsUserId"), claims);
        // Claims set on a user read back unchanged under customClaims.
        assertEquals(claims, console.getCustomUserClaims(ann.getString("idcsUserId")).getJsonObject("customClaims"));
    }

    /**
     * The console's mfa/setup and mfa/factors: the project's client app gets the MFA rule in its
     * project sign-on policy; another app gets the domain's shared policy, whose rule and policy
     * one bulk request makes.
     */
    @Test
    void consoleMfaSetupPutsASignOnPolicyWithTheMfaRuleOnTheApp() throws Exception {
        JsonObject apps = setup("p3");
        ConsoleIDCSHelper console = console(apps);
        String client = apps.getJsonObject("sdk").getString("clientId");
        // The sdk client is the project's client app, so it takes the project sign-on policy path
        // described above.
        console.configureMfaForOAuthClientId(client);
        assertTrue(console.isMfaConfiguredForOAuthClientId(client));
        // Turning SMS off leaves TOTP on, and factors are reported as objects whose active is 1 or
        // 0.
        console.setMfaFactorEnabled(client, IDCSMfaSetup.MfaFactor.SMS, false);
        assertEquals(Json.createObjectBuilder().add("totp", Json.createObjectBuilder().add("active", 1))
                .add("sms", Json.createObjectBuilder().add("active", 0)).build(), console.getEnabledMfaFactors(client));

        // The admin client is another app, so it goes through the domain's shared policy. It
        // starts unconfigured, and once configured it shows SMS active, untouched by the change
        // made for the client app.
        String other = apps.getString("adminClientId");
        assertFalse(console.isMfaConfiguredForOAuthClientId(other));
        console.configureMfaForOAuthClientId(other);
        assertTrue(console.isMfaConfiguredForOAuthClientId(other));
        assertEquals(1, console.getEnabledMfaFactors(other).getJsonObject("sms").getInt("active"));
        // Disabling removes the configuration, so the check turns false again.
        console.disableMfaForOAuthClientId(other);
        assertFalse(console.isMfaConfiguredForOAuthClientId(other));
    }

    /** The console's signmethod: a SAML provider is added with its attribute mappings, active in the project's rule. */
    @Test
    void consoleSamlSignInMethodIsAddedActiveAndDeleted() throws Exception {
        JsonObject apps = setup("p5-store");
        ConsoleIDCSHelper console = console(apps);
        // The SAML provider is given its certificate, entity ID, SSO URL and active 1.
        JsonObject saml = Json.createObjectBuilder().add("certificate", "MIIBsamplecertificate").add("entityID", "https://idp/e")
                .add("SSOurl", "https://idp/sso").add("active", 1).build();
        console.updateIdentityProvider("saml_corp", "SAML", saml, "p5-store", "Shop");
        // Each console request makes its own helper, whose first rule lookup it keeps.
        JsonObject methods = console(apps).getIdentityProvider("ALL", "ALL", "p5-store", "Shop");
        // Both the new provider and the epw method are active in the project's rule.
        assertEquals(1, methods.getJsonObject("saml_corp").getInt("active"));
        assertEquals(1, methods.getJsonObject("epw").getInt("active"));
        // Deleting answers a fixed {"deleted":true} object.
        assertEquals(Json.createObjectBuilder().add("deleted", true).build(),
                console.deleteIdentityProvider("saml_corp", "SAML", "p5-store", "Shop"));
    }

    /** The console's pwdpolicy: the domain's policy is read and changed, and new passwords are held to it. */
    @Test
    void consolePasswordPolicyIsChangedAndHeld() throws Exception {
        ConsoleIDCSHelper console = console(setup("p4"));
        // Lengths 8 to 20, with upper-case, lower-case and special characters required and digits
        // not.
        JsonObject policy = Json.createObjectBuilder().add("min_pwd_len", 8).add("max_pwd_len", 20).add("upper_case", "yes")
                .add("lower_case", "yes").add("num_char", "no").add("special_char", "yes").build();
        // The update returns the policy as stored, and a fresh read returns the same.
        assertEquals(policy, console.updatePasswordPolicy(policy, "PasswordPolicy"));
        assertEquals(policy, console.getPasswordPolicy("PasswordPolicy"));
        // "Secretpass" is 10 characters, inside 8 to 20, with upper and lower case but no special
        // character, so createUser is refused with 400.
        JsonObject plain = Json.createObjectBuilder(user("cy@example.com")).add("password", "Secretpass").build();
        assertEquals(400, assertThrows(IDCSException.class, () -> console.createUser(plain)).getOriginalStatus());
    }

    /**
     * "Secret-1" is 8 characters with upper case, lower case and a special character. Users made
     * in other tests therefore pass whether or not the stricter p4 policy is already set on the
     * shared server.
     */
    private static JsonObject user(String email) {
        return Json.createObjectBuilder().add("email", email).add("first_name", "Ann").add("last_name", "Lee")
                .add("password", "Secret-1").build();
    }

    @Test
    void aHostOutsideTheIdentityDomainsIsRefusedBeforeAnyCall() {
        // Even the constructor without the boolean checks the domain host and throws
        // IllegalArgumentException for one outside it.
        assertThrows(IllegalArgumentException.class,
                () -> new IDCSSetup("https://idcs.example.com", "t", Log.get(IDCSSetupTest.class), StandInRoute.clients()));
    }
}
