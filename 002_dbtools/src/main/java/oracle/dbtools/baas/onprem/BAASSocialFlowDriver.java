package oracle.dbtools.baas.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.onprem.OAuthCredentials;
import oracle.dbtools.onprem.OIDCCredentials;
import oracle.dbtools.onprem.OnPremSecretStoreAdapter;
import oracle.dbtools.onprem.SAMLCredentials;
import oracle.dbtools.onprem.SAMLSecretStoreAdapter;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The project's side of a social sign-in: the stored client of a sign-in method, and the BAAS
 * token for the user whom the identity provider confirmed.
 */
final class BAASSocialFlowDriver {
    /** The scopes and lifetime of the token that an on-premises sign-in gets. */
    private static final String SIGN_IN_SCOPE = "baas-database baas-auth baas-storage";
    private static final int SIGN_IN_TTL_SECONDS = 3600;

    private static final String GET_AUTH_PROFILE_PLSQL = "DECLARE "
            + "l_response json_object_t; "
            + "status number; "
            + "BEGIN "
            + "BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GETAUTHPROFILE(?, ?, l_response, status); "
            + "? := status; "
            + "? := l_response.stringify; "
            + "END;";

    private final Connection conn;
    private final CryptoAgent crypto;
    private final Log log;

    BAASSocialFlowDriver(Connection conn, CryptoAgent crypto, Log log) {
        this.conn = conn;
        this.crypto = crypto;
        this.log = log;
    }

    /**
     * The client stored under the sign-in method (its key type in the project's key store): SAML
     * settings for "saml_" methods, an OIDC client for "oidc_" ones, an OAuth client otherwise.
     */
    BAASSecretHandler getCredentials(String method) throws BAASSecretHandlerProvider.GetException {
        boolean saml = method.startsWith("saml_");
        return new BAASSecretHandlerProvider(conn, saml ? new SAMLSecretStoreAdapter(crypto) : new OnPremSecretStoreAdapter(crypto)) {
            @Override
            public BAASSecretHandler getHandler() throws GetException {
                try (JsonReader reader = Json.createReader(new StringReader(fetchCredential(method)))) {
                    JsonObject stored = reader.readObject();
                    if (saml) {
                        return new SAMLCredentials(stored.getString("entityID", ""), stored.getString("SSOurl", ""),
                                stored.getString("certificate", ""));
                    }
                    if (method.startsWith("oidc_")) {
                        return new OIDCCredentials(method, stored.getString("ci", ""), stored.getString("cs", ""),
                                stored.getString("discoveryUrl", ""));
                    }
                    return new OAuthCredentials(stored.getString("ci", ""), stored.getString("cs", ""));
                }
            }
        }.getHandler();
    }

    /**
     * Whether the project's sign-in method is switched on: the "active" flag of its auth profile.
     */
    boolean isActive(String projectId, String method) throws BAASVerifier.Exception {
        try (CallableStatement stmt = conn.prepareCall(GET_AUTH_PROFILE_PLSQL)) {
            stmt.setString(1, projectId);
            stmt.setString(2, method);
            stmt.registerOutParameter(3, Types.INTEGER);
            stmt.registerOutParameter(4, Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(3);
            if (status != 200) {
                throw new BAASVerifier.Exception(status, "Failed to get IdP status");
            }
            String response = stmt.getString(4);
            if (response == null || response.isBlank()) {
                return false;
            }
            try (JsonReader reader = Json.createReader(new StringReader(response))) {
                return reader.readObject().getInt("active", 0) == 1;
            }
        } catch (SQLException e) {
            log.warning("Auth profile lookup failed: SQLState=" + e.getSQLState());
            throw new BAASVerifier.Exception(500, "Failed to get IdP status");
        }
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
