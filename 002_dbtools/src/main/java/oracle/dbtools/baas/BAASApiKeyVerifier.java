package oracle.dbtools.baas;

import jakarta.inject.Inject;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Rejects a request whose {@code apiKey} parameter is not an active application of the request's
 * project (for the API version that {@link #REQUESTED_API_VERSION_ATTRIBUTE} names, when set).
 */
@Provides
public class BAASApiKeyVerifier implements BAASVerifier {
  public static final String REQUESTED_API_VERSION_ATTRIBUTE = BAASApiKeyVerifier.class.getName() + ".requestedApiVersion";
  private static final String API_KEY_PARAM = "apiKey";

  @Inject
  public BAASApiKeyVerifier(Connection conn, Log log) {
    // the project on the request carries its own connection and log
  }

  @Override
  public void verify(HttpServletRequest req) throws Exception {
    String apiKey = req.getParameter(API_KEY_PARAM);
    BAAS.Project project = BAAS.Project.from(req);
    if (project == null) {
      throw new Exception(400, "Invalid project_id in request path");
    }
    if (apiKey == null || apiKey.isBlank() || !project.validApiKey(apiKey, (String) req.getAttribute(REQUESTED_API_VERSION_ATTRIBUTE))) {
      throw new Exception(401, "Incorrect API key");
    }
  }
}
