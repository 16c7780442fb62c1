package standin.oidc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.SignIns.params;
import static standin.SignIns.reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import standin.SignIns;

/**
 * Stand-in for an OIDC identity provider, on loopback over plain HTTP; its issuer is its own base
 * URL. It answers discovery ({@code /.well-known/openid-configuration}), {@code /authorize} (it
 * signs in the {@code login_hint} user, user@example.com by default, and redirects to
 * redirect_uri with a code and the state), {@code /token} (the authorization_code grant: an RS256
 * ID token for the client_id with the authorize request's nonce, and an access token),
 * {@code /jwks} and {@code /userinfo}. Client secrets are not checked. Start it with
 * {@code java -cp security.jar standin.oidc.OIDCServer <port>}.
 */
public final class OIDCServer implements AutoCloseable {
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final HttpServer http;
    private final KeyPair key;
    private final SignIns signIns = new SignIns();

    public OIDCServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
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
            case "/.well-known/openid-configuration" -> reply(exchange, 200, Json.createObjectBuilder().add("issuer", issuer())
                    .add("authorization_endpoint", issuer() + "/authorize").add("token_endpoint", issuer() + "/token")
                    .add("jwks_uri", issuer() + "/jwks").add("userinfo_endpoint", issuer() + "/userinfo").build());
            case "/jwks" -> {
                RSAPublicKey pub = (RSAPublicKey) key.getPublic();
                reply(exchange, 200, Json.createObjectBuilder().add("keys", Json.createArrayBuilder().add(Json.createObjectBuilder()
                        .add("kty", "RSA").add("kid", "standin").add("alg", "RS256").add("use", "sig")
                        .add("n", B64.encodeToString(unsigned(pub.getModulus().toByteArray())))
                        .add("e", B64.encodeToString(pub.getPublicExponent().toByteArray())))).build());
            }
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
                var claims = Json.createObjectBuilder().add("iss", issuer()).add("sub", email).add("email", email)
                        .add("aud", params.getOrDefault("client_id", "")).add("iat", now).add("exp", now + 600)
                        .add("given_name", "Stand").add("family_name", "In");
                if (authorize.containsKey("nonce")) {
                    claims.add("nonce", authorize.get("nonce"));
                }
                reply(exchange, 200, Json.createObjectBuilder().add("id_token", sign(claims.build()))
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

    /** An RS256 token of the claims under this provider's key. */
    private String sign(JsonObject claims) throws IOException {
        String signed = B64.encodeToString("{\"alg\":\"RS256\",\"kid\":\"standin\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + B64.encodeToString(claims.toString().getBytes(UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key.getPrivate());
            signature.update(signed.getBytes(UTF_8));
            return signed + "." + B64.encodeToString(signature.sign());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
