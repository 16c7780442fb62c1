/*
 * Serves HTTP requests from database-defined resource modules: each module pairs URI templates
 * with handlers. canDispatch turns away built-in resources and otherwise defers to a
 * ModulesChooser. getConstraint picks the authorization rule from the privilege mappings, first by
 * the chosen handler and then by the request path. service applies the APEX bot policy before
 * handing the request to a ModulesDispatcherDelegate. The chooser, the delegate and the module
 * loader are all built once in the constructor and shared by every request.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.ApexBotPolicy;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.BuiltInResources;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ModulesChooser;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleLoader;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;
import oracle.dbtools.url.mapping.metadata.MetadataLoader.Service;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;
import oracle.dbtools.url.mapping.util.ServletContextUtil;

/**
 * 
 * The dispatcher dispatches requests to resource modules: combinations of
 * templates (URIs) and handlers (SQL statements).
 * 
 *
 */
@Provides(JDBCResourceDispatcher.class)
public class JDBCResourceDispatcher extends DispatchableServletBase {

	/**
	 * Checked first in canDispatch, so that a module template matching a built-in path never
	 * claims it.
	 */
	private final BuiltInResources builtInResources;

    /**
     * Consulted only for requests that ServletContextUtil marks as APEX router requests.
     */
    private final ApexBotPolicy apexBotPolicy;

	// connection used for the APEX bot policy check: the plsql connection when present, otherwise the ords one
	private final Connection policyConnection;

	/**
	 * Decides whether a request matches a module, using the JDBC module metadata loader built in
	 * the constructor.
	 */
	private final ModulesChooser chooser;
	/**
	 * Does the actual request handling once the bot policy check has passed.
	 */
	private final ModulesDispatcherDelegate delegate;
	private final JDBCPrivilegeMappings privileges;
	private final Log log;
	private final ExecutionTimers timers;
	/**
	 * May be null because it is injected as optional, and is passed to the bot policy as it is.
	 */
	private final URLMappingTargetIdentifier targetIdentifier;
	private static final long serialVersionUID = -1051481474320948790L;

	/**
	 * The same generators instance feeds both the delegate and the module loader, so matching and
	 * serving see the same resource generators.
	 */
	@Inject
	JDBCResourceDispatcher(@Named("ords") Connection conn, Statements stmts, JDBCStatements jdbc,
			DispatchableServletDependencies deps, ResourceModulePatterns routes, ResourceGenerators generators, JDBCDispatchHooks hooks, BuiltInResources builtInResources,
			OrdsMetadataLoader metadataLoader, @Optional @Named("plsql") Connection plsqlConnection,
			@Optional URLMappingTargetIdentifier targetIdentifier,ApexBotPolicy apexBotPolicy, JDBCPrivilegeMappings privileges) {
		super(deps);
		this.log = deps.log();
		this.timers = deps.timers();
        this.policyConnection = plsqlConnection != null ? plsqlConnection : conn;
        this.targetIdentifier = targetIdentifier;
        this.apexBotPolicy = apexBotPolicy;
        delegate = new ModulesDispatcherDelegate(deps, generators);
		ResourceModuleLoader loader = new JDBCModuleMetadataLoader(metadataLoader, routes, ServletRequests.getInstance(),
				hooks,generators);
		chooser = new ModulesChooser(this.log,this.timers,loader);
		this.builtInResources = builtInResources;
		this.privileges = privileges;

	}
	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		// Requests that are not HTTP requests skip the built-in check and go straight to the
		// chooser.
		if (request instanceof HttpServletRequest
				&& builtInResources.isBuiltInResource((HttpServletRequest) request)) {
			return DispatchScore.CANNOT_DISPATCH; // very important - otherwise, resource might hide built-in resource
		}
	    return chooser.canDispatch(request);
	}
	
	/**
	 * The privilege of the chosen handler: its own, its module's or that of a mapping over its
	 * template; else that of a mapping over the request's path.
	 */
	@Override
	public AuthorizationConstraint getConstraint(HttpServletRequest request) {
		// The handler is read from the request attribute keyed by
		// JDBCModuleMetadataLoader.HANDLER, and the cast yields null when nothing is stored there.
		AuthorizationConstraint constraint = privileges.authorizationConstraint(request,
				(Service) request.getAttribute(JDBCModuleMetadataLoader.HANDLER));
		// A null result from the handler-based lookup falls back to the lookup that uses only the
		// request.
		return constraint != null ? constraint : privileges.authorizationConstraint(request);
	}

	/**
	 * Checks the bot policy and then delegates, so a denied bot never reaches module code.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	    // APEX bot policy check
        if(ServletContextUtil.isApexRouterRequest(request) && !apexBotPolicy.allowed(request, policyConnection, targetIdentifier)) {
            // The Forbidden error carries a single reason tagged "user-agent", and throwing it
            // stops handling before the delegate runs.
            throw new ForbiddenException(new Reason[]{Reason.reason("user-agent", new TranslatableMessage("Bot access is not allowed"))});
        }

       // Reached when the request is not an APEX router request, or when the policy allows it.
       delegate.service(request, response);
	}

}
