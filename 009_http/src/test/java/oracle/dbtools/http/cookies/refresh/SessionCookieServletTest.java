package oracle.dbtools.http.cookies.refresh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.entrypoint.Entrypoint;
import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.entrypoint.RunningServer.Response;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.types.TypeReflections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionCookieServletTest {
    private static String member(Response response, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(response.body());
        assertTrue(m.find(), response.body());
        return m.group(1);
    }

    @Test
    void theSessionCookieIsDescribedAndExtended(@TempDir Path config) throws Exception {
        try (RunningServer server = RunningServer.start(config, "security.crypto.encryption.key", "an encryption key for tests",
                "security.crypto.mac.key", "a signing key for the tests")) {
            Sessions sessions = Entrypoint.services(TypeReflections.discover(getClass().getClassLoader()), config).acquire(Sessions.class);
            String cookie = "Cookie: __ords_sid__=" + sessions.create(SecurityToken.Kind.FIRST_PARTY, IdentityDomain.none(),
                    AuthenticationResult.valid("alice").build(), new TimeDuration(1, TimeUnit.HOURS));
            Response described = server.get("/sign-in/session", cookie);
            assertEquals("3600", member(described, "duration"));
            String csrf = member(described, "csrf_token");

            assertEquals(403, server.sendBody("PUT", "/sign-in/session", "{\"csrf_token\":\"forged\",\"duration\":600}", cookie).status());
            Response extended = server.sendBody("PUT", "/sign-in/session", "{\"csrf_token\":\"" + csrf + "\",\"duration\":600}", cookie);
            assertEquals("600", member(extended, "duration"));
            assertTrue(extended.header("Set-Cookie").startsWith("__ords_sid__="), extended.header("Set-Cookie"));
            assertTrue(extended.header("Content-Location").endsWith("/ords/sign-in/session"));
            assertEquals(401, server.get("/sign-in/session", cookie).status(), "the extended session's old cookie is revoked");
        }
    }
}
