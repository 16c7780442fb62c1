/*
 * Checks an Android integrity token with two outbound calls: accessToken signs an RS256 assertion
 * with the configured service account key and trades it for a bearer token, then verify posts the
 * integrity token to the decode endpoint for the package. The decoded verdict is checked step by
 * step, and the first failing step returns a deny with its own message. Missing verdict sections
 * read as empty objects, so absent data fails the checks that need it instead of throwing.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Google Play Integrity: the integrity token is decoded by Google under the provider's service
 * account (a signed JWT exchanged for an access token), and its verdict must name the package, carry
 * the challenge nonce, and meet the provider's recognition, licensing, device-integrity and
 * signing-certificate requirements.
 */
final class PlayIntegrityAttestationProvider extends AttestationProvider {
    static final String DECODE_URL = "https://playintegrity.googleapis.com/v1/%s:decodeIntegrityToken";
    static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
    static final String SCOPE = "https://www.googleapis.com/auth/playintegrity";
    /**
     * A level's index is its rank: none 0, basic 1, device 2, strong 3; the configured minimum is
     * looked up in this list.
     */
    private static final List<String> LEVELS = List.of("none", "basic", "device", "strong");

    PlayIntegrityAttestationProvider(AppCheckProvider provider, Log log) {
        this(provider, log, BAASHttpClients.defaults());
    }

    PlayIntegrityAttestationProvider(AppCheckProvider provider, Log log, BAASHttpClients clients) {
        super(provider, log, clients);
    }

    @Override
    AttestationResult verify(String token, String action, JsonObject deviceInfo) throws IOException, InterruptedException {
        String packageName = config("packageName");
        // A new access token is obtained for every verification; the package name fills the path
        // placeholder.
        JsonObject decoded = post(String.format(DECODE_URL, packageName), "application/json",
                Json.createObjectBuilder().add("integrity_token", token).build().toString(), "Bearer " + accessToken());
        JsonObject verdict = decoded.getJsonObject("tokenPayloadExternal");
        JsonObject request = object(verdict, "requestDetails");
        // The verdict must name the configured package; a missing requestPackageName compares
        // unequal and leads to a deny.
        if (!packageName.equals(request.getString("requestPackageName", null))) {
            return AttestationResult.deny("Integrity verdict is for another package");
        }
        // The nonce must equal the challenge from deviceInfo exactly; a missing challenge becomes
        // the empty string, which a missing nonce (null) never equals.
        if (!deviceInfo.getString("challenge", "").equals(request.getString("nonce", null))) {
            return AttestationResult.deny("Integrity verdict does not carry the challenge");
        }
        JsonObject app = object(verdict, "appIntegrity");
        JsonObject config = provider.getConfig();
        // Recognition and licensing are checked only when their flags are true, and both flags
        // default to false.
        if (config.getBoolean("requirePlayRecognized", false) && !"PLAY_RECOGNIZED".equals(app.getString("appRecognitionVerdict", null))) {
            return AttestationResult.deny("App is not recognized by Google Play");
        }
        if (config.getBoolean("requireLicensed", false)
                && !"LICENSED".equals(object(verdict, "accountDetails").getString("appLicensingVerdict", null))) {
            return AttestationResult.deny("App is not licensed");
        }
        // An unknown level name gives index -1 and, like none, requires no device verdict; the
        // default minimum is device.
        int level = LEVELS.indexOf(config.getString("minimumDeviceIntegrityLevel", "device").toLowerCase());
        JsonArray device = object(verdict, "deviceIntegrity").getJsonArray("deviceRecognitionVerdict");
        // A higher verdict meets a lower minimum: with minimum device (2) the loop accepts
        // MEETS_DEVICE_INTEGRITY or MEETS_STRONG_INTEGRITY and stops at the first one found; a
        // missing verdict array never meets a level above none.
        boolean met = level <= 0;
        for (int i = Math.max(level, 1); i < LEVELS.size() && !met; i++) {
            met = device != null && device.contains(Json.createValue("MEETS_" + LEVELS.get(i).toUpperCase() + "_INTEGRITY"));
        }
        if (!met) {
            return AttestationResult.deny("Device integrity below the required level");
        }
        // The certificate allow-list applies only when it is configured and non-null; the config
        // holds hex digests while the verdict lists base64url ones, so each configured digest is
        // converted before the comparison.
        if (config.containsKey("certificateSha256Digests") && !config.isNull("certificateSha256Digests")) {
            JsonArray presented = app.getJsonArray("certificateSha256Digest");
            boolean known = false;
            for (JsonValue digest : config.getJsonArray("certificateSha256Digests")) {
                // For example, hex "0aff" parses to the bytes 0x0a 0xff, which encode without
                // padding as "Cv8".
                String encoded = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(HexFormat.of().parseHex(((JsonString) digest).getString()));
                // One match among the configured digests is enough; a non-string entry throws
                // ClassCastException, and invalid hex throws IllegalArgumentException.
                known |= presented != null && presented.contains(Json.createValue(encoded));
            }
            if (!known) {
                return AttestationResult.deny("App signing certificate is not allowed");
            }
        }
        return AttestationResult.allow(1.0);
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonObject value = parent == null ? null : parent.getJsonObject(key);
        // Substitutes the immutable empty object, so chained lookups fall back to their defaults
        // instead of throwing.
        return value == null ? JsonValue.EMPTY_JSON_OBJECT : value;
    }

    /**
     * The service account's access token: a JWT signed with its private key, exchanged at the
     * account's token_uri.
     */
    private String accessToken() throws IOException, InterruptedException {
        JsonObject account = provider.getConfig().getJsonObject("serviceAccountJson");
        // The account's token_uri is used when present, else the Google OAuth endpoint; the same
        // address is also the assertion's aud.
        String tokenUri = account.getString("token_uri", TOKEN_URL);
        long now = Instant.now().getEpochSecond();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The assertion is valid for one hour (exp = iat + 3600).
        String signed = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(Json.createObjectBuilder().add("iss", account.getString("client_email"))
                        .add("scope", SCOPE).add("aud", tokenUri).add("iat", now).add("exp", now + 3600)
                        .build().toString().getBytes(StandardCharsets.UTF_8));
        try {
            // Strips the PEM armour lines and all whitespace, leaving the base64 body of a PKCS#8
            // key; failures in key parsing, base64 decoding or signing all become the IOException
            // below.
            String pem = account.getString("private_key").replaceAll("-----[A-Z ]+-----|\\s", "");
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            // The signature over the header.payload text completes the three-part assertion.
            signed += "." + b64.encodeToString(signature.sign());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Service account key unusable", e);
        }
        // If the answer has no access_token, getString throws NullPointerException.
        return post(tokenUri, "application/x-www-form-urlencoded",
                form("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer", "assertion", signed), null)
                .getString("access_token");
    }
}
