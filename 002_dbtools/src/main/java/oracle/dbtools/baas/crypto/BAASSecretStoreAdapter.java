package oracle.dbtools.baas.crypto;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Converts a credential JSON object to and from its key-store form: the fields that
 * {@link #returnConfidentialFields()} names are sealed with the {@link CryptoAgent} and kept as
 * Base64 text, the other fields stay readable.
 */
public abstract class BAASSecretStoreAdapter {
  private final CryptoAgent crypto;

  protected BAASSecretStoreAdapter(CryptoAgent crypto) {
    this.crypto = crypto;
  }

  protected abstract String[] returnConfidentialFields();

  public String convertToKeyStore(byte[] plainJson) {
    return convert(plainJson, true);
  }

  public String convertFromKeyStore(byte[] stored) {
    return convert(stored, false);
  }

  private String convert(byte[] json, boolean seal) {
    JsonObject object;
    try (JsonReader reader = Json.createReader(new StringReader(new String(json, StandardCharsets.UTF_8)))) {
      object = reader.readObject();
    }
    JsonObjectBuilder result = Json.createObjectBuilder(object);
    for (String field : returnConfidentialFields()) {
      if (object.get(field) instanceof JsonString value) {
        result.add(field, seal
            ? Base64.getEncoder().encodeToString(crypto.encrypt(value.getString().getBytes(StandardCharsets.UTF_8)))
            : new String(crypto.decrypt(Base64.getDecoder().decode(value.getString())), StandardCharsets.UTF_8));
      }
    }
    return result.build().toString();
  }
}
