/*
 * Checks the on-premises sign-in servlets in three ways. Server routes must each answer 404 with
 * "Project not found". The static helpers for TOTP codes and refresh-token subjects are called
 * directly. The SMS sender is read out of a BAASMfaServlet by reflection and pointed at local SMS
 * gateways. Every server test goes through start, so the pool is written into the test's folder
 * before the server starts with the feature flag.
 */
package oracle.dbtools.baas.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import oracle.dbtools.baas.onprem.BAASMfaServlet.SmsProviderConfig;
import oracle.dbtools.baas.onprem.BAASMfaServlet.SmsSender;
import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInRoute;
import standin.sms.SMSServer;

/**
 * The on-premises sign-in servlets from serve, on the database stand-in: the project lookup
 * calls BAASSYS.DBMS_BAAS, which the stand-in lacks, so each answers the code's "Project not
 * found".
 */
class OnPremServletsTest {
    @TempDir
    Path config;

    /**
     * Each test opens and closes its own server in try-with-resources, so tests share only the
     * folder JUnit gives each of them.
     */
    private RunningServer start() throws Exception {
        RunningServer.defaultPool(config);
        return RunningServer.start(config, "feature.fusabase", "true");
    }

    /**
     * Status and message are checked together, since a 404 alone could also come from an unmatched
     * path.
     */
    private static void assertProjectNotFound(RunningServer.Response response) {
        assertEquals(404, response.status());
        assertTrue(response.body().contains("Project not found"), response.body());
    }

    @Test
    void checkRefreshTokenLooksUpTheProject() throws Exception {
        try (RunningServer server = start()) {
            assertProjectNotFound(server.sendBody("POST", "/_/baas-services/idm/onprem/p1/checkRefreshToken",
                    "{\"refresh_token\":\"t\"}", "Content-Type: application/json"));
        }
    }

    @Test
    void userFactorsLookUpTheProject() throws Exception {
        try (RunningServer server = start()) {
            assertProjectNotFound(server.get("/_/baas-panel/onprem/p1/mfa/users/u1/factors"));
            assertProjectNotFound(server.send("POST", "/_/baas-panel/onprem/p1/mfa/users/u1/factors/reset"));
        }
    }

    @Test
    void socialSignInCallbackLooksUpTheProject() throws Exception {
        try (RunningServer server = start()) {
            assertProjectNotFound(server.get("/_/baas-services/idm/onprem/p1/callback?code=c&state=s"));
            // The POST callback carries RelayState and SAMLResponse in a form-encoded body, unlike
            // the GET's code and state query. Both forms must still reach the project lookup.
            assertProjectNotFound(server.sendBody("POST", "/_/baas-services/idm/onprem/p1/callback",
                    "RelayState=s&SAMLResponse=r", "Content-Type: application/x-www-form-urlencoded"));
        }
    }

    @Test
    void mfaSessionsLookUpTheProject() throws Exception {
        try (RunningServer server = start()) {
            assertProjectNotFound(server.get("/_/baas-services/idm/onprem/p1/mfa/createSession?apiKey=k"));
        }
    }

    @Test
    void totpCodesFollowRfc6238() {
        // RFC 6238's SHA-1 vectors (secret "12345678901234567890"), last six digits.
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        // The third argument is the time in seconds; at 59 the 30-second step is 59 / 30 = 1, the
        // step of the first vector.
        assertTrue(BAASMfaServlet.verifyTotpCode(secret, "287082", 59));
        // The vector's time 1111111109 is step 37037036. Adding 30 gives 1111111139, step
        // 37037037, one step later, and the code is still accepted.
        assertTrue(BAASMfaServlet.verifyTotpCode(secret, "081804", 1111111109 + 30));
        // 1111111169 is step 37037038, two steps past the code's step, and is refused, so the
        // accepted drift is one step, not two.
        assertTrue(!BAASMfaServlet.verifyTotpCode(secret, "081804", 1111111109 + 60));
    }

    @Test
    void aRefreshTokenOfAnotherUserIsRefused() {
        // Only the username field is given, and usernameMatchesSubject compares it with the
        // subject passed in.
        jakarta.json.JsonObject response = jakarta.json.Json.createObjectBuilder().add("username", "bob").build();
        assertTrue(BAASCheckRefreshTokenServlet.usernameMatchesSubject(response, "bob"));
        assertTrue(!BAASCheckRefreshTokenServlet.usernameMatchesSubject(response, "alice"));
    }

    /**
     * The servlet's own sender, as its injected constructor builds it: its SMS routes reach it
     * only past the project lookup, which the database stand-in cannot answer.
     */
    @Test
    void smsCodesReachTwilioAndVonage() throws Exception {
        // Port 0 lets the SMS server pick a free port. StandInRoute.use installs its proxy port
        // and trust store and returns the prior SSLContext, so finally can restore it even when an
        // assertion fails.
        try (SMSServer gateways = new SMSServer(0, config)) {
            SSLContext previous = StandInRoute.use(gateways.proxyPort(), gateways.trustStore());
            try {
                // smsSender is private, so reflection reads it from a servlet built with nulls for
                // the other constructor arguments. The test relies on the constructor accepting
                // those nulls.
                Field field = BAASMfaServlet.class.getDeclaredField("smsSender");
                field.setAccessible(true);
                SmsSender sender = (SmsSender) field.get(new BAASMfaServlet(null, Log.get(OnPremServletsTest.class), null, null,
                        StandInRoute.clients()));
                // The Twilio config fills the first three credential slots and the Vonage config
                // the last three, leaving the others empty. Each send must return true.
                SmsProviderConfig twilio = new SmsProviderConfig("twilio", "AC1", "token", "VA1", "", "", "");
                SmsProviderConfig vonage = new SmsProviderConfig("vonage", "", "", "", "key", "secret", "Security");
                assertTrue(sender.send(twilio, "+15550100", "123456"));
                assertTrue(sender.send(vonage, "+15550101", "654321"));
            } finally {
                StandInRoute.restore(previous);
            }
        }
    }
}
