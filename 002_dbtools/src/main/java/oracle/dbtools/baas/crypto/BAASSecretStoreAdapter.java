/*
 * Subclasses name the confidential fields; both directions share one walk over the top-level
 * fields, encrypting or decrypting only the named ones and copying the rest, so nested fields are
 * never handled one by one.
 */
package oracle.dbtools.baas.crypto;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import oracle.dbtools.common.util.Base64;

/**
 * Converts a credential's JSON object to and from its key-store form: the value of each
 * confidential field is encrypted as its JSON text by the crypto agent and kept as Base64 text, so
 * its type survives the round trip; the other fields stay as they are.
 */
public abstract class BAASSecretStoreAdapter {
    private final CryptoAgent crypto;

    protected BAASSecretStoreAdapter(CryptoAgent crypto) {
        this.crypto = crypto;
    }

    /**
     * The fields whose values are kept encrypted.
     */
    protected abstract String[] returnConfidentialFields();

    public String convertToKeyStore(byte[] json) {
        return convert(json, true);
    }

    public String convertFromKeyStore(byte[] stored) {
        return convert(stored, false);
    }

    private String convert(byte[] json, boolean encrypt) {
        // The input must be a UTF-8 JSON object; any other JSON value fails in asJsonObject.
        JsonObject object = read(new String(json, StandardCharsets.UTF_8)).asJsonObject();
        // Built on each call; a duplicate name in the subclass's array makes Set.of throw
        // IllegalArgumentException.
        Set<String> confidential = Set.of(returnConfidentialFields());
        JsonObjectBuilder converted = Json.createObjectBuilder();
        object.forEach((name, value) -> {
            // JSON null stays null both ways, so a null confidential field is stored unencrypted.
            if (confidential.contains(name) && value != JsonValue.NULL) {
                // Sealing value.toString() keeps the JSON text, so the string abc is sealed with
                // its quotes and comes back a string, while 5 comes back a number; decrypting
                // needs the stored field to be a JSON string.
                converted.add(name, encrypt
                        ? Json.createValue(Base64.byteArrayToSafeBase64(crypto.encrypt(value.toString().getBytes(StandardCharsets.UTF_8))))
                        : read(new String(crypto.decrypt(Base64.safeBase64ToByteArray(object.getString(name))), StandardCharsets.UTF_8)));
            } else {
                converted.add(name, value);
            }
        });
        return converted.build().toString();
    }

    private static JsonValue read(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return reader.readValue();
        }
    }
}
