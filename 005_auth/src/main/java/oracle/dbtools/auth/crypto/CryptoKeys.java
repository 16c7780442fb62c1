/*
 * Holds the application's two secret keys, an AES key for encryption and an HMAC-SHA256 key for
 * MACs, fixed once when the single application-scoped instance is built. Each key comes from its
 * own optional setting, hashed to 32 bytes, or from random bytes when the setting is absent.
 * CryptoProvider reads both keys for every operation, so messages verify and decrypt only while
 * the keys stay the same.
 */
package oracle.dbtools.auth.crypto;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.auth.AuthMessages;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The keys that encrypt and sign messages: derived from the settings {@value #ENCRYPTION_KEY} and
 * {@value #MAC_KEY}, or, where a setting is absent, drawn at random when the program starts, so
 * that messages then last only as long as the process.
 */
@Provides
@ApplicationScoped
public class CryptoKeys {
    static final String ENCRYPTION_KEY = "security.crypto.encryption.key";
    static final String MAC_KEY = "security.crypto.mac.key";
    private static final int MINIMUM_LENGTH = 16;

    private final SecretKey encryption;
    private final SecretKey mac;

    @Inject
    CryptoKeys(@Optional @Named(ENCRYPTION_KEY) TextSecret encryptionKey, @Optional @Named(MAC_KEY) TextSecret macKey,
            SecureEntropy entropy) {
        // Both keys are 32 bytes, so the AES key is 256 bits. Separate settings keep the
        // encryption and MAC keys independent of each other.
        this.encryption = new SecretKeySpec(key(encryptionKey, AuthMessages.INVALID_ENCRYPTION_KEY, ENCRYPTION_KEY, entropy), "AES");
        this.mac = new SecretKeySpec(key(macKey, AuthMessages.INVALID_MAC_KEY, MAC_KEY, entropy), "HmacSHA256");
    }

    public SecretKey encryptionKey() {
        return encryption;
    }

    public SecretKey macKey() {
        return mac;
    }

    /**
     * 256 bits: the SHA-256 digest of the setting, or random bytes when it is absent.
     * @throws IllegalArgumentException when the setting is shorter than 16 characters
     */
    private static byte[] key(TextSecret text, String message, String setting, SecureEntropy entropy) {
        byte[] key = new byte[32];
        if (text == null) {
            // Random keys differ on every start, so text encoded before a restart no longer
            // verifies.
            entropy.secureRandom().nextBytes(key);
            return key;
        }
        // A setting that is present but too short fails construction rather than being padded or
        // replaced by a random key.
        if (text.length() < MINIMUM_LENGTH) {
            throw new IllegalArgumentException(AuthMessages.format(message, setting, MINIMUM_LENGTH));
        }
        try {
            // Hashing maps a setting of any accepted length to exactly 32 key bytes.
            return MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
