package oracle.dbtools.baas.idcs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.idcs.services.IDCSAuthenticationHelper.AuthenticationResult;
import oracle.dbtools.baas.idcs.services.IDCSAuthenticationHelper.FlowException;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSetup;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInRoute;
import standin.idcs.IDCSServer;

/**
 * The end-user sign-in of a project's identity domain against the domain stand-in: a user that
 * registered through the project's client app signs in with its password, then with its TOTP
 * factor once it has enrolled one. The project is the one that the setup made; its lookup, which
 * the database stand-in cannot answer, is given by the test.
 */
class IDCSAuthenticationHelperTest {
    private static final Log LOG = Log.get(IDCSAuthenticationHelperTest.class);
    @TempDir
    static Path folder;
    static IDCSServer idcs;
    static SSLContext previous;
    static Connection conn;
    static IDCSAuthenticationHelper helper;
    static String userGuid;
    static JsonObject apps;

    @BeforeAll
    static void start() throws Exception {
        idcs = new IDCSServer(0, folder);
        previous = StandInRoute.use(idcs.proxyPort(), idcs.trustStore());
        Properties login = new Properties();
        login.setProperty("oracle.net.tns_admin", folder.toString());
        conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/FREEPDB1", login);
        String domain = "https://idcs-test.identity.oraclecloud.com";
        String adminToken = new IDCSSecretHandler(domain, IDCSServer.ADMIN_CLIENT, idcs.adminClientSecret(),
                StandInRoute.clients()).getAccessToken();
        apps = new IDCSSetup(domain, adminToken, true, LOG, StandInRoute.clients())
                .setupIDCSApps("p1", "Project One", "https://app/cb", "https://app/err");
        JsonObject config = Json.createObjectBuilder().add("domainURL", apps.getString("domain_url"))
                .add("clientID", apps.getJsonObject("sdk").getString("clientId"))
                .add("clientSecret", apps.getJsonObject("sdk").getString("clientSecret"))
                .add("selfRegistrationProfile", apps.getString("selfRegistrationProfile")).build();
        BAAS.Project project = new BAAS.Project(conn, LOG, "p1") {
            @Override
            public JsonObject getIDCSApp() {
                return config;
            }

            @Override
            public String getProjectId() {
                return "p1";
            }

            @Override
            public String getAuthType() {
                return apps.getString("auth_type");
            }
        };
        helper = new IDCSAuthenticationHelper(project, LOG, StandInRoute.clients());
        userGuid = helper.createUser("ann@example.com", "Secret-1", "Ann", "Lee").getString("userGuid");
    }

    @AfterAll
    static void stop() throws Exception {
        StandInRoute.restore(previous);
        conn.close();
        idcs.close();
    }

    @Test
    void aRegisteredUserSignsInWithItsPasswordOnly() throws Exception {
        PLSQLResponse signedIn = helper.authenticate("ann@example.com", "Secret-1");
        assertEquals(200, signedIn.getStatusCode());
        assertEquals(200, helper.refreshToken(signedIn.getResponse().getString("refresh_token")).getStatusCode());
        assertEquals(401, assertThrows(FlowException.class, () -> helper.authenticate("ann@example.com", "Secret-2")).statusCode);
    }

    @Test
    void anEnrolledTotpFactorIsAskedForAfterThePassword() throws Exception {
        JsonObject enrollment = helper.startMfaEnrollment(userGuid, "TOTP", Json.createObjectBuilder().add("displayName", "Phone").build());
        String secret = enrollment.getString("sharedSecret");
        helper.verifyMfaEnrollment(userGuid, enrollment.getString("factorId"), enrollment.getString("requestState"), totp(secret));
        assertEquals("idcs_totp", helper.getMfaFactors(userGuid).getJsonArray("factors").getJsonObject(0).getString("provider"));

        AuthenticationResult challenge = helper.authenticateWithMfaSupport("ann@example.com", "Secret-1");
        assertTrue(challenge.isMfaRequired());
        assertEquals(enrollment.getString("factorId") + "#TOTP", challenge.getFactors().getJsonObject(0).getString("factor_id"));
        assertEquals(401, assertThrows(FlowException.class,
                () -> helper.verifyMfaChallenge(challenge.getRequestState(), "TOTP", "abcdef")).statusCode);
        assertEquals(200, helper.verifyMfaChallenge(challenge.getRequestState(), "TOTP", totp(secret)).getStatusCode());
        helper.deleteMfaFactor(userGuid, enrollment.getString("factorId"));
    }

    /** The console's user/status: a user that it disables is refused at sign-in until it is enabled again. */
    @Test
    void aUserThatTheConsoleDisablesCannotSignIn() throws Exception {
        ConsoleIDCSHelper console = new ConsoleIDCSHelper(new IDCSSecretHandler(apps.getString("domain_url"),
                apps.getString("adminClientId"), apps.getString("adminClientSecret"), StandInRoute.clients()), LOG, StandInRoute.clients());
        String bob = helper.createUser("bob@example.com", "Secret-2", "Bob", "Ray").getString("userGuid");
        console.changeAccountStatus(false, bob);
        assertEquals("true", console.getUser(bob).getString("DISABLE"));
        assertEquals(401, assertThrows(FlowException.class, () -> helper.authenticate("bob@example.com", "Secret-2")).statusCode);
        console.changeAccountStatus(true, bob);
        assertEquals(200, helper.authenticate("bob@example.com", "Secret-2").getStatusCode());
    }

    /** The current RFC 6238 code of a base32 secret. */
    private static String totp(String base32Secret) throws Exception {
        byte[] key = new byte[base32Secret.length() * 5 / 8];
        long bits = 0;
        int count = 0;
        int at = 0;
        for (char c : base32Secret.toCharArray()) {
            bits = (bits << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            count += 5;
            if (count >= 8) {
                key[at++] = (byte) (bits >> (count - 8));
                count -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(Instant.now().getEpochSecond() / 30).array());
        int offset = hash[hash.length - 1] & 0xf;
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000);
    }
}
