package oracle.dbtools.baas;

import jakarta.inject.Inject;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Lets a request through only when its {@code apiKey} parameter names an active application of
 * the request's project (of the API version that the request names, when it names one).
 */
@Provides
public class BAASApiKeyVerifier implements BAASVerifier {
    public static final String REQUESTED_API_VERSION_ATTRIBUTE = BAASApiKeyVerifier.class.getName() + ".version";
    private static final String API_KEY_PARAM = "apiKey";

    private final Log log;

    @Inject
    public BAASApiKeyVerifier(Connection conn, Log log) {
        this.log = log;
    }

    @Override
    public void verify(HttpServletRequest req) throws Exception {
        String apiKey = req.getParameter(API_KEY_PARAM);
        if (apiKey == null || apiKey.isBlank()) {
            throw new Exception(401, "Incorrect API key");
        }
        BAAS.Project project = BAAS.Project.from(req);
        if (project == null) {
            throw new Exception(400, "Invalid project_id in request path");
        }
        if (!project.validApiKey(apiKey, (String) req.getAttribute(REQUESTED_API_VERSION_ATTRIBUTE))) {
            log.fine("API key refused");
            throw new Exception(401, "Incorrect API key");
        }
    }
}
