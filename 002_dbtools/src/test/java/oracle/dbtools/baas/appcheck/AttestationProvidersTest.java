package oracle.dbtools.baas.appcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.attestation.AttestationServer;

import standin.StandInRoute;

/**
 * The attestation verifiers against the services' stand-in, reached at the services' hosts through
 * the JVM's HTTPS proxy and trust settings.
 */
class AttestationProvidersTest {
    @TempDir
    static Path folder;
    static AttestationServer services;
    static SSLContext previous;
    static final Log LOG = Log.get(AttestationProvidersTest.class);

    @BeforeAll
    static void start() throws Exception {
        services = new AttestationServer(0, folder);
        previous = StandInRoute.use(services.proxyPort(), services.trustStore());
    }

    @AfterAll
    static void stop() throws Exception {
        StandInRoute.restore(previous);
        services.close();
    }

    @Test
    void reCaptchaScoresAgainstTheThresholdAndChecksTheAction() throws Exception {
        JsonObject config = Json.createObjectBuilder().add("secretKey", "s").add("scoreThreshold", 0.5).build();
        AttestationProvider verifier = new ReCaptchaV3AttestationProvider(new AppCheckProvider("p",
                AppCheckProvider.ProviderType.RECAPTCHA_V3, AppCheckProvider.Platform.WEB, config, true), LOG, StandInRoute.clients());
        AttestationResult allowed = verifier.verify("ok:login", "login", JsonObject.EMPTY_JSON_OBJECT);
        assertEquals(0.9, allowed.getScore());
        assertEquals("Attestation action mismatch", verifier.verify("ok:signup", "login", JsonObject.EMPTY_JSON_OBJECT).getErrorMessage());
        assertEquals("Attestation token rejected", verifier.verify("forged", "login", JsonObject.EMPTY_JSON_OBJECT).getErrorMessage());
        AttestationProvider strict = new ReCaptchaV3AttestationProvider(new AppCheckProvider("p", AppCheckProvider.ProviderType.RECAPTCHA_V3,
                AppCheckProvider.Platform.WEB, Json.createObjectBuilder(config).add("scoreThreshold", 0.95).build(), true), LOG, StandInRoute.clients());
        assertEquals("Attestation score below threshold", strict.verify("ok:login", "login", JsonObject.EMPTY_JSON_OBJECT).getErrorMessage());
    }

    @Test
    void playIntegrityNeedsTheChallengeInTheVerdict() throws Exception {
        String key = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
        JsonObject config = Json.createObjectBuilder().add("packageName", "com.example.app").add("projectNumber", "1")
                .add("requireLicensed", true)
                .add("serviceAccountJson", Json.createObjectBuilder().add("client_email", "sa@example.com").add("private_key",
                        "-----BEGIN PRIVATE KEY-----\n" + key + "\n-----END PRIVATE KEY-----\n")).build();
        AttestationProvider verifier = new PlayIntegrityAttestationProvider(new AppCheckProvider("p",
                AppCheckProvider.ProviderType.PLAY_INTEGRITY, AppCheckProvider.Platform.ANDROID, config, true), LOG, StandInRoute.clients());
        JsonObject device = Json.createObjectBuilder().add("challenge", "n1").build();
        assertEquals(true, verifier.verify("ok:n1", "login", device).isAllow());
        assertEquals("Integrity verdict does not carry the challenge", verifier.verify("ok:n2", "login", device).getErrorMessage());
    }
}
