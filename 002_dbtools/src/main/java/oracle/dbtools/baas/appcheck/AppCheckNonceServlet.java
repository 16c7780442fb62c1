/*
 * Serves POST requests that hand an Android client a nonce for Play Integrity. The apiKey request
 * parameter is mapped through AppCheckProviderKeyResolver to a provider key for the current
 * project; only a key whose platform is "and" is accepted. A challenge is then minted in the
 * shared state store under that apiKey and provider key, and its token is returned as "nonce" with
 * the TTL as "expiresIn". Database failures become 503 and any non-Android or unresolvable
 * application becomes 400.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Issues short-lived nonces for Play Integrity retrieval.
 */
@Dispatches(@PathTemplate(
        name = "resources",
        value = "/_/baas-services/appcheck/:project_id/nonce",
        methods = "POST"
))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class)
public final class AppCheckNonceServlet extends BAASOperationServlet {

    /**
     * Five minutes; the same number is both the stored expiry and the expiresIn value sent to the
     * client, and is above the store's 10-second floor.
     */
    private static final long CHALLENGE_TTL_SECONDS = 300L;
    private final AppCheckChallengeStore challengeStore;

    @Inject
    public AppCheckNonceServlet(Log log, Connection conn, PathTemplates pathTemplates, BAASAuthCredentialsMap stateStore) {
        super(conn, log, pathTemplates);
        // A store per servlet instance; consumes from all instances still serialize on the store's
        // static lock.
        this.challengeStore = new AppCheckChallengeStore(stateStore, log);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String apiKey = req.getParameter("apiKey");
        String providerId;
        try {
            // Only SQLException is handled here; the resolver's IllegalArgumentException for an
            // unknown application, or for an apiKey that is not 32 hex digits, propagates out of
            // doPost.
            providerId = new AppCheckProviderKeyResolver(conn, log).resolve(project.getProjectId(), apiKey);
        } catch (SQLException e) {
            BAAS.Response.onError(resp, 503, "Unable to resolve Android application");
            return;
        }
        // resolve returns null for application types other than web and android, so both that case
        // and a web application end in the 400 response.
        if (providerId == null || !"and".equals(AppCheckKeyUtils.platformFromProviderKey(providerId))) {
            log.warning(AppCheckMessages.logMessage(
                    AppCheckMessages.Operation.APP_PLATFORM_LOOKUP,
                    AppCheckMessages.Reason.INVALID_PROVIDER
            ));
            BAAS.Response.onError(resp, 400, "Play Integrity requires an Android application");
            return;
        }

        // The challenge is keyed by the raw apiKey and canonical providerId, so redemption must
        // present the same pair.
        AppCheckChallengeStore.Challenge challenge = challengeStore.mint(apiKey, providerId, CHALLENGE_TTL_SECONDS);
        JsonObject response = Json.createObjectBuilder()
                .add("nonce", challenge.challenge)
                .add("expiresIn", CHALLENGE_TTL_SECONDS)
                .build();
        BAAS.Response.onSuccess(resp, response);
    }
}
