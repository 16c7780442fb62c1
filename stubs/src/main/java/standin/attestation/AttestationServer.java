package standin.attestation;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import standin.HttpsStandIn;
import standin.TlsTunnelProxy;

/**
 * Stand-in for the app-attestation services (reCAPTCHA v3 and Enterprise, Turnstile, hCaptcha,
 * Google Play Integrity with Google's OAuth token endpoint), on loopback. Like the identity-domain
 * stand-in it is an HTTP proxy that ends CONNECT tunnels in its own HTTPS server, whose
 * self-signed certificate names the services' hosts and is written to a trust store; the calling
 * JVM sets https.proxyHost/https.proxyPort and javax.net.ssl.trustStore(Password). Secrets and
 * keys are not checked. A token {@code ok:<value>} passes: for the captcha services the value is
 * the action (score 0.9), for Play Integrity the nonce (a recognized, licensed app on a device
 * meeting device integrity); any other token fails. Start it with
 * {@code java -cp security.jar standin.attestation.AttestationServer <proxy port> <folder>}.
 */
public final class AttestationServer extends HttpsStandIn {
    public static final String TRUST_STORE_PASSWORD = TlsTunnelProxy.PASSWORD;
    private static final String HOSTS = "dns:www.google.com,dns:recaptchaenterprise.googleapis.com,"
            + "dns:playintegrity.googleapis.com,dns:oauth2.googleapis.com,dns:challenges.cloudflare.com,dns:api.hcaptcha.com";

    public AttestationServer(int proxyPort, Path folder) throws Exception {
        super("attestation", HOSTS, proxyPort, folder);
    }

    public static void main(String[] args) throws Exception {
        run("Attestation services stand-in", args, 3129, AttestationServer::new);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String host = host(exchange);
        if (path.equals("/token") && host.equals("oauth2.googleapis.com")) {
            // This answer has no token_type, which Google's token endpoint also returns, and the
            // request's grant and assertion are never read.
            reply(exchange, Json.createObjectBuilder().add("access_token", "standin-access").add("expires_in", 3600).build());
        } else if (path.endsWith("siteverify")) {
            Map<String, String> form = TlsTunnelProxy.form(body);
            String value = passing(form.get("response"));
            // A failing token gets no error-codes list here, which the real siteverify endpoints
            // add on failure; hostname and challenge_ts are left out too.
            JsonObjectBuilder answer = Json.createObjectBuilder().add("success", value != null);
            if (value != null && !host.equals("api.hcaptcha.com")) {
                answer.add("action", value);
                if (host.equals("www.google.com")) {
                    answer.add("score", 0.9);
                }
            }
            reply(exchange, answer.build());
        } else if (path.endsWith("/assessments")) {
            JsonObject event = Json.createReader(new ByteArrayInputStream(body)).readObject().getJsonObject("event");
            String value = passing(event.getString("token", null));
            reply(exchange, Json.createObjectBuilder()
                    .add("tokenProperties", Json.createObjectBuilder().add("valid", value != null).add("action", value == null ? "" : value))
                    .add("riskAnalysis", Json.createObjectBuilder().add("score", value == null ? 0.0 : 0.9)).build());
        } else if (path.endsWith(":decodeIntegrityToken")) {
            String token = Json.createReader(new ByteArrayInputStream(body)).readObject().getString("integrity_token", null);
            String nonce = passing(token);
            String packageName = path.substring("/v1/".length(), path.length() - ":decodeIntegrityToken".length());
            // Play Integrity's requestDetails also carries timestampMillis, which this answer
            // leaves out.
            reply(exchange, Json.createObjectBuilder().add("tokenPayloadExternal", Json.createObjectBuilder()
                    .add("requestDetails", Json.createObjectBuilder().add("requestPackageName", packageName)
                            .add("nonce", nonce == null ? "" : nonce))
                    .add("appIntegrity", Json.createObjectBuilder().add("packageName", packageName)
                            .add("appRecognitionVerdict", nonce == null ? "UNRECOGNIZED_VERSION" : "PLAY_RECOGNIZED"))
                    .add("deviceIntegrity", Json.createObjectBuilder().add("deviceRecognitionVerdict",
                            nonce == null ? Json.createArrayBuilder() : Json.createArrayBuilder().add("MEETS_BASIC_INTEGRITY").add("MEETS_DEVICE_INTEGRITY")))
                    .add("accountDetails", Json.createObjectBuilder().add("appLicensingVerdict", nonce == null ? "UNLICENSED" : "LICENSED")))
                    .build());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static String passing(String token) {
        return token != null && token.startsWith("ok:") ? token.substring(3) : null;
    }

    private static void reply(HttpExchange exchange, JsonObject body) throws IOException {
        TlsTunnelProxy.reply(exchange, 200, "application/json", body);
    }
}
