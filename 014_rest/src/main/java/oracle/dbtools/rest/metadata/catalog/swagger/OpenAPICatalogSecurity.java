package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

@Provides
public class OpenAPICatalogSecurity {
	
	public static boolean isPrivilegeFilteringEnabled(SecureConfiguration conf) {
		return conf != null && Boolean
				.parseBoolean(conf.get("security.catalog.enforceResourcePrivileges", "false"));
	}

	@Inject
	public OpenAPICatalogSecurity(@Optional JDBCPrivilegeMappings privilegeMappings) {
		this.privilegeMappings = privilegeMappings;
	}

	public AuthorizationConstraint authorizationConstraint(HttpServletRequest request, String pattern, String method) {
		if (privilegeMappings == null) {
			throw new IllegalStateException("OpenAPI catalog privilege mappings are not available");
		}
		String key = pattern + "\0" + method + "\0" + null;
		if (constraints.containsKey(key)) {
			return constraints.get(key);
		}
		AuthorizationConstraint constraint = privilegeMappings.authorizationConstraint(request, pattern, method);
		constraints.put(key, constraint);
		return constraint;
	}

	public List<AuthorizationConstraint> authorizationConstraintsForOperation(HttpServletRequest request, String pattern,
			String method, BigDecimal moduleId) {
		if (privilegeMappings == null) {
			throw new IllegalStateException("OpenAPI catalog privilege mappings are not available");
		}
		String key = pattern + "\0" + method + "\0" + moduleId;
		if (operationConstraints.containsKey(key)) {
			return operationConstraints.get(key);
		}

		List<AuthorizationConstraint> resolved = privilegeMappings.authorizationConstraintsForCatalogOperation(request,
				pattern, method, moduleId);
		resolved = List.copyOf(resolved);
		operationConstraints.put(key, resolved);
		return resolved;
	}

	public boolean isAuthorized(HttpServletRequest request, MetadataLoader.Service service) {
		return firstUnauthorizedConstraint(request, service) == null;
	}

	public void preloadCatalogServicePrivilegeMappings(HttpServletRequest request, List<MetadataLoader.Service> services) {
		if (privilegeMappings == null) {
			throw new IllegalStateException("OpenAPI catalog privilege mappings are not available");
		}
		privilegeMappings.preloadCatalogServicePrivilegeMappings(request, services);
	}

	public AuthorizationConstraint authorizationConstraintForModule(HttpServletRequest request, String moduleBasePath,
			List<MetadataLoader.Service> services) {
		AuthorizationConstraint firstProtectedConstraint = null;
		boolean matchedModule = false;

		for (MetadataLoader.Service service : services) {
			if (!normalizePath(moduleBasePath).equals(normalizePath(service.basePath()))) {
				continue;
			}

			matchedModule = true;
			AuthorizationConstraint unauthorized = firstUnauthorizedConstraint(request, service);
			if (unauthorized == null) {
				return null;
			}
			if (firstProtectedConstraint == null) {
				firstProtectedConstraint = unauthorized;
			}
		}

		return matchedModule ? firstProtectedConstraint : authorizationConstraint(request, moduleBasePath, "GET");
	}

	private AuthorizationConstraint firstUnauthorizedConstraint(HttpServletRequest request, MetadataLoader.Service service) {
		for (AuthorizationConstraint constraint : authorizationConstraints(request, service)) {
			if (request == null || !constraint.authorized(request.getUserPrincipal())) {
				return constraint;
			}
		}
		return null;
	}

	private List<AuthorizationConstraint> authorizationConstraints(HttpServletRequest request, MetadataLoader.Service service) {
		if (privilegeMappings == null) {
			throw new IllegalStateException("OpenAPI catalog privilege mappings are not available");
		}
		if (service == null) {
			return List.of();
		}
		if (service.privileges() != null && !service.privileges().isEmpty()) {
			AuthorizationConstraint oauthConstraint = authorizationConstraint(request,
					service.privileges().get(0));
			return oauthConstraint == null ? List.of() : List.of(oauthConstraint);
		}
		return authorizationConstraintsForOperation(request, resourcePath(service.basePath(), service.pattern()),
				service.method().name(), service.moduleId());
	}

	private AuthorizationConstraint authorizationConstraint(HttpServletRequest request, MetadataLoader.Privilege privilege) {
		if (privilegeMappings == null) {
			throw new IllegalStateException("OpenAPI catalog privilege mappings are not available");
		}
		String key = "privilege\u0000" + privilege.name();
		if (constraints.containsKey(key)) {
			return constraints.get(key);
		}
		AuthorizationConstraint constraint = privilegeMappings.authorizationConstraint(request, privilege);
		constraints.put(key, constraint);
		return constraint;
	}

	public static String resourcePath(String basePath, String pattern) {
		String base = basePath != null && !basePath.isEmpty() ? basePath : "/";
		String suffix = pattern != null && !pattern.isEmpty() && !".".equals(pattern) ? pattern : "";
		if (!base.endsWith("/")) {
			base = base + "/";
		}
		if (suffix.startsWith("/")) {
			suffix = suffix.substring(1);
		}
		String path = base + suffix;
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}

	private static String normalizePath(String path) {
		if (path == null || path.isEmpty()) {
			return "/";
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}

	public static final String FILTER_PUBLIC_OPERATIONS_ATTRIBUTE = OpenAPICatalogSecurity.class.getName()
			+ ".filterPublicOperations";
	private final JDBCPrivilegeMappings privilegeMappings;
	private final Map<String, AuthorizationConstraint> constraints = new HashMap<>();
	private final Map<String, List<AuthorizationConstraint>> operationConstraints = new HashMap<>();
}
