package standin.oidc;

import static standin.SignIns.params;
import static standin.SignIns.reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Map;

import standin.SignIns;
import standin.SigningKey;

/**
 * Stand-in for an OIDC identity provider, on loopback over plain HTTP; its issuer is its own base
 * URL. It answers discovery ({@code /.well-known/openid-configuration}), {@code /authorize} (it
 * signs in the {@code login_hint} user, user@example.com by default, and redirects to
 * redirect_uri with a code and the state), {@code /token} (the authorization_code grant of a code
 * that it issued, for the client_id and redirect_uri of its authorize request: an RS256 ID token
 * for that client with the authorize request's nonce, and an access token), {@code /jwks} and
 * {@code /userinfo}. Client secrets are not checked. Start it with
 * {@code java -cp security.jar standin.oidc.OIDCServer <port>}.
 */
public final class OIDCServer implements AutoCloseable {
    private final HttpServer http;
    private final SigningKey key = new SigningKey();
    private final SignIns signIns = new SignIns();

    public OIDCServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        OIDCServer server = new OIDCServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("OIDC provider stand-in: discovery URL " + server.issuer() + "/.well-known/openid-configuration");
        Thread.currentThread().join();
    }

    public String issuer() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        switch (path) {
            // The discovery document lists only the issuer and four endpoints, whereas OpenID
            // Connect Discovery also requires response_types_supported, subject_types_supported
            // and id_token_signing_alg_values_supported.
            case "/.well-known/openid-configuration" -> reply(exchange, 200, Json.createObjectBuilder().add("issuer", issuer())
                    .add("authorization_endpoint", issuer() + "/authorize").add("token_endpoint", issuer() + "/token")
                    .add("jwks_uri", issuer() + "/jwks").add("userinfo_endpoint", issuer() + "/userinfo").build());
            case "/jwks" -> reply(exchange, 200, key.jwks());
            case "/authorize" -> signIns.authorize(exchange, params);
            case "/token" -> {
                Map<String, String> authorize = signIns.redeem(params);
                if (authorize == null) {
                    reply(exchange, 400, Json.createObjectBuilder().add("error", "invalid_grant").build());
                    return;
                }
                String email = authorize.get("login_hint");
                String access = signIns.accessToken(email);
                long now = Instant.now().getEpochSecond();
                // Every ID token carries the fixed names Stand and In, whereas a real provider
                // gives the signed-in user's own names.
                var claims = Json.createObjectBuilder().add("iss", issuer()).add("sub", email).add("email", email)
                        .add("aud", params.getOrDefault("client_id", "")).add("iat", now).add("exp", now + 600)
                        .add("given_name", "Stand").add("family_name", "In");
                if (authorize.containsKey("nonce")) {
                    claims.add("nonce", authorize.get("nonce"));
                }
                reply(exchange, 200, Json.createObjectBuilder().add("id_token", key.sign(claims.build()))
                        .add("access_token", access).add("token_type", "Bearer").add("expires_in", 600).build());
            }
            case "/userinfo" -> {
                String email = signIns.user(exchange);
                reply(exchange, email == null ? 401 : 200, email == null ? JsonObject.EMPTY_JSON_OBJECT
                        : Json.createObjectBuilder().add("sub", email).add("email", email).build());
            }
            default -> reply(exchange, 404, JsonObject.EMPTY_JSON_OBJECT);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
