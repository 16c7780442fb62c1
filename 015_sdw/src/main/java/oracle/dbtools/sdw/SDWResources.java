/*
 * Serves the static files of a web UI under the "_sdw" base path and refuses every GET while any
 * of three injected feature flags is off. The bare base path under this servlet's own context is
 * redirected permanently to a landing page. Other GETs and authorization checks go to a resource
 * handler built once in the constructor. The performance-hub template allows same-origin framing,
 * while the general resource template denies framing.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.sdw.resources.SDWStaticResources;

@Provides
@Dispatches( {
	@PathTemplate(name = "resource.perfhub", value = "/_sdw/js/sdw/plugins/performance-hub/:resourcePath*", frameOptions = FramePolicy.SAME_ORIGIN, overlaps = true),
	@PathTemplate(name = "resource", value = "/_sdw/:resourcePath*", frameOptions = FramePolicy.DENY, overlaps = true),
	@PathTemplate(name = "index", value = "/_sdw/", frameOptions = FramePolicy.SAME_ORIGIN),
})
public class SDWResources extends HttpServletBase {
	
	private final HttpResourceHandler httpResources;
	// Computed once at construction, so later changes to the flags are not seen by this instance.
	private final boolean allDependenciesEnabled;
	private static final String SDW_UI_BASE = "/_sdw/";
	// Relative redirect target: a client resolves it against the "/_sdw/" request path, giving the
	// sibling "sql-developer" path.
	private static final String SDW_LANDING = "../sql-developer";
	private static final long serialVersionUID = -7142806878758849926L;

	
	// Uses the same handler that serves the files, so access rules follow the served resources.
	public  AuthorizationConstraint getConstraint (HttpServletRequest  request) throws ServletException, IOException {
		return httpResources.getConstraint(request);
	}

	@Inject
	SDWResources(final SDWStaticResources resources, final HttpResources httpResources, final @Named("feature.sdw") Boolean sdwEnabled, final @Named("restEnabledSql.active") Boolean restSQLEnabled, final @Named("database.api.enabled") Boolean databaseAPIEnabled) {
		this.httpResources = httpResources.serve(resources).basePath("_sdw").build();
		// Auto-unboxing means a null flag would throw NullPointerException here.
		this.allDependenciesEnabled = sdwEnabled && restSQLEnabled && databaseAPIEnabled;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Checked before any path handling, so a disabled feature rejects the redirect too.
		if (!this.allDependenciesEnabled) {
			throw new DisabledException();
		}
		String servletContextPath = getServletContext().getContextPath();
		UriRequest uri = UriRequest.builder(req).build();//rebuild to get the path and context of the request
		// Compared with the servlet's own context path, so "/_sdw/" reached under another context
		// is served rather than redirected.
		String requestContextPath = uri.getContextPath();
		// the bare UI base under this servlet's own context redirects to the landing page
		if ((SDW_UI_BASE.equals(uri.getPathInfo())) && (servletContextPath.equals(requestContextPath))) {
			throw new MovedPermanentlyException(SDW_LANDING);
		}
		this.httpResources.service(req, resp);
	}
}
