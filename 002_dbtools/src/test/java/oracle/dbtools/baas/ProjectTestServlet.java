package oracle.dbtools.baas;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The tests' project route: a BAAS operation servlet that answers with its project's id.
 */
@Provides
@Dispatches(@PathTemplate("/_test/baas/:project_id"))
@EnabledBy(BAASSettings.BAAS_FEATURE)
@Verifiers(BAASRateLimitVerifier.class)
public class ProjectTestServlet extends BAASOperationServlet {
    private static final long serialVersionUID = 1L;

    @Inject
    public ProjectTestServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print(project.getProjectId());
    }
}
