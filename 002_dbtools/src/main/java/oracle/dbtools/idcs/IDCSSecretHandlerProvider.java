package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.http.BAASHttpClients;

/**
 * Builds the {@link IDCSSecretHandler} from the project's stored "idcs" configuration: its domain
 * URL and admin client.
 */
public class IDCSSecretHandlerProvider extends BAASSecretHandlerProvider {
    private static final String IDCS_KEY_TYPE = "idcs";

    private final BAASHttpClients httpClients;

    public IDCSSecretHandlerProvider(Connection conn, IDCSSecretStoreAdapter adapter) {
        this(conn, adapter, BAASHttpClients.defaults());
    }

    public IDCSSecretHandlerProvider(Connection conn, IDCSSecretStoreAdapter adapter, BAASHttpClients httpClients) {
        super(conn, adapter);
        this.httpClients = httpClients;
    }

    @Override
    public BAASSecretHandler getHandler() throws GetException {
        JsonObject config = Json.createReader(new StringReader(fetchCredential(IDCS_KEY_TYPE))).readObject();
        String domainURL = config.getString("domain_url", "");
        String clientId = config.getString("adminClientId", "");
        String clientSecret = config.getString("adminClientSecret", "");
        if (domainURL.isEmpty() || clientId.isEmpty() || clientSecret.isEmpty()) {
            throw new GetException(404);
        }
        return new IDCSSecretHandler(domainURL, clientId, clientSecret, httpClients);
    }
}
