/*
 * Starts a real server on a temporary configuration directory and drives its /mcp endpoint over
 * HTTP, checking the answers with the feature off, with it on but no JWT profile, and with a
 * profile. profile writes the pool file, a fresh RSA key pair and its JWKS file, then starts the
 * server with matching issuer and audience settings. token signs JWTs with that same key, so it
 * must run after profile. rpc wraps a method in a JSON-RPC request and requires HTTP 200, which
 * leaves the JSON-RPC answer itself to the assertions.
 */
package oracle.dbtools.ords.mcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.sql.Timestamp;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.RunningServer;

class McpServletTest {
    /**
     * JWT segments and the JWK modulus and exponent are all written in unpadded URL-safe Base64.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    @TempDir
    Path config;
    /**
     * profile sets this and token reads it, so a token asked for before profile runs has no key to
     * sign with.
     */
    private KeyPair keys;

    @Test
    void withoutAJwtProfileTheServerIsUnavailableAndWithoutTheFeatureAbsent() throws Exception {
        try (RunningServer server = RunningServer.start(config, "feature.mcp", "true")) {
            // No token is sent: with the feature on but no issuer configured, the server answers
            // 503 and names the missing setting.
            HttpResponse<String> response = post(server, null, "{}");
            assertEquals(503, response.statusCode());
            assertTrue(response.body().contains("mcp.security.jwt.profile.issuer"), response.body());
        }
        // Without feature.mcp the endpoint does not exist, so the same request gets 404.
        try (RunningServer server = RunningServer.start(config)) {
            assertEquals(404, post(server, null, "{}").statusCode());
        }
    }

    @Test
    void aBearerJwtWithTheServerScopeListsAndCallsTheTools() throws Exception {
        try (RunningServer server = profile("feature.mcp.schemaReports", "true")) {
            // A request without a bearer token gets 401 and a challenge whose resource_metadata
            // names the protected-resource document.
            HttpResponse<String> refused = post(server, null, "{}");
            assertEquals(401, refused.statusCode());
            String challenge = refused.headers().firstValue("WWW-Authenticate").orElse("");
            assertTrue(challenge.contains("/.well-known/oauth-protected-resource/mcp"), challenge);
            // The regex keeps only the quoted resource_metadata value, and the document fetched
            // from it must name the configured issuer.
            String metadata = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                    challenge.replaceAll(".*resource_metadata=\"([^\"]*)\".*", "$1"))).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(metadata.contains("https://idp.example.com"), metadata);

            String token = token(McpSettings.MCP_SERVER_ACCESS_SCOPE);
            // The answer must carry the server's own protocol version, not echo the one the client
            // offered.
            assertTrue(rpc(server, token, "initialize", "{\"protocolVersion\":\"1.0\"}").contains("2025-11-25"));
            String list = rpc(server, token, "tools/list", "{}");
            // Both tools are listed only because the token carries the server scope and
            // feature.mcp.schemaReports is on.
            assertTrue(list.contains("\"sql_run\"") && list.contains("\"report_execute\""), list);
            // The query mixes a number, a date, a CLOB, a BLOB and a null so that each item writer
            // is exercised. The expected text escapes its quotes because the rows arrive as a JSON
            // string inside the result. Its instant comes from Timestamp.valueOf, which reads the
            // literal in the JVM's default zone.
            String rows = rpc(server, token, "tools/call", "{\"name\":\"sql_run\",\"arguments\":{\"sql\":"
                    + "\"SELECT 42 AS ANSWER, DATE '2024-06-30' AS HIRED, CAST('long text' AS CLOB) AS NOTES,"
                    + " CAST(X'48656c6c6f' AS BLOB) AS PHOTO, NULL AS NOTHING FROM DUAL\"}}");
            // the values as the item writers write them: a date as an instant in UTC, a LOB's content
            assertTrue(rows.contains("[{\\\"ANSWER\\\":42,\\\"HIRED\\\":\\\""
                    + Timestamp.valueOf("2024-06-30 00:00:00").toInstant() + "\\\",\\\"NOTES\\\":\\\"long text\\\","
                    + "\\\"PHOTO\\\":\\\"SGVsbG8=\\\",\\\"NOTHING\\\":null}]") && rows.contains("\"isError\":false"), rows);
            // database_list answers with the pool's db.description, which profile inserts into
            // pool.xml.
            assertTrue(rpc(server, token, "tools/call", "{\"name\":\"database_list\",\"arguments\":{}}")
                    .contains("The stand-in"));
            // the Oracle dictionary view is not on the stand-in: the tool answers the database's error
            String report = rpc(server, token, "tools/call",
                    "{\"name\":\"report_execute\",\"arguments\":{\"report\":\"tables\"}}");
            // A failing query still comes back as HTTP 200; the failure shows only through isError
            // true and error text that names the view.
            assertTrue(report.contains("USER_TABLES") && report.contains("\"isError\":true"), report);
        }
    }

    @Test
    void aToolScopeHidesTheToolFromTokensWithoutIt() throws Exception {
        // A scope set on sql_run hides it from a token that has only the server scope, while the
        // other tools stay listed. Scopes in the claim are space-separated, so adding sql brings
        // the tool back.
        try (RunningServer server = profile("mcp.tool.sql_run.scope", "sql")) {
            String list = rpc(server, token(McpSettings.MCP_SERVER_ACCESS_SCOPE), "tools/list", "{}");
            assertFalse(list.contains("\"sql_run\""), list);
            assertTrue(list.contains("\"schema_information\""), list);
            assertTrue(rpc(server, token(McpSettings.MCP_SERVER_ACCESS_SCOPE + " sql"), "tools/list", "{}")
                    .contains("\"sql_run\""));
        }
    }

    private RunningServer profile(String... more) throws Exception {
        // The pool file is copied from the stubs directory, with a db.description entry inserted
        // before the closing properties tag.
        Path pool = config.resolve("databases/default/pool.xml");
        Files.createDirectories(pool.getParent());
        Files.writeString(pool, Files.readString(Path.of("stubs/config/databases/default/pool.xml"))
                .replace("</properties>", "<entry key=\"db.description\">The stand-in</entry></properties>"));
        // Each server gets a new key pair. The JWKS file publishes only its public half, under kid
        // k1, which is the kid the token header names.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        Path jwks = Files.writeString(config.resolve("jwks.json"), "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"k1\",\"n\":\""
                + B64.encodeToString(unsigned(key.getModulus())) + "\",\"e\":\""
                + B64.encodeToString(unsigned(key.getPublicExponent())) + "\"}]}");
        // Settings go in key-value pairs. Only more[0] and more[1] are passed on, so callers give
        // exactly one extra pair.
        String[] settings = {"feature.mcp", "true", "mcp.security.jwt.profile.issuer", "https://idp.example.com",
            "mcp.security.jwt.profile.audience", "mcp", "mcp.security.jwt.profile.jwk.url", jwks.toUri().toString(),
            "mcp.security.jwt.profile.authorization.server.url", "https://idp.example.com", more[0], more[1]};
        return RunningServer.start(config, settings);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray is two's complement and adds a leading 0 byte when the top bit is set. A
        // 2048-bit modulus, for example, comes out as 257 bytes, and dropping that byte leaves the
        // 256 unsigned bytes the JWK needs.
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private String token(String scope) throws Exception {
        // iss and aud match the profile settings, and exp is 300 seconds after the current time in
        // seconds.
        String signed = B64.encodeToString("{\"alg\":\"RS256\",\"kid\":\"k1\"}".getBytes(UTF_8)) + "."
                + B64.encodeToString(("{\"iss\":\"https://idp.example.com\",\"aud\":\"mcp\",\"sub\":\"agent\",\"exp\":"
                        + (System.currentTimeMillis() / 1000 + 300) + ",\"scope\":\"" + scope + "\"}").getBytes(UTF_8));
        // The signature covers the UTF-8 bytes of header.payload, using SHA256withRSA to match the
        // RS256 named in the header.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(signed.getBytes(UTF_8));
        return signed + "." + B64.encodeToString(signature.sign());
    }

    private static String rpc(RunningServer server, String token, String method, String params) throws Exception {
        HttpResponse<String> response = post(server, token,
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}");
        // Every JSON-RPC exchange here, tool errors included, must come back as HTTP 200; the
        // caller checks the body.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static HttpResponse<String> post(RunningServer server, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port() + "/mcp"))
                .header("Accept", McpSettings.SUPPORTED_ACCEPT_HEADER).POST(HttpRequest.BodyPublishers.ofString(body));
        // With a null token the Authorization header is left out, which the 401, 404 and 503
        // checks depend on.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
