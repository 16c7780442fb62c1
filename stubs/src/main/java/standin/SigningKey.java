package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

/**
 * The RSA key of a sign-in service's stand-in: the RS256 tokens that it signs and its JWK set.
 */
public final class SigningKey {
    private static final String KEY_ID = "standin";
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final KeyPair key;

    public SigningKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
    }

    /** An RS256 token of the claims. */
    public String sign(JsonObject claims) {
        String content = B64.encodeToString(Json.createObjectBuilder().add("alg", "RS256").add("typ", "JWT").add("kid", KEY_ID)
                .build().toString().getBytes(UTF_8)) + "." + B64.encodeToString(claims.toString().getBytes(UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key.getPrivate());
            signature.update(content.getBytes(UTF_8));
            return content + "." + B64.encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JWK set of the public key. */
    public JsonObject jwks() {
        RSAPublicKey pub = (RSAPublicKey) key.getPublic();
        return Json.createObjectBuilder().add("keys", Json.createArrayBuilder().add(Json.createObjectBuilder()
                .add("kty", "RSA").add("kid", KEY_ID).add("use", "sig").add("alg", "RS256")
                .add("n", unsigned(pub.getModulus())).add("e", unsigned(pub.getPublicExponent())))).build();
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return B64.encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }
}
