/*
 * Runs the shared siteverify exchange and then applies the provider's score threshold to any
 * allowed result.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.JsonObject;

import java.io.IOException;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * reCAPTCHA v3: Google's siteverify with the provider's secretKey; the score must reach the
 * provider's scoreThreshold.
 */
final class ReCaptchaV3AttestationProvider extends AttestationProvider {
    static final String VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

    ReCaptchaV3AttestationProvider(AppCheckProvider provider, Log log) {
        this(provider, log, BAASHttpClients.defaults());
    }

    ReCaptchaV3AttestationProvider(AppCheckProvider provider, Log log, BAASHttpClients clients) {
        super(provider, log, clients);
    }

    @Override
    AttestationResult verify(String token, String action, JsonObject deviceInfo) throws IOException, InterruptedException {
        AttestationResult result = siteVerify(VERIFY_URL, config("secretKey"), token, action);
        // Denials from siteVerify are returned unchanged; a score of 0.3 with threshold 0.5
        // denies, and 0.5 allows. An answer without a score reaches this check as 1.0 and passes
        // any threshold up to 1.0.
        if (result.isAllow() && result.getScore() < scoreThreshold()) {
            return AttestationResult.deny("Attestation score below threshold");
        }
        return result;
    }
}
