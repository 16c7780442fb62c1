/*
 * Base for the provider-specific attestation checks: each subclass implements verify and reuses
 * the helpers here to read config values, encode form bodies and post to an outside service
 * through the shared client factory. siteVerify covers the common secret-plus-token form exchange,
 * and each subclass then applies its own score rule to the result. Network failures and non-200
 * answers surface as IOException rather than as a deny result.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Verifies an attestation token with the outside service of one App Check provider type.
 */
abstract class AttestationProvider {
    protected final AppCheckProvider provider;
    protected final Log log;
    private final BAASHttpClients clients;

    AttestationProvider(AppCheckProvider provider, Log log, BAASHttpClients clients) {
        this.provider = provider;
        this.log = log;
        this.clients = clients;
    }

    /**
     * The service's verdict on the token for the action; deviceInfo holds the apiKey, the
     * challenge (Android) and what the client supplied.
     */
    abstract AttestationResult verify(String token, String action, JsonObject deviceInfo) throws IOException, InterruptedException;

    protected String config(String key) {
        // A missing key reads as the empty string rather than null.
        return provider.getConfig().getString(key, "");
    }

    protected double scoreThreshold() {
        // Requires a numeric scoreThreshold in the config; it is read as a double, such as 0.5.
        return provider.getConfig().getJsonNumber("scoreThreshold").doubleValue();
    }

    /**
     * Posts the body and reads the JSON answer; any status but 200 is an IOException.
     */
    protected JsonObject post(String url, String contentType, String body, String authorization)
            throws IOException, InterruptedException {
        HttpRequest.Builder request = clients.newRequestBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", contentType)
                .header("Accept", "application/json");
        // The Authorization header is sent only when one is given, so the siteverify form posts go
        // without it.
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        HttpResponse<InputStream> response = clients.httpClient().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        // The response stream is opened and closed even when the status is not 200, so it is
        // always released before the IOException is thrown.
        try (InputStream in = response.body(); JsonReader reader = Json.createReader(in)) {
            if (response.statusCode() != 200) {
                throw new IOException("Attestation service answered " + response.statusCode());
            }
            return reader.readObject();
        }
    }

    /**
     * Arguments alternate name, value, name, value; form("secret", "s", "response", "a b") gives
     * secret=s&response=a+b, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    protected static String form(String... pairs) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    /**
     * The siteverify answer of reCAPTCHA v3, Turnstile and hCaptcha: success, and the action
     * when the service reports one.
     */
    protected AttestationResult siteVerify(String url, String secret, String token, String action)
            throws IOException, InterruptedException {
        JsonObject answer = post(url, "application/x-www-form-urlencoded", form("secret", secret, "response", token), null);
        // A missing success flag counts as a rejection.
        if (!answer.getBoolean("success", false)) {
            return AttestationResult.deny("Attestation token rejected");
        }
        String reported = answer.getString("action", null);
        // A service that reports no action passes this check; only a reported action that differs
        // leads to a deny.
        if (reported != null && !reported.equals(action)) {
            return AttestationResult.deny("Attestation action mismatch");
        }
        // Services that send no score get 1.0, so no score threshold up to 1.0 can reject them.
        return AttestationResult.allow(answer.containsKey("score") ? answer.getJsonNumber("score").doubleValue() : 1.0);
    }
}
