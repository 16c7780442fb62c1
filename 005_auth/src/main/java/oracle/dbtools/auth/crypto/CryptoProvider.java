/*
 * Performs the raw cryptography for encoded messages using the keys from CryptoKeys: it encrypts
 * and decrypts AES byte arrays, computes HMAC-SHA256 tags and checks a tag. Encryption draws a
 * fresh IV from the secure random source each time and stores it in front of the ciphertext.
 * Decrypt therefore needs nothing but the bytes that encrypt returned.
 */
package oracle.dbtools.auth.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * AES encryption, in CBC mode with a random IV that leads the ciphertext, and HMAC-SHA256 MACs.
 */
@Provides
public class CryptoProvider {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final CryptoKeys keys;
    private final SecureEntropy entropy;

    CryptoProvider(CryptoKeys keys, SecureEntropy entropy) {
        this.keys = keys;
        this.entropy = entropy;
    }

    public byte[] encrypt(byte[] plaintext) {
        byte[] iv = new byte[IV_LENGTH];
        entropy.secureRandom().nextBytes(iv);
        try {
            // A new Cipher is created on each call, because Cipher instances hold state and are
            // not thread-safe, while this provider is shared.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, keys.encryptionKey(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plaintext);
            // copyOf puts the IV in the first 16 bytes and leaves room for the body. A 20-byte
            // plaintext pads to 32 cipher bytes, giving 48 bytes in all.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, result, IV_LENGTH, body.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new CryptoMessageException(e);
        }
    }

    public byte[] decrypt(byte[] ciphertext) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first 16 bytes are the IV and only the rest is decrypted. A padding failure
            // surfaces as CryptoMessageException.
            cipher.init(Cipher.DECRYPT_MODE, keys.encryptionKey(), new IvParameterSpec(ciphertext, 0, IV_LENGTH));
            return cipher.doFinal(ciphertext, IV_LENGTH, ciphertext.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CryptoMessageException(e);
        }
    }

    public byte[] mac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(keys.macKey());
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoMessageException(e);
        }
    }

    /**
     * Whether the MAC is the data's, compared in constant time.
     */
    public boolean verify(byte[] data, byte[] mac) {
        // Recomputes the MAC with the current key. isEqual's timing does not depend on where the
        // two arrays first differ.
        return MessageDigest.isEqual(mac(data), mac);
    }
}
