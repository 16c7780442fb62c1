/*
 * Supplies the SMS provider settings for a project. getHandler fetches the stored credential of
 * key type sms through the base class, parses it as a JSON object and wraps its provider and
 * authToken values in SmsCredentials, using an empty string when either is absent. The nested
 * adapter marks authToken as the only confidential field for the crypto-backed secret store.
 */
package oracle.dbtools.baas.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

final class SmsSecretHandlerProvider extends BAASSecretHandlerProvider {
    private static final String SMS_KEY_TYPE = "sms";

    SmsSecretHandlerProvider(Connection conn, CryptoAgent crypto) {
        super(conn, new SmsSecretStoreAdapter(crypto));
    }

    @Override
    public BAASSecretHandler getHandler() throws GetException {
        JsonObject config = readObject(fetchCredential(SMS_KEY_TYPE));
        String provider = config.getString("provider", "");
        return new SmsCredentials(provider, config.getString("authToken", ""));
    }

    /**
     * Throws a JSON runtime exception if the stored text is not a JSON object, and the reader is
     * closed either way.
     */
    private static JsonObject readObject(String value) {
        try (JsonReader reader = Json.createReader(new StringReader(value))) {
            return reader.readObject();
        }
    }

    private static final class SmsSecretStoreAdapter extends BAASSecretStoreAdapter {
        private SmsSecretStoreAdapter(CryptoAgent crypto) {
            super(crypto);
        }

        @Override
        protected String[] returnConfidentialFields() {
            return SMS_SECRET_FIELDS;
        }
    }

    private static final String[] SMS_SECRET_FIELDS = new String[] {
        "authToken"
    };
}
