/*
 * Keeps short-lived session state as JSON rows in the baas_social_states table, keyed by session
 * id, and encrypts every field except projectId. put checks and encrypts the payload, then merges
 * it into the table. get reads only rows younger than five minutes and decrypts them, optionally
 * requiring a matching projectId. remove deletes the given row and also purges every expired row.
 * Database and decryption failures are logged and become null or false instead of being thrown,
 * but put lets payload-validation errors propagate.
 */
package oracle.dbtools.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class BAASAuthCredentialsMap {
    private final Connection conn;
    private final CryptoAgent crypto;
    private final Log log;
    private static final String PROJECT_ID_FIELD = "projectId";
    
    /**
     * A match updates only data and keeps the old created time, so calling put again for a session
     * does not extend its five-minute lifetime.
     */
    private static final String PUT_SQL_STATEMENT = "MERGE INTO baas_social_states mt "
            + "USING (SELECT :id AS id, CURRENT_TIMESTAMP AS created, :sessionData AS data FROM DUAL) src "
            + "ON (mt.session_id = src.id) "
            + "WHEN MATCHED THEN UPDATE SET mt.data = src.data "
            + "WHEN NOT MATCHED THEN INSERT (session_id, created, data) VALUES (src.id, src.created, src.data)";
    
    private static final String GET_SQL_STATEMENT = "SELECT data from baas_social_states mt where mt.session_id = :id and CURRENT_TIMESTAMP < mt.created + interval '5' minute";
    /**
     * The OR clause makes each remove also clear all expired states, whatever key is given.
     */
    private static final String REMOVE_SQL_STATEMENT = "DELETE FROM baas_social_states mt where mt.session_id = :id or CURRENT_TIMESTAMP > mt.created + interval '5' minute";
    
    @Inject
    BAASAuthCredentialsMap(Connection conn, Log log, CryptoAgent crypto) {
        this.conn = conn;
        this.log = log;
        this.crypto = crypto;
        log.fine("Baas Credentials Map initialized");
    }
    
    public String get(String key) {
        // Passing null skips the projectId match in decryptPayload.
        return get(key, null);
    }

    public String get(String key, String expectedProjectId) {
        log.fine("BAASAuthCredentialsMap get called");
        // If no unexpired row exists this is null, and get then returns null through
        // decryptPayload's error handling.
        String data = executeQuerySQLStatement(GET_SQL_STATEMENT, key);
        return decryptPayload(data, expectedProjectId);
    }
    
    public boolean put(String key, String value) {
        log.fine("BAASAuthCredentialsMap put called");
        return executeUpdateSQLStatement(PUT_SQL_STATEMENT, key, encryptPayload(value));
    }
    
    public void remove(String key) {
        log.fine("BAASAuthCredentialsMap remove called");
        executeUpdateSQLStatement(REMOVE_SQL_STATEMENT, key);
    }
    
    /**
     * Returns DATA from the first matching row. It returns null both when nothing matches and when
     * reading fails, so callers cannot tell the two apart. The inner handler covers execution and
     * row reading, and the outer one covers preparing and binding.
     */
    private String executeQuerySQLStatement(String sql, String sessionId) {
        log.finer("Executing SQL block");
        
        try (PreparedStatement stmt = conn.prepareCall(sql)) {
            stmt.setString(1, sessionId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("DATA");
                }
            } catch (Exception e) {
                log.severe(OnPremAuthMessages.operationFailure(
                        OnPremAuthMessages.Operation.SESSION_STATE_READ,
                        OnPremAuthMessages.Reason.BACKEND_FAILURE));
            }
        } catch (SQLException e) {
            log.severe(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.SESSION_STATE_READ,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
        }
        return null;
    }

    /**
     * Rejects payloads without a non-blank projectId. It also lets JSON parse errors reach put's
     * caller, since nothing here catches them.
     */
    private String encryptPayload(String payload) {
        try (JsonReader reader = Json.createReader(new StringReader(payload))) {
            JsonObject object = reader.readObject();
            String projectId = object.getString(PROJECT_ID_FIELD, null);
            if (projectId == null || projectId.isBlank()) {
                throw new IllegalArgumentException("Session payload must contain projectId");
            }
            JsonObjectBuilder encrypted = Json.createObjectBuilder();
            for (Map.Entry<String, JsonValue> entry : object.entrySet()) {
                // projectId is stored in clear so decryptPayload can check it before decrypting
                // anything.
                if (PROJECT_ID_FIELD.equals(entry.getKey())) {
                    encrypted.add(entry.getKey(), entry.getValue());
                } else {
                    encrypted.add(entry.getKey(), encryptJsonValue(entry.getValue()));
                }
            }
            return encrypted.build().toString();
        }
    }

    /**
     * Returns null when projectId is missing or blank, or when expectedProjectId is set and
     * differs. For example, a stored "p1" checked against "p2" gives null without decrypting any
     * field.
     */
    private String decryptPayload(String payload, String expectedProjectId) {
        try (JsonReader reader = Json.createReader(new StringReader(payload))) {
            JsonObject object = reader.readObject();
            String actualProjectId = object.getString(PROJECT_ID_FIELD, null);
            if (actualProjectId == null || actualProjectId.isBlank()
                    || expectedProjectId != null && !expectedProjectId.equals(actualProjectId)) {
                return null;
            }
            JsonObjectBuilder decrypted = Json.createObjectBuilder();
            for (Map.Entry<String, JsonValue> entry : object.entrySet()) {
                if (PROJECT_ID_FIELD.equals(entry.getKey())) {
                    decrypted.add(entry.getKey(), entry.getValue());
                } else {
                    decrypted.add(entry.getKey(), decryptJsonValue(entry.getValue()));
                }
            }
            return decrypted.build().toString();
        } catch (RuntimeException e) {
            log.severe(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.SESSION_STATE_READ,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
            return null;
        }
    }

    /**
     * Serialises the value as JSON text before encrypting, so the string abc becomes "abc" with
     * its quotes and the number 42 becomes 42. The result is safe-Base64 text, so every stored
     * field except projectId is a JSON string.
     */
    private String encryptJsonValue(JsonValue value) {
        byte[] plaintext = value.toString().getBytes(StandardCharsets.UTF_8);
        try {
            return Base64.byteArrayToSafeBase64(crypto.encrypt(plaintext));
        } finally {
            // Overwrites the plaintext bytes whether encryption succeeds or throws.
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    private JsonValue decryptJsonValue(JsonValue value) {
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            throw new IllegalArgumentException("Encrypted session field must be a string");
        }
        String encoded = ((JsonString) value).getString();
        byte[] ciphertext = Base64.safeBase64ToByteArray(encoded);
        try {
            byte[] plaintext = crypto.decrypt(ciphertext);
            try {
                String json = new String(plaintext, StandardCharsets.UTF_8);
                try (JsonReader reader = Json.createReader(new StringReader(json))) {
                    // Parsing the decrypted JSON text restores the value's original type, for
                    // example a number stays a number rather than a string.
                    return reader.readValue();
                }
            } finally {
                Arrays.fill(plaintext, (byte) 0);
            }
        } finally {
            Arrays.fill(ciphertext, (byte) 0);
        }
    }
    
    /**
     * Binds values in order to placeholders 1..n. PUT passes id then the encrypted data, matching
     * the MERGE's placeholder order, and REMOVE passes only the id.
     */
    private boolean executeUpdateSQLStatement(String sql, String... values) {
        log.fine("Executing SQL block");
        
        try (PreparedStatement stmt = conn.prepareCall(sql)) {
            for (int i = 0; i < values.length; i++) { // parameter indexes start at 1
                stmt.setString(i + 1, values[i]);
            }
            stmt.executeUpdate();
            log.fine("executeUpdateSQLStatement completed");
            // Reports true once the statement runs, even if it changed no rows; remove ignores the
            // result.
            return true;
        } catch (SQLException e) {
            log.severe(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.SESSION_STATE_WRITE,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
        }
        return false;
    }
}
