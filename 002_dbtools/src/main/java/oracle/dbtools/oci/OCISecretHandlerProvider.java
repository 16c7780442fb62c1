/*
 * Turns the project's stored "oci" credential into a request signer. getHandler fetches the
 * credential text through the inherited fetchCredential, using the connection and store adapter
 * given to the constructor. It parses that text as one JSON object and passes four of its string
 * fields, with the log, to an OCISignerV1.
 */
package oracle.dbtools.oci;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads the project's stored "oci" API key (tenancy_ocid, user_ocid, fingerprint, private_key)
 * and makes its request signer.
 */
public class OCISecretHandlerProvider extends BAASSecretHandlerProvider {
    private static final String OCI_KEY_TYPE = "oci";
    private final Log log;

    public OCISecretHandlerProvider(Connection conn, OCISecretStoreAdapter adapter, Log log) {
        super(conn, adapter);
        this.log = log;
    }

    @Override
    public BAASSecretHandler getHandler() throws GetException {
        JsonObject key;
        // The reader is closed before the signer is built. Text that is not a JSON object fails in
        // readObject, and a missing field fails in getString, so neither reaches the catch below.
        try (JsonReader reader = Json.createReader(new StringReader(fetchCredential(OCI_KEY_TYPE)))) {
            key = reader.readObject();
        }
        try {
            return new OCISignerV1(key.getString("tenancy_ocid"), key.getString("user_ocid"),
                    key.getString("fingerprint"), key.getString("private_key"), log);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            // A key that does not decode as a PKCS#8 RSA key reaches the caller as this unchecked
            // exception.
            throw new IllegalArgumentException("Invalid .pem key used!");
        }
    }
}
