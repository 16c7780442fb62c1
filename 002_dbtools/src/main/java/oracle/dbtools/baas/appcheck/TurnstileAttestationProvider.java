/*
 * Sends the token to Cloudflare's Turnstile siteverify endpoint through the shared helper and
 * reports every success with the fixed score 1.0.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.JsonObject;

import java.io.IOException;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Cloudflare Turnstile: siteverify with the provider's secretKey; it has no score.
 */
final class TurnstileAttestationProvider extends AttestationProvider {
    static final String VERIFY_URL = "https://challenges.cloudflare.com/turnstile/v0/siteverify";

    TurnstileAttestationProvider(AppCheckProvider provider, Log log) {
        super(provider, log, BAASHttpClients.defaults());
    }

    @Override
    AttestationResult verify(String token, String action, JsonObject deviceInfo) throws IOException, InterruptedException {
        AttestationResult result = siteVerify(VERIFY_URL, config("secretKey"), token, action);
        // Any score in the answer is dropped so that all passing tokens rank equally; rejections
        // and action mismatches are returned unchanged.
        return result.isAllow() ? AttestationResult.allow(1.0) : result;
    }
}
