/*
 * Adapts provider records for the secret store: it tells the base adapter which fields to encrypt
 * and turns decrypted JSON text back into an AppCheckProvider.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonReader;

import java.io.StringReader;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * The key-store form of an AppCheck provider record: its config, which holds the provider's
 * secrets, is kept encrypted.
 */
class AppCheckProviderAdapter extends BAASSecretStoreAdapter {
    /**
     * The field names handed to the base adapter through returnConfidentialFields.
     */
    private static final String[] CONFIDENTIAL_FIELDS = {"config"};

    AppCheckProviderAdapter(CryptoAgent crypto) {
        super(crypto);
    }

    @Override
    protected String[] returnConfidentialFields() {
        return CONFIDENTIAL_FIELDS;
    }

    /**
     * The decrypted record as a provider; the caller compares its key with the one it asked for.
     */
    AppCheckProvider parseProvider(String json, String providerId) {
        // Malformed JSON or a top level that is not an object makes the reader throw;
        // try-with-resources closes the reader either way.
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return AppCheckProvider.fromJson(reader.readObject());
        }
    }
}
