/*
 * Maps a request path to a template's handler table, picks the PL/SQL source for the request's
 * method, and runs it as one callable statement. Binds are found by scanning the source for :name
 * tokens and are set in the order the built Statement lists them, so each name's position decides
 * its index. Out binds for status and response are read after execution and turned into the HTTP
 * status and a JSON body.
 */
package oracle.dbtools.rest.resource.modules;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Serves a request with the handler of the best-matching template of its resource modules: the
 * handler's PL/SQL block runs over the request's connection. Its named binds take, in this order,
 * the template's parameters, the query's parameters and the request's headers (lower case, '-'
 * as '_', e.g. {@code :x_object_path}); {@code :body} is the request body as bytes and
 * {@code :body_text} as text. The block sets {@code :status_code}, the answer's status (200 when
 * unset), and {@code :response}, the answer's JSON body (none when null).
 */
public final class ResourceModuleDelegate {
    private static final String STATUS_CODE = "status_code";
    private static final String RESPONSE = "response";
    /**
     * A colon followed by word characters: :x_object_path yields the name x_object_path.
     */
    private static final Pattern BIND = Pattern.compile(":(\\w+)");

    private final Connection conn;
    private final Log log;
    private final RoutePatternSet<Handlers> templates;

    ResourceModuleDelegate(Connection conn, Log log, RoutePatternSet<Handlers> templates) {
        this.conn = conn;
        this.log = log;
        this.templates = templates;
    }

    /**
     * Serves the request; false when no template and method of the modules fit it, and nothing
     * was written.
     */
    public boolean service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        String path = UriRequest.uriRequest(request).getPathInfo();
        // choose picks the best template for the path; a method with no handler in it ends the
        // lookup, e.g. a DELETE to a template with only GET and POST returns false.
        MatchedTarget<Handlers> matched = templates.choose(path);
        // Method names are upper-cased before lookup, so a handler stored under GET also answers
        // get.
        String source = matched == null ? null : matched.target().get(request.getMethod().toUpperCase(Locale.ROOT));
        if (source == null) {
            return false;
        }
        // The chosen template's pattern is matched again to read the path's parameter values.
        Map<String, String> parameters = matched.target().pattern.matches(path).parameters();
        execute(source, request, parameters, (HttpServletResponse) resp);
        return true;
    }

    private void execute(String source, HttpServletRequest request, Map<String, String> templateParameters,
            HttpServletResponse response) throws IOException {
        Statement.Builder builder = new Statements().call().append(source);
        Matcher m = BIND.matcher(source);
        // Each :name occurrence in the source is declared as a parameter of the call.
        while (m.find()) {
            builder.parameter(m.group(1));
        }
        Statement statement = builder.build();
        byte[] body = null;
        // Zero means the bind is absent, since JDBC parameter indexes start at 1.
        int statusIndex = 0;
        int responseIndex = 0;
        try (CallableStatement call = conn.prepareCall(Statement.encode(statement))) {
            int index = 0;
            for (String name : statement) {
                index++;
                if (STATUS_CODE.equals(name)) {
                    call.registerOutParameter(statusIndex = index, Types.INTEGER);
                } else if (RESPONSE.equals(name)) {
                    call.registerOutParameter(responseIndex = index, Types.CLOB);
                } else if ("body".equals(name) || "body_text".equals(name)) {
                    // The body stream can be read only once, so the bytes are read on the first of
                    // :body or :body_text and reused for the other.
                    body = body == null ? request.getInputStream().readAllBytes() : body;
                    if ("body".equals(name)) {
                        call.setBytes(index, body);
                    } else {
                        // Decoded as UTF-8 whatever charset the request declares.
                        call.setString(index, new String(body, StandardCharsets.UTF_8));
                    }
                } else {
                    // Every other bind is set as a string from value, or null when no template
                    // parameter, query parameter or header provides it.
                    call.setString(index, value(name, request, templateParameters));
                }
            }
            call.execute();
            // An absent :status_code gives 200; a :status_code left null reads as 0 through getInt
            // and also becomes 200 below.
            int status = statusIndex == 0 ? HttpServletResponse.SC_OK : call.getInt(statusIndex);
            String answer = responseIndex == 0 ? null : call.getString(responseIndex);
            response.setStatus(status == 0 ? HttpServletResponse.SC_OK : status);
            if (answer != null) {
                response.setContentType("application/json");
                // The stream is closed after writing, which commits the response.
                try (OutputStream out = response.getOutputStream()) {
                    out.write(answer.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (SQLException e) {
            // Only the SQLState and vendor code are logged; the exception itself is passed to
            // InternalServerException.
            log.warning("Resource module handler failed: SQLState=" + e.getSQLState() + ", vendorCode=" + e.getErrorCode());
            throw new InternalServerException(e);
        }
    }

    private static String value(String name, HttpServletRequest request, Map<String, String> templateParameters) {
        // containsKey rather than a null check, so a template parameter wins over a query
        // parameter of the same name.
        if (templateParameters.containsKey(name)) {
            return templateParameters.get(name);
        }
        String parameter = request.getParameter(name);
        // Underscores become hyphens for the header lookup: :x_object_path reads header
        // x-object-path, and servlet header names match case-insensitively.
        return parameter != null ? parameter : request.getHeader(name.replace('_', '-'));
    }

    /**
     * The handlers of a template, by HTTP method.
     */
    static final class Handlers extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;
        /**
         * The template's route pattern, used in service to read the matched path's parameters.
         */
        final transient RoutePattern pattern;

        Handlers(RoutePattern pattern) {
            this.pattern = pattern;
        }
    }
}
