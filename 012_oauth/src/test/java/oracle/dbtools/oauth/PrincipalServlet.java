package oracle.dbtools.oauth;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * TEST FIXTURE: a path for authenticated principals only, {@code /_test/principal}, that answers
 * with the principal's name, the parameter {@code a} and the request's body.
 */
@Provides
@Dispatches(@PathTemplate(value = "/_test/principal", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.Authenticated"))
public class PrincipalServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.getWriter().print(request.getRemoteUser() + " " + request.getParameter("a") + " "
                + new String(request.getInputStream().readAllBytes(), "UTF-8"));
    }
}
