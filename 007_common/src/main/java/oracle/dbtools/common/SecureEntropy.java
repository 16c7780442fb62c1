/*
 * Shares one SecureRandom across the program, both as a singleton and as an application-scoped
 * injected service, and makes random identifiers from it.
 */
package oracle.dbtools.common;

import java.security.SecureRandom;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The program's one source of secure randomness.
 */
@Provides
@ApplicationScoped
public final class SecureEntropy {
    /**
     * Built eagerly when the class loads, and getInstance always returns this same object.
     */
    private static final SecureEntropy INSTANCE = new SecureEntropy();
    /**
     * SecureRandom may be shared between threads, so this one instance serves every caller.
     */
    private final SecureRandom random = new SecureRandom();

    private SecureEntropy() {
    }

    public static SecureEntropy getInstance() {
        return INSTANCE;
    }

    public SecureRandom secureRandom() {
        return random;
    }

    /**
     * A new random identifier of 128 bits, in URL-safe base64.
     */
    public String randomIdentifier() {
        // Sixteen bytes give the 128 bits.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.byteArrayToSafeBase64(bytes);
    }
}
