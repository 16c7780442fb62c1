/*
 * Pairs a message's encoded text with the values it was built from.
 */
package oracle.dbtools.auth.crypto;

import oracle.dbtools.common.util.MultiAssociativeArray;

/**
 * Immutable. CryptoMessageBuilder passes in the payload it has already built, so reading the
 * values needs no decryption.
 */
final class CryptoMessageImpl implements CryptoMessage {
    private final String ciphertext;
    private final MultiAssociativeArray<String, String> payload;

    CryptoMessageImpl(String ciphertext, MultiAssociativeArray<String, String> payload) {
        this.ciphertext = ciphertext;
        this.payload = payload;
    }

    @Override
    public MultiAssociativeArray<String, String> payload() {
        return payload;
    }

    @Override
    public String toString() {
        return ciphertext;
    }
}
