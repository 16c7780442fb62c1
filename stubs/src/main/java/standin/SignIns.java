package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plumbing of the sign-in services' stand-ins: the authorization codes that a stand-in issues to
 * the user it signs in, each redeemed once, and the access tokens of those users.
 */
public final class SignIns {
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    /**
     * Signs in the {@code login_hint} user, user@example.com by default, and redirects to
     * redirect_uri with a code and the state.
     */
    public void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String code = UUID.randomUUID().toString();
        params.putIfAbsent("login_hint", "user@example.com");
        codes.put(code, params);
        String redirect = params.getOrDefault("redirect_uri", "/");
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * @return the authorize request of the code that an authorization_code grant redeems, once;
     *         null for any other code or grant
     */
    public Map<String, String> redeem(Map<String, String> params) {
        Map<String, String> authorize = codes.remove(params.getOrDefault("code", ""));
        return "authorization_code".equals(params.getOrDefault("grant_type", "authorization_code")) ? authorize : null;
    }

    public String accessToken(String user) {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        return access;
    }

    /**
     * @return the user of the request's bearer token, or null
     */
    public String user(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth == null ? null : accessTokens.get(auth.replaceFirst("^(?i)Bearer ", ""));
    }

    /**
     * The query's and the form body's parameters.
     */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String raw : new String[] {query, new String(exchange.getRequestBody().readAllBytes(), UTF_8)}) {
            for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return values;
    }

    public static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
