/*
 * Serves two owner-only console endpoints for one application user of a project. GET lists that
 * user's MFA factors and POST resets them, each by running an anonymous PL/SQL block over the
 * injected connection. doGet and doPost pass their expected route name and block to one shared
 * execute method. execute checks the matched route, the caller's project role and the user_guid
 * path parameter in that order, and only then binds and runs the block. Each block returns an
 * HTTP-style status number and an optional JSON text, which execute turns into the servlet
 * response.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;

import java.io.IOException;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(value = {
    @PathTemplate(value = "/_/baas-panel/onprem/:project_id/mfa/users/:user_guid/factors", name = BaasOnPremMfaServlet.USER_FACTORS_ROUTE, methods = {"GET"}),
    @PathTemplate(value = "/_/baas-panel/onprem/:project_id/mfa/users/:user_guid/factors/reset", name = BaasOnPremMfaServlet.USER_FACTORS_RESET_ROUTE, methods = {"POST"})
})
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
public class BaasOnPremMfaServlet extends BAASOperationServlet {
    static final String USER_FACTORS_ROUTE = "onprem-mfa-user-factors";
    static final String USER_FACTORS_RESET_ROUTE = "onprem-mfa-user-factors-reset";

    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
    // Looks up the user's email by uuid within the project taken from the BAAS_PROJECT_CTX
    // context, then asks the MFA package for that user's factors. An unknown uuid raises
    // no_data_found and becomes status 404 with an error JSON. Binds in order: 1 the uuid, 2 the
    // status out, 3 the stringified response out, which is null when there is no response object.
    private static final String USER_FACTORS_PLSQL =
        "declare\n" +
        "  l_email varchar2(256);\n" +
        "  l_response json_object_t;\n" +
        "  status number;\n" +
        "begin\n" +
        "  begin\n" +
        "    select email into l_email from baas_appuser_metadata\n" +
        "     where project_id = sys_context('BAAS_PROJECT_CTX', 'project_id') and uuid = ?;\n" +
        "    BAASSYS.DBMS_BAAS.OBAAS_MFA_GET_FACTORS(\n" +
        "      sys_context('BAAS_PROJECT_CTX', 'project_id'), l_email, l_response, status);\n" +
        "  exception when no_data_found then\n" +
        "    status := 404;\n" +
        "    l_response := json_object_t('{\"error\":\"Invalid MFA user\"}');\n" +
        "  end;\n" +
        "  ? := status;\n" +
        "  ? := case when l_response is null then null else l_response.stringify end;\n" +
        "end;\n";
    // Unlike the lookup, takes the project id explicitly as bind 1 and the user guid as bind 2,
    // with status and response text as outs 3 and 4.
    private static final String USER_FACTORS_RESET_PLSQL =
        "declare\n" +
        "  l_response json_object_t;\n" +
        "  status number;\n" +
        "begin\n" +
        "  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_MFA_RESET(\n" +
        "    ?, ?, l_response, status);\n" +
        "  ? := status;\n" +
        "  ? := case when l_response is null then null else l_response.stringify end;\n" +
        "end;\n";
    private static final long serialVersionUID = 826941632240113110L;

    @Inject
    public BaasOnPremMfaServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        execute(request, response, USER_FACTORS_ROUTE, USER_FACTORS_PLSQL);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The trailing true selects the four-bind layout that matches USER_FACTORS_RESET_PLSQL;
        // the GET overload passes false for the three-bind lookup.
        execute(request, response, USER_FACTORS_RESET_ROUTE, USER_FACTORS_RESET_PLSQL, true);
    }

    private void execute(HttpServletRequest request, HttpServletResponse response, String expectedRoute, String plsql) throws IOException {
        execute(request, response, expectedRoute, plsql, false);
    }

    private void execute(HttpServletRequest request, HttpServletResponse response, String expectedRoute, String plsql, boolean reset) throws IOException {
        PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        // Guards against a handler being reached through the other template; for example, a POST
        // matched to the factors route gets 404 rather than running the wrong block.
        if (!expectedRoute.equals(matched.name())) {
            BAAS.Response.onError(response, 404, "MFA route not found");
            return;
        }
        // Only project owners pass, and the role is checked before any path parameter is read.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        String userGuid = matched.parameters().get("user_guid");
        if (userGuid == null || userGuid.isBlank()) {
            BAAS.Response.onError(response, 400, "Invalid MFA user");
            return;
        }
        // Bind positions must follow the order of the ? markers in the chosen block. The reset
        // flag picks the layout, so pairing a block with the wrong flag would bind the wrong
        // values.
        try (CallableStatement statement = conn.prepareCall(plsql)) {
            if (reset) {
                statement.setString(1, project.getProjectId());
                statement.setString(2, userGuid);
                statement.registerOutParameter(3, Types.INTEGER);
                statement.registerOutParameter(4, Types.CHAR);
            } else {
                statement.setString(1, userGuid);
                statement.registerOutParameter(2, Types.INTEGER);
                statement.registerOutParameter(3, Types.CHAR);
            }
            statement.execute();
            int status = statement.getInt(reset ? 3 : 2);
            String body = statement.getString(reset ? 4 : 3);
            // Only status 200 counts as success, and a null body then becomes an empty JSON
            // object. Any other status, such as 404 from an unknown uuid, is sent as an error with
            // the block's JSON text as the message.
            if (status == HttpServletResponse.SC_OK) {
                BAAS.Response.onSuccess(response, body == null
                    ? Json.createObjectBuilder().build()
                    : Json.createReader(new StringReader(body)).readObject());
            } else {
                BAAS.Response.onError(response, status, body == null ? "MFA operation failed" : body);
            }
        } catch (SQLException | RuntimeException e) {
            // Body text that is not a JSON object makes readObject throw a runtime exception,
            // which also lands here and is reported as 500. The exception detail is neither logged
            // nor returned.
            log.warning("OnPrem MFA user-factor operation failed");
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "MFA operation failed");
        }
    }
}
