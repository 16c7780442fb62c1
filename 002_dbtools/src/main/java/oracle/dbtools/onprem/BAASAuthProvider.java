/*
 * Pairs stored credentials with a protocol object and forwards both calls to it, so call-order
 * rules come from the protocol. Also holds one SecureRandom for generated passwords.
 */
package oracle.dbtools.onprem;

import jakarta.json.JsonObject;

import java.security.SecureRandom;
import java.util.Base64;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * An identity provider of a project's social sign-in: its credentials and the protocol of the
 * sign-in at hand.
 */
public abstract class BAASAuthProvider {
    /**
     * One SecureRandom shared by the class. SecureRandom is safe for concurrent use, so parallel
     * generatePassword calls can share it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public enum Protocol {
        AUTH_CODE_FLOW, TOKEN_EXCHANGE, SAML_ASSERTION
    }

    private final BAASSecretHandler credentials;
    private final AuthProtocol protocol;

    protected BAASAuthProvider(BAASSecretHandler credentials, AuthProtocol protocol) {
        this.credentials = credentials;
        this.protocol = protocol;
    }

    /**
     * The user's profile (first_name, last_name, email, password, iss) once the provider has
     * confirmed the sign-in.
     */
    public JsonObject getUserDetails() throws AuthProtocolException {
        return protocol.getUserDetails(credentials);
    }

    public String getToken() {
        return protocol.getToken();
    }

    /**
     * A random password for a user who signs in through a provider and never types one.
     */
    public static String generatePassword() {
        // 24 bytes is a multiple of 3, so the result is always exactly 32 URL-safe base64
        // characters with no padding.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
