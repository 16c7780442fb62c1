package standin.sms;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.HttpsStandIn;
import standin.TlsTunnelProxy;

/**
 * Stand-in for the SMS gateways that send the MFA codes: Twilio Verify (a verification by SMS,
 * {@code POST https://verify.twilio.com/v2/Services/<service>/Verifications}) and Vonage's SMS API
 * ({@code POST https://rest.nexmo.com/sms/json}), on loopback. Like the identity-domain stand-in
 * it is an HTTP proxy that ends CONNECT tunnels in its own HTTPS server, whose self-signed
 * certificate names those hosts and is written to a trust store; the calling JVM sets
 * https.proxyHost/https.proxyPort and javax.net.ssl.trustStore(Password). It holds no accounts:
 * credentials must be given but are not checked. A message to a number in E.164 form is printed
 * and answered as sent; a missing credential or field, or another number, is answered with the
 * service's error. Start it with
 * {@code java -cp security.jar standin.sms.SMSServer <proxy port> <folder for the trust store>}.
 */
public final class SMSServer extends HttpsStandIn {
    public static final String TRUST_STORE_PASSWORD = TlsTunnelProxy.PASSWORD;
    private static final String E164 = "\\+[1-9]\\d{6,14}";

    public SMSServer(int proxyPort, Path folder) throws Exception {
        super("sms", "dns:verify.twilio.com,dns:rest.nexmo.com", proxyPort, folder);
    }

    public static void main(String[] args) throws Exception {
        run("SMS gateways stand-in", args, 3130, SMSServer::new);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = TlsTunnelProxy.form(exchange.getRequestBody().readAllBytes());
        String host = host(exchange);
        if (host.equals("verify.twilio.com") && path.matches("/v2/Services/[^/]+/Verifications")
                && exchange.getRequestMethod().equals("POST")) {
            twilio(exchange, path.split("/")[3], form);
        } else if (host.equals("rest.nexmo.com") && path.equals("/sms/json")) {
            vonage(exchange, form);
        } else {
            TlsTunnelProxy.reply(exchange, 404, "application/json", null);
        }
    }

    /**
     * A verification: the account's Basic credentials, {@code To}, {@code Channel} sms and the
     * {@code CustomCode} to send.
     */
    private void twilio(HttpExchange exchange, String service, Map<String, String> form) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String account = authorization == null || !authorization.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF_8).split(":", 2)[0];
        String to = form.getOrDefault("To", "");
        if (account.isEmpty()) {
            TlsTunnelProxy.reply(exchange, 401, "application/json", twilioError(401, 20003, "Authenticate"));
        } else if (!to.matches(E164)) {
            TlsTunnelProxy.reply(exchange, 400, "application/json", twilioError(400, 60200, "Invalid parameter `To`: " + to));
        } else if (!"sms".equals(form.get("Channel"))) {
            TlsTunnelProxy.reply(exchange, 400, "application/json", twilioError(400, 60200, "Invalid parameter `Channel`"));
        } else {
            sent("twilio", service, to, "Your verification code is: " + form.get("CustomCode"));
            String now = Instant.now().toString();
            String sid = "VE" + UUID.randomUUID().toString().replace("-", "");
            TlsTunnelProxy.reply(exchange, 201, "application/json", Json.createObjectBuilder().add("sid", sid)
                    .add("service_sid", service).add("account_sid", account).add("to", to).add("channel", "sms")
                    .add("status", "pending").add("valid", false).add("date_created", now).add("date_updated", now)
                    .add("url", "https://verify.twilio.com/v2/Services/" + service + "/Verifications/" + sid).build());
        }
    }

    private static JsonObject twilioError(int status, int code, String message) {
        return Json.createObjectBuilder().add("code", code).add("message", message)
                .add("more_info", "https://www.twilio.com/docs/errors/" + code).add("status", status).build();
    }

    /**
     * A message: {@code api_key}, {@code api_secret}, {@code from}, {@code to} (digits without
     * the "+") and {@code text}. Vonage answers 200 with each message's status, "0" when sent.
     */
    private void vonage(HttpExchange exchange, Map<String, String> form) throws IOException {
        String missing = null;
        for (String field : List.of("api_key", "api_secret", "from", "to", "text")) {
            if (missing == null && form.getOrDefault(field, "").isBlank()) {
                missing = field;
            }
        }
        String to = form.getOrDefault("to", "");
        JsonObject message;
        if (missing != null) {
            message = Json.createObjectBuilder().add("status", "2").add("error-text", "Missing " + missing).build();
        } else if (!("+" + to).matches(E164)) {
            message = Json.createObjectBuilder().add("status", "3").add("error-text", "Invalid to address").build();
        } else {
            sent("vonage", form.get("from"), "+" + to, form.get("text"));
            // A sent message is answered with only to, message-id and status, without the
            // remaining-balance, message-price and network fields that Vonage also returns for
            // each message.
            message = Json.createObjectBuilder().add("to", to).add("message-id", UUID.randomUUID().toString())
                    .add("status", "0").build();
        }
        TlsTunnelProxy.reply(exchange, 200, "application/json", Json.createObjectBuilder().add("message-count", "1")
                .add("messages", Json.createArrayBuilder().add(message)).build());
    }

    /** Prints a message that a gateway sent: from Vonage's sender, or from the Twilio Verify service. */
    private static void sent(String service, String from, String to, String text) {
        System.out.println("SMS gateways stand-in: " + service + " from " + from + " to " + to + ": " + text);
    }
}
