/*
 * Describes an encoded message: payload gives the values it carries, toString gives its encoded
 * text, and a builder collects values before encoding them.
 */
package oracle.dbtools.auth.crypto;

import oracle.dbtools.common.util.MultiAssociativeArray;

/**
 * Values encoded as text: {@link #toString()} is the encoded text, {@code <payload>~<mac>} in
 * URL-safe base64.
 */
public interface CryptoMessage {
    MultiAssociativeArray<String, String> payload();

    interface Builder {
        Builder add(String key, String value);

        Builder add(MultiAssociativeArray<String, String> values);

        CryptoMessage build();
    }
}
