/*
 * Decides whether catalog modules and templates are protected, and passes authorization questions
 * on to OpenAPICatalogSecurity. The forwarding methods throw IllegalStateException when that
 * collaborator was not injected. The protection checks read the nested table in the result set's
 * patterns column on first use, cache every pattern string, and match paths against them with
 * RoutePatterns. Later calls reuse the cache and never read a result set again, so an instance
 * keeps the patterns of the first result set it reads. A non-AutoREST module also counts as
 * protected when its MODULE_DIRECTLY_PROTECTED column is true.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

@Provides(SecurityChecker.class)
public class SecurityChecker {

	private static final String MODULE_PROTECTED_COLUMN = "MODULE_DIRECTLY_PROTECTED";
	private static final String PROTECTED_PATTERNS = "patterns";
	private static final String PATTERN_COLUMN = "pattern";
	private final RoutePatterns patterns;
	private final OpenAPICatalogSecurity catalogSecurity;
	/**
	 * Null means not yet loaded; it is reset to null after a failed read so the next call tries
	 * again.
	 */
	private List<String> cachedSchemaPatterns = null;

	@Inject
	public SecurityChecker(RoutePatterns patterns, @Optional OpenAPICatalogSecurity catalogSecurity) {
		this.patterns = patterns;
		this.catalogSecurity = catalogSecurity;
	}

	public List<AuthorizationConstraint> authorizationConstraintsForOperation(HttpServletRequest request,
			String patternRoute, String method, BigDecimal moduleId) {
		if (catalogSecurity == null) {
			throw new IllegalStateException("OpenAPI catalog security services are not available");
		}
		return catalogSecurity.authorizationConstraintsForOperation(request, patternRoute, method, moduleId);
	}

	public boolean isAuthorized(HttpServletRequest request, MetadataLoader.Service service) {
		if (catalogSecurity == null) {
			throw new IllegalStateException("OpenAPI catalog security services are not available");
		}
		return catalogSecurity.isAuthorized(request, service);
	}

	public void preloadCatalogServicePrivilegeMappings(HttpServletRequest request, List<MetadataLoader.Service> services) {
		if (catalogSecurity == null) {
			throw new IllegalStateException("OpenAPI catalog security services are not available");
		}
		catalogSecurity.preloadCatalogServicePrivilegeMappings(request, services);
	}

	public AuthorizationConstraint authorizationConstraintForModule(HttpServletRequest request, String moduleBasePath,
			List<MetadataLoader.Service> services) {
		if (catalogSecurity == null) {
			throw new IllegalStateException("OpenAPI catalog security services are not available");
		}
		return catalogSecurity.authorizationConstraintForModule(request, moduleBasePath, services);
	}

	/**
	 * A non-AutoREST module whose column is true returns true without any pattern lookup;
	 * otherwise the module prefix is matched against the cached patterns.
	 */
	public boolean isModuleProtected(oracle.dbtools.rest.metadata.catalog.swagger.model.Module module, ResultSet rs) {
		Boolean protected_ = false;
		String pathPattern = module.prefix;

		try {
			if (module.isAutoREST == false) {
				// Read from the row the result set is currently on, so the caller must have
				// positioned it.
				protected_ = rs.getBoolean(MODULE_PROTECTED_COLUMN);
			}
		} catch (SQLException e) {
			throw new InternalServerException(e);
		}

		if (!protected_) {
			protected_ = isPathProtected(pathPattern, rs);
		}

		return protected_;
	}

	public boolean isTemplateProtected(Template template,
			oracle.dbtools.rest.metadata.catalog.swagger.model.Module module, ResultSet rs) {
		String pathPattern = mergePaths(module.prefix, template.uriTemplate);
		return isPathProtected(pathPattern, rs);
	}

	/**
	 * Collapses doubled slashes from the join: "/hr/" + "/emp" gives "/hr//emp", which becomes
	 * "/hr/emp".
	 */
	private String mergePaths(String modulePath, String templatePath) {
		String path = modulePath + templatePath;
		return path.replace("//", "/");
	}

	private boolean isPathProtected(String path, ResultSet rs) {
		Boolean protected_ = false;

		// A warm cache returns at the first matching pattern.
		if (cachedSchemaPatterns != null) {
			for (String pattern : cachedSchemaPatterns) {
				if (patternMatches(path, pattern)) {
					return protected_ = true;
				}
			}
		} else {
			// Assigned before reading so patterns are collected into it as they come.
			cachedSchemaPatterns = new ArrayList<>();

			try (ResultSet patterns = (ResultSet) rs.getObject(PROTECTED_PATTERNS)) {
				// Read every pattern so the cache is complete for later lookups
				while (patterns.next()) {
					String pattern = patterns.getString(PATTERN_COLUMN);
					cachedSchemaPatterns.add(pattern);
					// After a match, later patterns are still added to the cache, just no longer
					// tested.
					if (!protected_ && patternMatches(path, pattern)) {
						protected_ = true;
					}
				}
			} catch (SQLException e) {
				// Drops the partial list so a later call reloads everything rather than matching
				// against half the patterns.
				cachedSchemaPatterns = null;
				throw new InternalServerException(e);
			}
		}

		return protected_;
	}

	private boolean patternMatches(String path, String pattern) {
		Boolean protectedPath = false;
		RoutePattern routePattern = patterns.routePattern(pattern);
		// Colons are removed first, so "/emp/:id" is matched as "/emp/id"; any non-null match
		// counts as protected.
		RoutePatternMatch match = routePattern.matches(path.replace(":", ""));
		if (match != null) {
			protectedPath = true;
		}
		return protectedPath;
	}

}
