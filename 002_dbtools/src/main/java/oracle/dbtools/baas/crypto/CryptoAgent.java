/*
 * Seals and opens byte arrays for the secret store, with one instance shared application-wide. The
 * constructor derives the AES key once, and encrypt and decrypt both go through run, which creates
 * a fresh Cipher per call, so no cipher state is shared between threads.
 */
package oracle.dbtools.baas.crypto;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.baas.BAASSettings;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Encrypts and decrypts the secrets that BAAS keeps in the database, with AES-GCM under the key
 * of the {@code fusabase.secret.encKey} setting. A ciphertext is its 12-byte IV followed by the
 * sealed bytes.
 */
@Provides
@ApplicationScoped
public class CryptoAgent {
  private static final int IV_LENGTH = 12;
  /**
   * GCM appends a 16-byte tag, so a ciphertext is 12 + plaintext + 16 bytes, e.g. 33 bytes for a
   * 5-byte secret.
   */
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKeySpec key;

  @Inject
  public CryptoAgent(@Optional @Named(BAASSettings.BAAS_ENC_KEY) TextSecret encKey) {
    // A missing or empty setting leaves key null; construction still succeeds, and every encrypt
    // or decrypt then throws IllegalStateException.
    this.key = encKey == null || encKey.length() == 0 ? null : new SecretKeySpec(keyBytes(encKey.toString()), "AES");
  }

  /**
   * The key is the Base64 value that the installer generates (16, 24 or 32 bytes); any other text
   * is hashed to a 256-bit key.
   */
  private static byte[] keyBytes(String text) {
    try {
      // Trimmed text that decodes to an AES key length is used directly; Base64 of any other
      // length falls through to hashing, as does text that is not Base64.
      byte[] decoded = Base64.getDecoder().decode(text.trim());
      if (decoded.length == 16 || decoded.length == 24 || decoded.length == 32) {
        return decoded;
      }
    } catch (IllegalArgumentException notBase64) {
      // hashed below
    }
    try {
      // Hashes the untrimmed text into a 32-byte AES-256 key.
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public byte[] encrypt(byte[] plaintext) {
    byte[] iv = new byte[IV_LENGTH];
    // A fresh random IV for every call, so equal plaintexts give different ciphertexts under the
    // same key.
    RANDOM.nextBytes(iv);
    byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, plaintext, 0, plaintext.length);
    return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
  }

  public byte[] decrypt(byte[] ciphertext) {
    // At least one byte must follow the IV; input too short to hold the tag, or altered in any
    // way, fails the GCM tag check and surfaces as IllegalStateException from run.
    if (ciphertext == null || ciphertext.length <= IV_LENGTH) {
      throw new IllegalArgumentException("Ciphertext is too short");
    }
    byte[] iv = java.util.Arrays.copyOf(ciphertext, IV_LENGTH);
    return run(Cipher.DECRYPT_MODE, iv, ciphertext, IV_LENGTH, ciphertext.length - IV_LENGTH);
  }

  private byte[] run(int mode, byte[] iv, byte[] input, int offset, int length) {
    if (key == null) {
      throw new IllegalStateException("The setting " + BAASSettings.BAAS_ENC_KEY + " is not configured");
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
      return cipher.doFinal(input, offset, length);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
    }
  }
}
