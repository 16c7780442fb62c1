package oracle.dbtools.baas.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.onprem.OIDCCredentials;
import oracle.dbtools.onprem.OnPremSecretStoreAdapter;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The project's side of a social sign-in: the stored client of a sign-in method, and the BAAS
 * token for the user whom the identity provider confirmed.
 */
final class BAASSocialFlowDriver {
    /** The scopes and lifetime of the token that an on-premises sign-in gets. */
    private static final String SIGN_IN_SCOPE = "baas-database baas-auth baas-storage";
    private static final int SIGN_IN_TTL_SECONDS = 3600;

    private final Connection conn;
    private final CryptoAgent crypto;
    private final Log log;

    BAASSocialFlowDriver(Connection conn, CryptoAgent crypto, Log log) {
        this.conn = conn;
        this.crypto = crypto;
        this.log = log;
    }

    /**
     * The client stored under the sign-in method (its key type in the project's key store).
     */
    BAASSecretHandler getCredentials(String method) throws BAASSecretHandlerProvider.GetException {
        return new BAASSecretHandlerProvider(conn, new OnPremSecretStoreAdapter(crypto)) {
            @Override
            public BAASSecretHandler getHandler() throws GetException {
                try (JsonReader reader = Json.createReader(new StringReader(fetchCredential(method)))) {
                    JsonObject stored = reader.readObject();
                    return new OIDCCredentials(method, stored.getString("ci", ""), stored.getString("cs", ""),
                            stored.getString("discoveryUrl", ""));
                }
            }
        }.getHandler();
    }

    /**
     * Signs the user of the profile in to the project (the database registers a user it does not
     * know yet) and gives the BAAS token response.
     */
    JsonObject registerUser(String projectId, JsonObject profile) throws BAASVerifier.Exception {
        PLSQLResponse token = new BAAS.Project(conn, log, projectId).generateOnPremToken(profile, SIGN_IN_SCOPE, SIGN_IN_TTL_SECONDS);
        if (token == null) {
            throw new BAASVerifier.Exception(500, "Failed to generate BAAS token");
        }
        if (token.getStatusCode() != 200) {
            throw new BAASVerifier.Exception(token.getStatusCode(), token.getResponse().getString("error", "Sign-in refused"));
        }
        return token.getResponse();
    }
}
