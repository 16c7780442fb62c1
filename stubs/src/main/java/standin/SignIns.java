package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plumbing of the sign-in services' stand-ins: the authorization codes that a stand-in issues to
 * the user it signs in, each redeemed once, and the access tokens that it issues, each to a user
 * or a client.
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
        // Codes never expire here, while RFC 6749 wants them short-lived; response_type and
        // client_id are not checked either.
        codes.put(code, params);
        String redirect = params.getOrDefault("redirect_uri", "/");
        // An empty state is sent even when the request had none, while RFC 6749 returns state only
        // when the client sent one.
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * @return the authorize request of the code that an authorization_code grant redeems, once, for
     *         the client_id and redirect_uri of that request; null for any other code, grant or client
     */
    public Map<String, String> redeem(Map<String, String> params) {
        Map<String, String> authorize = codes.remove(params.getOrDefault("code", ""));
        return authorize != null && "authorization_code".equals(params.get("grant_type"))
                && Objects.equals(authorize.get("client_id"), params.get("client_id"))
                && Objects.equals(authorize.get("redirect_uri"), params.get("redirect_uri")) ? authorize : null;
    }

    public String accessToken(String user) {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        return access;
    }

    /**
     * @return the user or client of the request's bearer token, or null for a token not issued here
     */
    public String user(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth == null ? null : accessTokens.get(auth.replaceFirst("^(?i)Bearer ", ""));
    }

    /**
     * The query's and the form body's parameters.
     */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> values = TlsTunnelProxy.form(query == null ? new byte[0] : query.getBytes(UTF_8));
        values.putAll(TlsTunnelProxy.form(exchange.getRequestBody().readAllBytes()));
        return values;
    }

    public static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        TlsTunnelProxy.reply(exchange, status, "application/json", body);
    }
}
