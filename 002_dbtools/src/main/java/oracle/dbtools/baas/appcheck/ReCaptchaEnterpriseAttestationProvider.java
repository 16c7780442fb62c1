/*
 * Builds an assessment with the token and expected action, posts it to the project's assessments
 * endpoint and applies three checks in order: the token must be valid, the reported action must
 * equal the expected one, and the risk score must reach the configured threshold.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * reCAPTCHA Enterprise: an assessment in the provider's Google Cloud projectId, under its apiKey;
 * the token must be valid, for the action, and score at least the scoreThreshold.
 */
final class ReCaptchaEnterpriseAttestationProvider extends AttestationProvider {
    static final String ASSESSMENTS_URL = "https://recaptchaenterprise.googleapis.com/v1/projects/%s/assessments?key=%s";

    ReCaptchaEnterpriseAttestationProvider(AppCheckProvider provider, Log log) {
        super(provider, log, BAASHttpClients.defaults());
    }

    @Override
    AttestationResult verify(String token, String action, JsonObject deviceInfo) throws IOException, InterruptedException {
        JsonObjectBuilder event = Json.createObjectBuilder().add("token", token).add("expectedAction", action);
        // siteKey is added only when configured, since config returns the empty string for a
        // missing key.
        if (!config("siteKey").isEmpty()) {
            event.add("siteKey", config("siteKey"));
        }
        // The project id and API key are URL-encoded before they fill the path and query
        // placeholders.
        String url = String.format(ASSESSMENTS_URL, URLEncoder.encode(config("projectId"), StandardCharsets.UTF_8),
                URLEncoder.encode(config("apiKey"), StandardCharsets.UTF_8));
        JsonObject assessment = post(url, "application/json", Json.createObjectBuilder().add("event", event).build().toString(), null);
        JsonObject properties = assessment.getJsonObject("tokenProperties");
        if (properties == null || !properties.getBoolean("valid", false)) {
            return AttestationResult.deny("Attestation token rejected");
        }
        // Unlike siteVerify, an absent action denies here; the action must be reported and must be
        // equal.
        if (!action.equals(properties.getString("action", null))) {
            return AttestationResult.deny("Attestation action mismatch");
        }
        JsonObject risk = assessment.getJsonObject("riskAnalysis");
        // A missing risk score counts as 0.0, which passes only a threshold of 0.0 or below; a
        // score of 0.7 with threshold 0.5 allows with 0.7.
        double score = risk == null || !risk.containsKey("score") ? 0.0 : risk.getJsonNumber("score").doubleValue();
        return score < scoreThreshold() ? AttestationResult.deny("Attestation score below threshold") : AttestationResult.allow(score);
    }
}
