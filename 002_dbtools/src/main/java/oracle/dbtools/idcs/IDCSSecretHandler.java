package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;

/**
 * The admin client of a project's identity domain: its domain URL, and access tokens that it gets
 * with the client-credentials grant.
 */
public class IDCSSecretHandler implements BAASSecretHandler {
    private static final String SCOPE = "urn:opc:idm:__myscopes__";

    private final String domainURL;
    private final String clientId;
    private final String clientSecret;
    private final BAASHttpClients httpClients;

    public IDCSSecretHandler(String domainURL, String clientId, String clientSecret, BAASHttpClients httpClients) {
        this.domainURL = domainURL;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.httpClients = httpClients;
    }

    public String getDomainURL() {
        return domainURL;
    }

    /**
     * A new access token of the admin client, or null when the domain refuses or cannot be
     * reached. The client secret goes only to a domain that passes the identity-domain URL check.
     */
    public String getAccessToken() {
        try {
            String basic = Base64.getEncoder().encodeToString(
                    (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
            HttpRequest request = httpClients.newRequestBuilder(
                    URI.create(IDCSClient.validateAndNormalizeDomainURL(domainURL) + "/oauth2/v1/token"))
                    .header("Authorization", "Basic " + basic)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&scope="
                            + URLEncoder.encode(SCOPE, StandardCharsets.UTF_8)))
                    .build();
            HttpResponse<InputStream> response = httpClients.httpClient().send(request,
                    HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                if (response.statusCode() != 200) {
                    return null;
                }
                JsonObject token = Json.createReader(body).readObject();
                String accessToken = token.getString("access_token", "");
                return accessToken.isEmpty() ? null : accessToken;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
