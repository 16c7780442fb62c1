/*
 * Each request gets its own child scope of the application services, holding the request,
 * response, timers, tracing context and a RequestConnection. The scope is also stored as request
 * attributes so code further down can find it. Control goes from service through a filter chain
 * built recursively over the filter list and ends in dispatch, which authenticates and hands off
 * to the chosen servlet. fail turns any exception escaping that path into a response. The finally
 * block always records diagnostics, returns the connection and clears the log context, in that
 * order.
 */
package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthMessages;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.RequestLogContext;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.http.auth.RequestCredentials;
import oracle.dbtools.http.auth.TokenEndpointDiagnostics;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ErrorLogger;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.ServletResponseExceptionMapper;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.servlet.DispatchableServletAdaptor;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;
import oracle.dbtools.url.mapping.node.NodeURLMappingIdentifier;
import oracle.jdbc.OracleConnection;

/**
 * Serves every request: makes its scope, runs it through the provided filters in priority order
 * (made once, when the server starts), then authenticates it and hands it to the servlet that the
 * {@link DispatchableServletsChooser} picks. To authenticate, its POST form body is read once (it
 * stays readable), and the provided {@link Authenticators} are given its credentials: a valid
 * result becomes the request's principal, an invalid one is answered 401 with its challenges.
 * The token endpoint's diagnostics are logged when a request ends. A {@link Connection} of the pool that the request is
 * mapped to (the default pool for the node) is taken when something asks for it, and handed back
 * when the request ends. A failure answers with its status; the server's own
 * failures are logged by the {@link ErrorLogger}.
 */
final class RequestPipeline extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by all requests; it maps any exception to a ServletResponseException that carries a
     * status and can write its own answer.
     */
    private static final ServletResponseExceptionMapper ERRORS = new ServletResponseExceptionMapper();
    /**
     * Resolves path templates from the match stored on the request under
     * DispatchableServletAdaptor.MATCHED_TEMPLATE.
     */
    private static final PathTemplates PATH_TEMPLATES = request -> (PathTemplateMatch) request
            .getAttribute(DispatchableServletAdaptor.MATCHED_TEMPLATE);

    private final transient Services application;
    private final transient List<Filter> filters;
    private final transient DispatchableServletsChooser chooser;
    private final transient UniversalConnectionPools pools;
    private final transient ErrorLogger errorLogger = new ErrorLogger(new LogPipe(ErrorLogger.class.getName()));
    private final transient Log log = Log.get(RequestPipeline.class);
    private final transient Log diagnostics = Log.get(TokenEndpointDiagnostics.class);

    RequestPipeline(Services application) {
        this.application = application;
        // Filters are acquired once here, so each filter is shared by all requests, and chain
        // walks this list in its stored order.
        this.filters = application.acquireAll(TypeQualifier.provides(Filter.class), false);
        this.chooser = application.acquire(DispatchableServletsChooser.class);
        this.pools = application.acquire(UniversalConnectionPools.class);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        RequestTracingContext tracing = new RequestTracingContext(request);
        ExecutionTimers timers = new ExecutionTimers();
        RequestConnection connection = new RequestConnection();
        // A plain Connection lookup takes the pooled connection at once, while the ords and plsql
        // names get a lazily connecting object. Both routes share this one RequestConnection, so a
        // request holds at most one pooled connection.
        Services scope = application.child()
                .set(HttpServletRequest.class, request)
                .set(HttpServletResponse.class, response)
                .set(PathTemplates.class, PATH_TEMPLATES)
                .set(RequestTracingContext.class, tracing)
                .set(ExecutionTimers.class, timers)
                .supply(Connection.class, connection::get)
                .supply("ords", Connection.class, connection::lazy)
                .supply("plsql", Connection.class, connection::lazy)
                .build();
        request.setAttribute(Services.SERVICES_ATTRIBUTE, scope);
        request.setAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE, scope);
        // Kept so the diagnostics in the finally block can report what went wrong.
        Exception failure = null;
        try {
            chain(0).doFilter(request, response);
        } catch (Exception e) {
            failure = e;
            fail(request, response, tracing, e);
        } finally {
            // Runs after fail, so the logged status is the one actually answered.
            TokenEndpointDiagnostics.response(diagnostics, request, response.getStatus(), tracing.ecid(), failure);
            // The connection goes back to the pool whether the request succeeded or failed; if
            // none was taken, nothing happens.
            connection.close();
            RequestLogContext.clear();
            log.fine(tracing.method() + " " + tracing.safePath() + " " + response.getStatus() + " " + timers);
        }
    }

    private FilterChain chain(int next) {
        // With two filters, chain(0) calls filter 0 with chain(1), which calls filter 1 with
        // chain(2), which is dispatch; a filter that never calls its chain ends the request before
        // authentication.
        if (next == filters.size()) {
            return this::dispatch;
        }
        return (request, response) -> filters.get(next).doFilter(request, response, chain(next + 1));
    }

    private void dispatch(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        HttpServletRequest authenticated = authenticate((HttpServletRequest) request);
        ChosenDispatcher<ServletRequest> chosen = chooser.choose(authenticated);
        // No candidate matched, so the NotFoundException reaches fail in service.
        if (!chosen.score().isMatch()) {
            throw new NotFoundException();
        }
        ((Servlet) chosen.dispatcher()).service(authenticated, response);
    }

    private HttpServletRequest authenticate(HttpServletRequest request) {
        Services scope = ServletRequests.getInstance().services(request);
        HttpRequests requests = scope.acquire(HttpRequests.class);
        HttpServletRequest form;
        try {
            // A badly encoded body is answered as a bad request whose reason names the body.
            form = requests.formBody(request);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(Reason.reason("body",
                    new TranslatableMessage(AuthMessages.class, "FormBody.0", "The form body is not well encoded.")));
        }
        AuthenticationResult result = scope.acquire(Authenticators.class)
                .authenticate(new RequestCredentials(form, scope.acquire(IdentityDomain.class)));
        // Recorded for the token endpoint diagnostics before the status decides the outcome.
        TokenEndpointDiagnostics.principal(form, "incomingPrincipal", result.principal(), result.status().name());
        // Any status other than VALID or INVALID lets the form request continue unchanged.
        switch (result.status()) {
        case VALID:
            return requests.modify(form).principal(result.principal()).build();
        case INVALID:
            throw new UnauthorizedException(null, result.challenges());
        default:
            return form;
        }
    }

    private void fail(HttpServletRequest request, HttpServletResponse response, RequestTracingContext tracing,
            Exception e) throws IOException {
        ServletResponseException error = ERRORS.mapError(e);
        // Only server errors are logged; client errors are just answered.
        if (error.isServerError()) {
            errorLogger.log(tracing, e);
        }
        // Once the response is committed its status and headers cannot change, so nothing more is
        // written.
        if (response.isCommitted()) {
            return;
        }
        // Drops body output not yet sent, so the error answer does not follow partial content.
        response.resetBuffer();
        // answered as the request was last seen, such as an https view of it
        HttpServletRequest current = ServletRequests.getInstance().services(request).acquire(HttpServletRequest.class);
        try {
            // true means the error wrote its own answer; false, or a ServletException, falls back
            // to plain text.
            if (error.service(current, response)) {
                return;
            }
        } catch (ServletException failure) {
            log.warning(failure);
        }
        response.setContentType("text/plain;charset=UTF-8");
        // Writes the status code, a space and the message, such as 404 followed by the error's
        // text.
        response.getWriter().println(error.statusCode() + " " + error.getMessage());
    }

    /**
     * The request's connection, taken from its pool when first asked for.
     */
    private final class RequestConnection {
        /**
         * Taken at most once per request and closed by close in service's finally block.
         */
        private Connection connection;

        /**
         * The connection as a stand-in that takes it from the pool only when it is first used, so
         * that a servlet made only to be asked whether it fits the request needs no pool.
         */
        Connection lazy(Services scope) {
            // The object implements OracleConnection, so it can be cast to the driver's interface.
            // Every call on it, even toString or hashCode, goes through get and takes the pooled
            // connection.
            return (Connection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                    new Class<?>[] {OracleConnection.class}, (proxy, method, args) -> {
                        try {
                            return method.invoke(get(scope), args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflective wrapper, so the caller sees the driver's own
                            // exception, such as SQLException.
                            throw e.getCause();
                        }
                    });
        }

        /**
         * Synchronized so that concurrent first uses, through the lazy object and direct lookups,
         * still take only one connection.
         */
        synchronized Connection get(Services scope) {
            if (connection == null) {
                String pool = "default";
                // Uses the request's mapped pool unless there is no mapping target or it is the
                // node-wide target, in which case the default pool serves it.
                if (scope.select(URLMappingTargetIdentifier.class).isAvailable()) {
                    URLMappingTargetIdentifier target = scope.acquire(URLMappingTargetIdentifier.class);
                    if (target != NodeURLMappingIdentifier.INSTANCE) {
                        pool = target.poolIdentifier();
                    }
                }
                connection = pools.connection(pool);
            }
            return connection;
        }

        synchronized void close() {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.warning(e);
                }
            }
        }
    }
}
