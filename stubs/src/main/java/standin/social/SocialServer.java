package standin.social;

import static standin.SignIns.params;
import static standin.SignIns.reply;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import standin.HttpsStandIn;
import standin.SignIns;

/**
 * Stand-in for the social sign-in providers Google, Facebook and GitHub, on loopback. Like the
 * identity-domain stand-in it is an HTTP proxy that ends CONNECT tunnels in its own HTTPS server,
 * whose self-signed certificate names the providers' hosts and is written to a trust store; the
 * calling JVM sets https.proxyHost/https.proxyPort and javax.net.ssl.trustStore(Password). Each
 * provider's authorize page signs in the {@code login_hint} user and redirects with a code; its
 * token endpoint redeems the codes that it issued, once, for the client_id and redirect_uri of
 * their authorize request, for an access token (client secrets are not checked); its user endpoint
 * answers that user's profile in the provider's form, named Stand In. Start it with
 * {@code java -cp security.jar standin.social.SocialServer <proxy port> <folder>}.
 */
public final class SocialServer extends HttpsStandIn {
    private static final String HOSTS = "dns:accounts.google.com,dns:oauth2.googleapis.com,dns:openidconnect.googleapis.com,"
            + "dns:www.facebook.com,dns:graph.facebook.com,dns:github.com,dns:api.github.com";

    private final SignIns signIns = new SignIns();

    public SocialServer(int proxyPort, Path folder) throws Exception {
        super("social", HOSTS, proxyPort, folder);
    }

    public static void main(String[] args) throws Exception {
        run("Social sign-in providers stand-in", args, 3130, SocialServer::new);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String host = host(exchange);
        Map<String, String> params = params(exchange);
        switch (host + exchange.getRequestURI().getPath()) {
            case "accounts.google.com/o/oauth2/v2/auth", "www.facebook.com/dialog/oauth", "github.com/login/oauth/authorize" ->
                signIns.authorize(exchange, params);
            case "oauth2.googleapis.com/token", "graph.facebook.com/oauth/access_token", "github.com/login/oauth/access_token" -> {
                Map<String, String> authorize = signIns.redeem(params);
                if (authorize != null) {
                    // No id_token is ever returned here, unlike Google, whose token endpoint adds
                    // one when the openid scope was asked for.
                    reply(exchange, 200, Json.createObjectBuilder().add("access_token", signIns.accessToken(authorize.get("login_hint")))
                            .add("token_type", "bearer").add("expires_in", 3600).add("scope", authorize.getOrDefault("scope", "")).build());
                } else {
                    refuse(exchange, host, true);
                }
            }
            case "openidconnect.googleapis.com/v1/userinfo", "graph.facebook.com/me", "api.github.com/user" -> {
                String email = signIns.user(exchange);
                if (email == null) {
                    refuse(exchange, host, false);
                } else {
                    reply(exchange, 200, profile(host, email, params.getOrDefault("fields", "id,name")));
                }
            }
            default -> reply(exchange, 404, JsonObject.EMPTY_JSON_OBJECT);
        }
    }

    /**
     * A code that the provider did not issue to the client, or an access token that it did not
     * issue: GitHub answers a code with 200 and an error, Facebook both with 400 and its error
     * object.
     */
    private static void refuse(HttpExchange exchange, String host, boolean code) throws IOException {
        if (host.endsWith("facebook.com")) {
            reply(exchange, 400, Json.createObjectBuilder().add("error", Json.createObjectBuilder()
                    .add("message", code ? "Invalid verification code format." : "Invalid OAuth access token.")
                    .add("type", "OAuthException").add("code", code ? 100 : 190)).build());
        } else if (host.endsWith("github.com")) {
            reply(exchange, code ? 200 : 401, Json.createObjectBuilder()
                    .add(code ? "error" : "message", code ? "bad_verification_code" : "Bad credentials").build());
        } else {
            reply(exchange, code ? 400 : 401, Json.createObjectBuilder().add("error", code ? "invalid_grant" : "invalid_token").build());
        }
    }

    /**
     * The user's profile as the provider's user endpoint gives it; Facebook gives the fields asked
     * for.
     */
    private static JsonObject profile(String host, String email, String fields) {
        String id = Integer.toUnsignedString(email.hashCode());
        JsonObjectBuilder profile = Json.createObjectBuilder();
        switch (host) {
            case "api.github.com" -> profile.add("login", email.replaceFirst("@.*", "")).add("id", Long.parseLong(id))
                    .add("name", "Stand In").add("email", email);
            case "graph.facebook.com" -> {
                Map<String, String> all = Map.of("id", id, "name", "Stand In", "first_name", "Stand", "last_name", "In",
                        "email", email);
                // A fields list without id gives no id here, whereas the Graph API always includes
                // the id of the object it returns.
                List.of(fields.split(",")).stream().filter(all::containsKey).forEach(field -> profile.add(field, all.get(field)));
            }
            default -> profile.add("sub", id).add("name", "Stand In").add("given_name", "Stand").add("family_name", "In")
                    .add("email", email).add("email_verified", true);
        }
        return profile.build();
    }
}
