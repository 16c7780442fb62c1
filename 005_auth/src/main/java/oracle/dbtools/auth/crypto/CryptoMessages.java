/*
 * Declares the entry points for encoded messages: builders for new or extended messages, and
 * decode, which turns text back into a message. decode answers null rather than throwing for text
 * it does not recognise.
 */
package oracle.dbtools.auth.crypto;

/**
 * Encodes values as tamper-proof, encrypted text, and decodes that text again.
 */
public interface CryptoMessages {
    CryptoMessage.Builder builder();

    /**
     * A builder that starts from the values of an existing message.
     */
    CryptoMessage.Builder builder(CryptoMessage existing);

    /**
     * The message that the text encodes, or null when the text was not made by this program's
     * keys or is malformed.
     * @throws CryptoMessageException when the text verifies but cannot be decrypted
     */
    CryptoMessage decode(String ciphertext);
}
