/*
 * Wraps a servlet described by dispatch metadata so it can be dispatched. `canDispatch` delegates
 * scoring to the metadata. `service` matches the request to a template and stores the match in a
 * request attribute. It then sets the frame header and checks privileges, initialises the servlet
 * on first use, and runs it under a dispatch timer. Privileges come from the matched template, a
 * `RequiresPrivilege` annotation on the servlet class and one on the `doXxx` handler for the HTTP
 * method. An `HttpServletBase` servlet's own constraint is added too. The static `authorize` is
 * shared with `DispatchableServletBase`.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingPolicy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingSupport;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Dispatches to a servlet by its path templates. Before the servlet runs, the matched template is
 * kept in the request attribute {@link #MATCHED_TEMPLATE} and sets the answer's
 * {@code X-Frame-Options}, and the request's principal must meet the constraints of the template's
 * and the servlet's privileges and the servlet's own constraint: when it is unauthenticated the
 * request is answered 401 with the constraint's challenges, when it lacks the privilege 403.
 */
public class DispatchableServletAdaptor implements DispatchableServlet, HasNodeMappingPolicy {
    /**
     * The key is prefixed with the class name, so it cannot clash with attributes other code sets.
     */
    public static final String MATCHED_TEMPLATE = DispatchableServletAdaptor.class.getName() + ".matchedTemplate";

    private final DispatchMetaData metadata;
    private final Servlet servlet;
    private final DispatchableServletDependencies deps;

    public DispatchableServletAdaptor(DispatchMetaData metadata, Servlet servlet, DispatchableServletDependencies deps) {
        this.metadata = metadata;
        this.servlet = servlet;
        this.deps = deps;
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        return metadata.canDispatch(request);
    }

    /**
     * Read from the servlet's own {@link NodeMappingSupport}.
     */
    @Override
    public boolean nodeMappingAllowed() {
        NodeMappingSupport support = servlet.getClass().getAnnotation(NodeMappingSupport.class);
        // A servlet without the annotation allows node mapping; only `NOT_ALLOWED` refuses it.
        return support == null || support.value() != NodeMappingPolicy.NOT_ALLOWED;
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        PathTemplateMetaData.Match match = metadata.match((HttpServletRequest) request);
        // Stored before authorisation, so the attribute is present even when the checks below
        // throw 401 or 403.
        request.setAttribute(MATCHED_TEMPLATE, match);
        ((HttpServletResponse) response).setHeader("X-Frame-Options", match.frameOptions().header());
        // Runs before the servlet is initialised, so a refused request never triggers `init`.
        authorize((HttpServletRequest) request, match);
        // A servlet that was never initialised gets a synthetic config the first time a request
        // reaches it.
        if (servlet.getServletConfig() == null) {
            servlet.init(config(request.getServletContext()));
        }
        // Only the servlet's own work is timed. The `finally` block stops the timer even when the
        // servlet throws.
        ExecutionTiming timing = deps.timers().timer(TimingPoints.DISPATCH).start();
        try {
            servlet.service(request, response);
        } finally {
            timing.stop();
        }
    }

    private void authorize(HttpServletRequest request, PathTemplateMetaData.Match match) throws ServletException, IOException {
        List<AuthorizationConstraint> constraints = new ArrayList<>();
        RequiresPrivilege required = servlet.getClass().getAnnotation(RequiresPrivilege.class);
        RequiresPrivilege handler = handlerPrivilege(request.getMethod());
        // Privilege order is template, class annotation, then handler method annotation, and an
        // empty string means none. `authorize` stops at the first failing constraint, so this
        // order picks which challenges a 401 carries.
        for (String privilege : new String[] {match.requiresPrivilege(), required == null ? "" : required.value(),
                handler == null ? "" : handler.value()}) {
            if (!privilege.isEmpty()) {
                constraints.add(deps.privileges().constraint(privilege));
            }
        }
        // Only `HttpServletBase` servlets can add a per-request constraint, and null means it adds
        // none.
        AuthorizationConstraint own = servlet instanceof HttpServletBase ? ((HttpServletBase) servlet).getConstraint(request) : null;
        if (own != null) {
            constraints.add(own);
        }
        authorize(request, constraints, deps.privileges());
    }

    /**
     * Fails unless the request's principal meets every constraint: 401 when it is unauthenticated,
     * with the constraint's challenges, or those of its privilege when it has none; else 403.
     */
    public static void authorize(HttpServletRequest request, List<AuthorizationConstraint> constraints,
            PrivilegeConstraints privileges) {
        // The principal is read once and checked against every constraint in order. An empty list
        // always passes.
        Principal principal = request.getUserPrincipal();
        for (AuthorizationConstraint constraint : constraints) {
            if (!constraint.authorized(principal)) {
                // An authenticated principal that fails always gets 403 and no challenge, since
                // logging in again would not help.
                if (principal != null) {
                    throw new ForbiddenException();
                }
                AuthenticationChallenge[] challenges = constraint.challenges();
                throw new UnauthorizedException(null,
                        challenges.length > 0 ? challenges : privileges.constraint(constraint.name()).challenges());
            }
        }
    }

    /**
     * The privilege on the servlet's method that handles the HTTP method, e.g. doPost for POST.
     */
    private RequiresPrivilege handlerPrivilege(String method) {
        // For example, "POST" gives "doPost" and "DELETE" gives "doDelete". The method name must
        // be non-empty for `charAt(0)`.
        String name = "do" + method.charAt(0) + method.substring(1).toLowerCase(java.util.Locale.ROOT);
        for (Class<?> type = servlet.getClass(); type != null; type = type.getSuperclass()) {
            try {
                // The nearest class that declares the handler decides. If that declaration lacks
                // the annotation, the result is null and superclasses are not searched further.
                return type.getDeclaredMethod(name, HttpServletRequest.class, HttpServletResponse.class)
                        .getAnnotation(RequiresPrivilege.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private ServletConfig config(ServletContext context) {
        // The servlet is named by its class name and has no init parameters.
        return new ServletConfig() {
            @Override
            public String getServletName() {
                return servlet.getClass().getName();
            }

            @Override
            public ServletContext getServletContext() {
                return context;
            }

            @Override
            public String getInitParameter(String name) {
                return null;
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        };
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Container-driven lifecycle calls go straight to the wrapped servlet, so an `init` here
        // counts as the first-use initialisation.
        servlet.init(config);
    }

    @Override
    public ServletConfig getServletConfig() {
        return servlet.getServletConfig();
    }

    @Override
    public String getServletInfo() {
        return servlet.getServletInfo();
    }

    @Override
    public void destroy() {
        servlet.destroy();
    }

    @Override
    public String toString() {
        return servlet.getClass().getName();
    }
}
