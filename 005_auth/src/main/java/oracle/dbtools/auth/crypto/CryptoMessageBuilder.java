/*
 * Collects values, then on build serializes them with the given serializer and encrypts the bytes
 * when the builder was made to encrypt. It appends a MAC of the bytes that go into the text.
 * Because the MAC covers the encrypted bytes, it can be checked before any decryption. The
 * resulting message keeps the plain values next to the text, so its creator can read them without
 * decoding.
 */
package oracle.dbtools.auth.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;

/**
 * Serializes the values, encrypts them when asked, and appends the MAC of the result.
 */
final class CryptoMessageBuilder implements CryptoMessage.Builder {
    private final MultiAssociativeArrays.Serializer<String, String> serializer;
    private final boolean encrypt;
    private final CryptoProvider crypto;
    private final MultiAssociativeArray.Builder<String, String> values = MultiAssociativeArray.builder();

    CryptoMessageBuilder(MultiAssociativeArrays.Serializer<String, String> serializer, boolean encrypt, CryptoProvider crypto) {
        this.serializer = serializer;
        this.encrypt = encrypt;
        this.crypto = crypto;
    }

    @Override
    public CryptoMessage.Builder add(String key, String value) {
        values.add(key, value);
        return this;
    }

    @Override
    public CryptoMessage.Builder add(MultiAssociativeArray<String, String> values) {
        this.values.add(values);
        return this;
    }

    @Override
    public CryptoMessage build() {
        MultiAssociativeArray<String, String> payload = values.build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            serializer.write(payload, bytes);
        } catch (IOException e) {
            throw new CryptoMessageException(e);
        }
        // Without encryption the serialized values are only signed, and anyone holding the text
        // can read them.
        byte[] body = encrypt ? crypto.encrypt(bytes.toByteArray()) : bytes.toByteArray();
        // URL-safe base64 uses no '~', so the first '~' separates the body from the MAC.
        String text = Base64.byteArrayToSafeBase64(body) + "~" + Base64.byteArrayToSafeBase64(crypto.mac(body));
        return new CryptoMessageImpl(text, payload);
    }
}
