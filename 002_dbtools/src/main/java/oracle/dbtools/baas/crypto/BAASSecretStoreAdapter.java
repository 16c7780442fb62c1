package oracle.dbtools.baas.crypto;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Converts a secret's JSON between its plain form and the form kept in the database: the string
 * values of the confidential fields are sealed by the {@link CryptoAgent} (Base64 of the
 * ciphertext); the other fields stay as they are.
 */
public abstract class BAASSecretStoreAdapter {
  private final CryptoAgent crypto;

  protected BAASSecretStoreAdapter(CryptoAgent crypto) {
    this.crypto = crypto;
  }

  /**
   * The top-level fields whose values are sealed.
   */
  protected abstract String[] returnConfidentialFields();

  /**
   * The plain JSON object in, the stored JSON text out.
   */
  public String convertToKeyStore(byte[] json) {
    return convert(json, value -> Base64.getEncoder().encodeToString(
        crypto.encrypt(value.getBytes(StandardCharsets.UTF_8))));
  }

  /**
   * The stored JSON object in, the plain JSON text out.
   */
  public String convertFromKeyStore(byte[] stored) {
    return convert(stored, value -> new String(
        crypto.decrypt(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8));
  }

  private String convert(byte[] json, UnaryOperator<String> confidential) {
    JsonObject object = Json.createReader(new ByteArrayInputStream(json)).readObject();
    JsonObjectBuilder builder = Json.createObjectBuilder(object);
    for (String field : returnConfidentialFields()) {
      JsonValue value = object.get(field);
      if (value instanceof JsonString text) {
        builder.add(field, confidential.apply(text.getString()));
      }
    }
    return builder.build().toString();
  }
}
