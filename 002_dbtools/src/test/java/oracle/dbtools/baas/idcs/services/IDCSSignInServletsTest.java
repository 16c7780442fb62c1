/*
 * Starts a real server on a temporary configuration and sends six identity-domain sign-in and
 * group-console routes, each expected to answer 404 with "Project not found". It then calls
 * ContextUriOriginVerifier directly, with no server, on requests that request builds.
 * RunningServer.defaultPool must run on the folder before start is called on it. The verifier
 * checks read only the context_uri and device parameters and the Referer header.
 */
package oracle.dbtools.baas.idcs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The identity-domain sign-in routes and the user-group console route from serve, on the database
 * stand-in: the project lookup calls BAASSYS.DBMS_BAAS, which the stand-in lacks, so each answers
 * the code's "Project not found". The context_uri origin check that the social route runs is shown
 * on its own.
 */
class IDCSSignInServletsTest {
    /**
     * JUnit makes a fresh folder for each test, and the same folder goes to defaultPool and then
     * to start.
     */
    @TempDir
    Path config;

    @Test
    void signInRoutesLookUpTheProject() throws Exception {
        RunningServer.defaultPool(config);
        String[][] routes = {
            { "GET", "/_/baas-services/idm/idcs/p1/social?apiKey=k&device=web" },
            { "POST", "/_/baas-services/idm/idcs/p1/authenticate" },
            { "GET", "/_/baas-services/idm/idcs/p1/mfa/createSession" },
            { "DELETE", "/_/baas-services/idm/idcs/p1/authenticate/mfa/factors/f1" },
            { "GET", "/_/baas-panel/idm/p1/groups" },
            { "PUT", "/_/baas-panel/idm/p1/groups/.assign" } };
        try (RunningServer server = RunningServer.start(config, "feature.fusabase", "true")) {
            for (String[] route : routes) {
                RunningServer.Response response = server.sendBody(route[0], route[1], "{}",
                        "Content-Type: application/json");
                assertEquals(404, response.status(), route[1] + ": " + response.body());
                // The message check matters because, as the storage and object tests show, the
                // same paths can answer 404 without the flag. The status alone would not prove the
                // lookup ran.
                assertTrue(response.body().contains("Project not found"), response.body());
            }
        }
    }

    @Test
    void contextUriMustShareTheCallersOrigin() throws Exception {
        ContextUriOriginVerifier verifier = new ContextUriOriginVerifier();
        // verify returns normally here. So the upper-case scheme and host and the explicit 443
        // must reduce to the same origin as the https Referer.
        verifier.verify(request(Map.of("context_uri", "HTTPS://App.example:443/page"), "https://app.example"));
        // With device=mobile and no Referer, even a javascript: value passes, so mobile callers
        // skip the origin comparison.
        verifier.verify(request(Map.of("device", "mobile", "context_uri", "javascript:x"), null));
        // A Referer with a path still reduces to its origin, and the different host is refused
        // with 403.
        assertEquals(403, refusal(verifier, request(Map.of("context_uri", "https://evil.example/"),
                "https://app.example/login")));
        // With no Referer at all, an http(s) context_uri is refused with 403 rather than let
        // through.
        assertEquals(403, refusal(verifier, request(Map.of("context_uri", "https://evil.example/"), null)));
        // A non-http scheme from a web caller gets 400, not the 403 of an origin mismatch.
        assertEquals(400, refusal(verifier, request(Map.of("context_uri", "javascript:alert(1)"), null)));
        // Normalizing keeps the scheme, the lower-cased host and the port, and drops the path and
        // query.
        assertEquals("http://h:8080", ContextUriOriginVerifier.normalizeOrigin("http://H:8080/a?b"));
        assertEquals("", ContextUriOriginVerifier.normalizeOrigin(""));
    }

    /**
     * Returns the refusal's statusCode, or 0 when verify accepts, so one assertEquals covers both
     * outcomes; 0 is never an HTTP status.
     */
    private static int refusal(BAASVerifier verifier, HttpServletRequest request) {
        try {
            verifier.verify(request);
            return 0;
        } catch (BAASVerifier.Exception e) {
            return e.statusCode;
        }
    }

    /**
     * A dynamic proxy serves as the request. getParameter reads the map (null for absent keys),
     * getHeader answers only Referer, and every other method returns null. For a primitive return
     * type, the proxy turns that null into a NullPointerException.
     */
    private static HttpServletRequest request(Map<String, String> parameters, String referer) {
        return (HttpServletRequest) Proxy.newProxyInstance(IDCSSignInServletsTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "getParameter" -> parameters.get(args[0]);
                    case "getHeader" -> "Referer".equals(args[0]) ? referer : null;
                    default -> null;
                });
    }
}
