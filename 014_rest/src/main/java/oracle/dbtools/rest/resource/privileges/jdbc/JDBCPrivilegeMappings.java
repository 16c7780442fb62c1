/*
 * Turns privilege metadata from a MetadataLoader into authorization constraints, both for incoming
 * HTTP requests and for catalog service operations that are checked ahead of invocation. Request
 * authorization builds route-pattern mappings for the request path and picks the matching
 * constraint. Catalog lookups apply a fixed precedence: a service's own privilege, then a direct
 * module privilege, then path-pattern mappings. Module and path-prefix results are memoized for
 * the life of this object, while per-path results are memoized in a request attribute. Calling
 * preloadCatalogServicePrivilegeMappings first fills both caches in batched loader calls, so later
 * per-service lookups in the same request can be served from them.
 */
package oracle.dbtools.rest.resource.privileges.jdbc;

import static oracle.dbtools.common.Translatables.notTranslatable;
import static oracle.dbtools.http.dispatch.SecurityOverrideProtectedRequests.isSecurityOverrideProtected;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.auth.privileges.NullPrivilegeConstraint;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.CacheablePrivilegeConstraint;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.BuiltInResources;
import oracle.dbtools.url.mapping.metadata.DbMetadataLoader;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.MetadataLoader.Privilege;
import oracle.dbtools.url.mapping.metadata.MetadataLoader.PrivilegeMapping;
import oracle.dbtools.url.mapping.metadata.MetadataLoader.Service;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * Builds authorization constraints from metadata privilege mappings and holds the caches shared by
 * its lookup methods.
 */
@Provides(JDBCPrivilegeMappings.class)
public class JDBCPrivilegeMappings implements HasAuthorizationMappings {
 
    @Inject
	public JDBCPrivilegeMappings(@Optional @Named("ords")Connection conn, AuthorizationConstraints auth, RoutePatterns patterns, Log log, BuiltInResources builtInResources, OrdsMetadataLoader metadataLoader) {
        this.conn = conn;
        this.auth = auth;
        this.patterns = patterns;
        this.log = log;
        this.builtInResources = builtInResources;
        // The loader is resolved once here. Every catalog lookup treats a null loader as
        // unavailable and throws IllegalStateException.
        this.loader = metadataLoader.get();
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        // A null result means this component adds no constraint. That happens when there is no
        // database connection, the request is security-override protected, or it targets a
        // built-in resource.
        if ( conn == null || isSecurityOverrideProtected(request) || builtInResources.isBuiltInResource(request) ) {
            return null;
        }
        // The mappings are built from the request's own path and method. The chosen match is then
        // unwrapped to its constraint, or null when no pattern matched.
        AuthorizationMappings mappings = mappings(request);
        return cacheable(mappings.authorizationConstraint(request));
    }

    /**
     * Returns the metadata privilege constraint for a logical service path and HTTP method.
     *
     * @param request current HTTP request
     * @param path user-facing invocation path relative to static ORDS context
     * @param method HTTP method
     * @return matching privilege constraint or {@code null} when none applies
     */
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request, String path, String method) {
        return authorizationConstraint(request, path, method, null);
    }

    /**
     * Returns the metadata privilege constraint for a logical service path and HTTP method.
     *
     * @param request current HTTP request
     * @param path user-facing invocation path relative to static ORDS context
     * @param method HTTP method
     * @param moduleId metadata module id when known, or {@code null}
     * @return matching privilege constraint or {@code null} when none applies
     */
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request, String path, String method, BigDecimal moduleId) {
        // Missing input gives null rather than an exception, so callers can treat it like "no
        // restriction found".
        if ( request == null || path == null || isSecurityOverrideProtected(request) ) {
            return null;
        }
        // A database-backed loader cannot work without the connection. Other loader types are
        // accepted even when the connection is null.
        if ( loader == null || (conn == null && loader instanceof DbMetadataLoader) ) {
            throw new IllegalStateException("Resource privilege mappings are not available");
        }
        if ( moduleId != null ) {
            // A direct module privilege takes precedence over any path mapping, and only the first
            // one is used. Results are memoized per module id for the life of this object,
            // including empty lists.
            List<PrivilegeMapping> modulePrivileges = directModulePrivilegeMappings.computeIfAbsent(moduleId, loader::getDirectPrivilegeForModule);
            if ( !modulePrivileges.isEmpty() ) {
                return authorizationConstraint(request, modulePrivileges.get(0).privilege());
            }
        }
        // The request cache returns its own list, so it is copied before addAll to keep the cached
        // entry unchanged.
        List<PrivilegeMapping> privilegeMappings = new ArrayList<>(privilegeMappingsForPath(request, path));
        // Direct path privileges are consulted only when no module id is known. With a module id,
        // only the module lookup above stands in for them.
        if ( moduleId == null ) {
            privilegeMappings.addAll(loader.getDirectPrivilegeForPath(path));
        }
        // The method filter and the route-pattern choice happen in privilegeConstraintForMappings.
        return privilegeConstraintForMappings(privilegeMappings, path, method);
    }

    /**
     * Preloads metadata privilege mappings for catalog services in the current request.
     *
     * @param request current HTTP request
     * @param services registered catalog services to inspect
     */
    public void preloadCatalogServicePrivilegeMappings(HttpServletRequest request, List<Service> services) {
        // Preloading is optional. An empty or missing input simply returns, and the later lookups
        // load lazily instead.
        if ( request == null || services == null || services.isEmpty() || isSecurityOverrideProtected(request) ) {
            return;
        }
        if ( loader == null || (conn == null && loader instanceof DbMetadataLoader) ) {
            throw new IllegalStateException("Resource privilege mappings are not available");
        }
        // This is the same request-attribute cache that privilegeMappingsForPath reads, so paths
        // filled here are not queried again in this request.
        RequestPathPrivilegeMappings cachedMappings = requestPathPrivilegeMappings(request);
        // The LinkedHashSet removes duplicate module ids while keeping service order for the
        // batched call.
        Set<BigDecimal> moduleIdsToLoad = new LinkedHashSet<>();
        for ( Service service : services ) {
            // Services carrying their own privileges are resolved without any loader lookup in
            // authorizationConstraint(request, Service), so nothing is preloaded for them.
            if ( service == null || hasExplicitPrivilege(service) ) {
                continue;
            }
            BigDecimal moduleId = service.moduleId();
            if ( moduleId != null && !directModulePrivilegeMappings.containsKey(moduleId) ) {
                moduleIdsToLoad.add(moduleId);
            }
        }
        if ( !moduleIdsToLoad.isEmpty() ) {
            Map<BigDecimal, List<PrivilegeMapping>> loadedDirectPrivileges =
                loader.getDirectPrivilegesForModules(new ArrayList<>(moduleIdsToLoad));
            for ( BigDecimal moduleId : moduleIdsToLoad ) {
                // Modules missing from the batch result are stored as empty lists. This makes
                // later computeIfAbsent calls treat them as known and skip the per-module query.
                directModulePrivilegeMappings.put(moduleId, loadedDirectPrivileges.getOrDefault(moduleId, List.of()));
            }
        }

        Set<String> pathsToLoad = new LinkedHashSet<>();
        for ( Service service : services ) {
            if ( service == null || hasExplicitPrivilege(service) ) {
                continue;
            }
            BigDecimal moduleId = service.moduleId();
            // A non-empty module privilege wins before any path lookup, so its service path is not
            // worth loading.
            if ( moduleId != null && !directModulePrivilegeMappings.getOrDefault(moduleId, List.of()).isEmpty() ) {
                continue;
            }
            // The path is built the same way as in authorizationConstraint(request, Service), so
            // the cache keys match the later lookups.
            String path = resourcePath(service.basePath(), service.pattern());
            if ( !cachedMappings.mappings.containsKey(path) ) {
                pathsToLoad.add(path);
            }
        }
        if ( pathsToLoad.isEmpty() ) {
            return;
        }
        Map<String, List<PrivilegeMapping>> loadedMappings =
            loader.getPrivilegeMappingsForPaths(new ArrayList<>(pathsToLoad));
        for ( String path : pathsToLoad ) {
            // Paths absent from the batch result are cached as empty lists, which
            // privilegeMappingsForPath then returns through its containsKey check.
            cachedMappings.mappings.put(path, loadedMappings.getOrDefault(path, List.of()));
        }
    }

    /**
     * Returns every metadata privilege constraint that may affect a logical service operation.
     *
     * @param request current HTTP request
     * @param path user-facing invocation path relative to static ORDS context
     * @param method HTTP method
     * @param moduleId metadata module id when known, or {@code null}
     * @return matching privilege constraints, empty when no metadata restriction applies
     */
    public List<AuthorizationConstraint> authorizationConstraintsForCatalogOperation(HttpServletRequest request, String path, String method, BigDecimal moduleId) {
        // The result is empty rather than null for missing input or override-protected requests,
        // so callers can iterate it directly.
        if ( request == null || path == null || isSecurityOverrideProtected(request) ) {
            return List.of();
        }
        if ( loader == null || (conn == null && loader instanceof DbMetadataLoader) ) {
            throw new IllegalStateException("Resource privilege mappings are not available");
        }
        if ( moduleId != null ) {
            List<PrivilegeMapping> modulePrivileges = directModulePrivilegeMappings.computeIfAbsent(moduleId, loader::getDirectPrivilegeForModule);
            if ( !modulePrivileges.isEmpty() ) {
                // A direct module privilege is the sole constraint for the operation, and
                // path-based privileges are not considered.
                return List.of(authorizationConstraint(request, modulePrivileges.get(0).privilege()));
            }
        }
        List<PrivilegeMapping> privilegeMappings = new ArrayList<>(privilegeMappingsForPath(request, path));
        // For a templated path, privileges on more specific patterns beneath its literal leading
        // part could also apply to some concrete call. Those mappings are loaded by prefix and
        // memoized per prefix for the life of this object.
        String literalPrefix = literalRoutePrefix(path);
        if ( literalPrefix != null ) {
            privilegeMappings.addAll(privilegeMappingsUnderPathPrefixes.computeIfAbsent(literalPrefix, loader::getPrivilegeMappingsUnderPathPrefix));
        }
        if ( moduleId == null ) {
            privilegeMappings.addAll(loader.getDirectPrivilegeForPath(path));
        }
        AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
        // Only the first constraint registered for a pattern string is kept. Order of precedence
        // is request-path mappings, then prefix mappings, then direct path privileges.
        Set<String> addedPatterns = new LinkedHashSet<>();
        Set<String> concreteCandidates = new LinkedHashSet<>();
        // The operation path is parsed as a route pattern so that literal privilege patterns can
        // be tested against it.
        RoutePattern operationPattern = patterns.routePattern(path);
        for ( PrivilegeMapping mapping : privilegeMappings ) {
            // A mapping with a null method applies to every HTTP method.
            if ( mapping.method() != null && !mapping.method().name().equals(method) ) {
                continue;
            }
            AuthorizationConstraint constraint = privilegeConstraint(mapping.privilege());
            for ( String pattern : mapping.patterns() ) {
                if ( addedPatterns.add(pattern) ) {
                    mappings.add(pattern, constraint);
                }
                // A fully literal privilege pattern that the operation pattern matches is already
                // a concrete path the operation could be called with.
                if ( isLiteralRoutePattern(pattern) && operationPattern.matches(pattern) != null ) {
                    concreteCandidates.add(pattern);
                } else {
                    // For any other pattern, sample paths are synthesized that both patterns
                    // accept. All patterns are passed in so the probe segment collides with no
                    // literal in any of them.
                    concreteCandidates.addAll(
                        intersectingRouteSamples(path, pattern,
                            privilegeMappings.stream().flatMap(privilegeMapping -> privilegeMapping.patterns().stream()).toList()));
                }
            }
        }
        RoutePatternSet<AuthorizationConstraint> effectiveMappings = mappings.build().mappings();
        Map<String, AuthorizationConstraint> constraints = new LinkedHashMap<>();
        // The operation path itself is resolved first, so its constraint comes first in the
        // returned list.
        addConstraint(constraints, cacheable(effectiveMappings.choose(path)));
        for ( String candidate : concreteCandidates ) {
            // Each candidate path may select a different, more specific pattern and so reveal
            // another constraint that could apply to the operation.
            addConstraint(constraints, cacheable(effectiveMappings.choose(candidate)));
        }
        // Constraints are deduplicated by name, keeping the first one seen, and the returned list
        // is immutable.
        return List.copyOf(constraints.values());
    }

    /**
     * Creates a constraint for a service-owned metadata privilege.
     *
     * @param request current HTTP request
     * @param privilege service-owned metadata privilege
     * @return matching privilege constraint or {@code null} when none applies
     */
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request, Privilege privilege) {
        // A null privilege gives null instead of a constraint.
        if ( privilege == null || isSecurityOverrideProtected(request) ) {
            return null;
        }
        if ( loader == null || (conn == null && loader instanceof DbMetadataLoader) ) {
            throw new IllegalStateException("Resource privilege mappings are not available");
        }
        // Roles carried on the privilege are used as given. When they are absent, they are looked
        // up by privilege name, and a null lookup result is an error rather than a role-less
        // constraint.
        List<String> roles = privilege.roles() == null ? loader.getPrivilegeRoles(privilege.name()) : privilege.roles();
        if ( roles == null ) {
            throw new IllegalStateException("Privilege roles are not available for " + privilege.name());
        }
        // The privilege is rebuilt with the resolved roles so the constraint never sees null
        // roles.
        return privilegeConstraint(new Privilege(privilege.name(), privilege.label(), privilege.description(), roles));
    }

    /**
     * Returns the metadata privilege constraint for a catalog service.
     *
     * @param request current HTTP request
     * @param service metadata service to inspect
     * @return matching privilege constraint or {@code null} when none applies
     */
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request, Service service) {
        if ( service == null ) {
            return null;
        }
        // Only the first explicit privilege of the service is used.
        if ( service.privileges() != null && !service.privileges().isEmpty() ) {
            return authorizationConstraint(request, service.privileges().get(0));
        }
        // Without explicit privileges, the lookup falls back to base path plus pattern, the
        // service's HTTP method, and its module id. This path requires service.method() to be
        // present.
        return authorizationConstraint(request, resourcePath(service.basePath(), service.pattern()), service.method().name(), service.moduleId());
    }

    /**
     * Builds mappings for every privilege mapping the loader holds, with no method filtering and
     * no request-level caching.
     */
    public AuthorizationMappings mappings() {
        AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
        List<PrivilegeMapping> privilegeMappings = loader.getPrivilegeMappings();
        for ( PrivilegeMapping mapping : privilegeMappings ) {
            Privilege privilege = mapping.privilege();
            AuthorizationConstraint constraint;
            // The end-user variant needs both a label and a description; otherwise a plain
            // privilege constraint is used.
            if ( NullOrEmpty.nullOrEmpty(privilege.label()) || NullOrEmpty.nullOrEmpty(mapping.privilege().description()) ) {
                constraint = new PrivilegeConstraintImpl(privilege.name(), privilege.roles(), new AuthenticationChallenge[0]);
            } else {
                constraint = new EndUserAuthorizationConstraintImpl(privilege.name(), privilege.roles(), notTranslatable(privilege.label()), notTranslatable(privilege.description()), new AuthenticationChallenge[0]);
            }
            for ( String pattern : mapping.patterns() ) {
                mappings.add(pattern, constraint);
            }
        }
        return mappings.build();
    }

    /**
     * Unwraps a route match to its constraint, giving null when nothing matched.
     */
    private AuthorizationConstraint cacheable(MatchedTarget<AuthorizationConstraint> authorizationConstraint) {
        if ( authorizationConstraint == null ) {
            return null;
        }
        return authorizationConstraint.target();
    }

    private AuthorizationMappings mappings(HttpServletRequest request) {
        UriRequest uri = UriRequest.uriRequest(request);
        // The decoded path info is used for the loader lookup. The raw form is used only for the
        // fallback pattern below.
        String path = uri.getPathInfo();
        AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
        List<PrivilegeMapping> privilegeMappings = loader.getPrivilegeForPath(path);
        boolean privilegeDefined = false;
        for( PrivilegeMapping mapping : privilegeMappings ) {
            // Mappings tied to a different HTTP method are skipped, and a null method matches
            // every request.
            if ( mapping.method() != null && !mapping.method().name().equals(request.getMethod()) ) {
                continue;
            }
            for ( String pattern : mapping.patterns() ) {
                RoutePattern routePattern = patterns.routePattern(pattern);
                Privilege privilege = mapping.privilege();
                AuthorizationConstraint constraint;
                if ( NullOrEmpty.nullOrEmpty(privilege.label()) || NullOrEmpty.nullOrEmpty(privilege.description()) ) {
                    // Each constraint is wrapped with the route pattern it came from, which ties
                    // the decision to that pattern.
                    constraint = new CacheablePrivilegeConstraint(routePattern, new PrivilegeConstraintImpl(privilege.name(), privilege.roles(), new AuthenticationChallenge[0]));
                } else {
                    constraint = new CacheablePrivilegeConstraint(routePattern, new EndUserAuthorizationConstraintImpl(privilege.name(), privilege.roles(), notTranslatable(privilege.label()), notTranslatable(privilege.description()), new AuthenticationChallenge[0]));
                }
                privilegeDefined = true;
                mappings.add(pattern, constraint);
            }
        }
        // When no privilege applies, a null-privilege constraint is registered for the request's
        // raw path, so an unprotected outcome is represented by an explicit mapping.
        if ( !privilegeDefined ) {
            try {
                RoutePattern pattern = patterns.routePattern(uri.getRawPathInfo());
                AuthorizationConstraint constraint = new CacheablePrivilegeConstraint(pattern, NullPrivilegeConstraint.instance());
                mappings.add(pattern, constraint);
            } catch (Exception e) {
                // If the raw path cannot be turned into a mapping, the failure is logged at finest
                // level and the fallback is omitted, so the request continues without it.
                log.finest(new CachingPrivilegeException(e));
            }
        }
        return mappings.build();
    }

    /**
     * Applies the method filter, registers every pattern of every remaining mapping, and lets the
     * route pattern set choose which pattern matches the path.
     */
    private AuthorizationConstraint privilegeConstraintForMappings(List<PrivilegeMapping> privilegeMappings, String path, String method) {
        AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
        for ( PrivilegeMapping mapping : privilegeMappings ) {
            if ( mapping.method() != null && !mapping.method().name().equals(method) ) {
                continue;
            }
            AuthorizationConstraint constraint = privilegeConstraint(mapping.privilege());
            for ( String pattern : mapping.patterns() ) {
                mappings.add(pattern, constraint);
            }
        }
        return cacheable(mappings.build().mappings().choose(path));
    }

    private void addConstraint(Map<String, AuthorizationConstraint> constraints, AuthorizationConstraint constraint) {
        if ( constraint != null ) {
            // The constraint name is the key, so the same privilege reached through several
            // candidate paths appears once.
            constraints.putIfAbsent(constraint.name(), constraint);
        }
    }

    /**
     * Collects literal and separator tokens up to the first variable or wildcard token, and
     * ensures a leading slash on the result. A fully literal path returns null, so the prefix
     * query is skipped. A path that starts with a variable gives "/".
     */
    private String literalRoutePrefix(String path) {
        StringBuilder prefix = new StringBuilder();
        for ( PathToken token : patterns.routePattern(path).tokens() ) {
            if ( token.type() == PathToken.Type.LITERAL || token.type() == PathToken.Type.SEPARATOR ) {
                prefix.append(token);
            } else {
                String literalPrefix = prefix.toString();
                return literalPrefix.startsWith("/") ? literalPrefix : "/" + literalPrefix;
            }
        }
        return null;
    }

    /**
     * True when the pattern has only literal and separator tokens; a pattern with no tokens also
     * counts as literal.
     */
    private boolean isLiteralRoutePattern(String path) {
        for ( PathToken token : patterns.routePattern(path).tokens() ) {
            if ( token.type() != PathToken.Type.LITERAL && token.type() != PathToken.Type.SEPARATOR ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds concrete paths that both the operation pattern and the privilege pattern accept,
     * which shows the two can overlap. An empty set means no sample was found.
     */
    private Set<String> intersectingRouteSamples(String operationPath, String privilegePath, List<String> privilegePaths) {
        RoutePattern operation = patterns.routePattern(operationPath);
        RoutePattern privilege = patterns.routePattern(privilegePath);
        List<String> operationSegments = routeSegments(operationPath);
        List<String> privilegeSegments = routeSegments(privilegePath);
        // A trailing wildcard segment is removed and remembered, so the segment-by-segment
        // comparison below covers only the fixed part of each pattern.
        boolean operationTail = removeVariableTail(operationSegments);
        boolean privilegeTail = removeVariableTail(privilegeSegments);
        int segmentCount = Math.max(operationSegments.size(), privilegeSegments.size());
        // Without a trailing wildcard on either side, differing segment counts can never match the
        // same path.
        if ( operationSegments.size() != privilegeSegments.size() && !operationTail && !privilegeTail ) {
            return Set.of();
        }
        String probe = unusedProbeSegment(operationPath, privilegePaths);
        List<String> concreteSegments = new ArrayList<>();
        for ( int index = 0; index < segmentCount; index++ ) {
            String operationSegment = index < operationSegments.size() ? operationSegments.get(index) : null;
            String privilegeSegment = index < privilegeSegments.size() ? privilegeSegments.get(index) : null;
            boolean operationDynamic = isDynamicRouteSegment(operationSegment);
            boolean privilegeDynamic = isDynamicRouteSegment(privilegeSegment);
            if ( operationSegment != null && privilegeSegment != null ) {
                // Where one side is variable, the other side's literal is used. When both are
                // variable, the probe segment fills the position.
                if ( operationDynamic || privilegeDynamic ) {
                    if ( !operationDynamic ) {
                        concreteSegments.add(operationSegment);
                    } else if ( !privilegeDynamic ) {
                        concreteSegments.add(privilegeSegment);
                    } else {
                        concreteSegments.add(probe);
                    }
                } else if ( operationSegment.equals(privilegeSegment) ) {
                    concreteSegments.add(operationSegment);
                } else {
                    // Two different literals at the same position rule out any shared path.
                    return Set.of();
                }
            } else if ( (operationSegment == null && !operationTail) || (privilegeSegment == null && !privilegeTail) ) {
                return Set.of();
            } else {
                concreteSegments.add(operationSegment == null && privilegeDynamic || privilegeSegment == null && operationDynamic ? probe : operationSegment == null ? privilegeSegment : operationSegment);
            }
        }
        String candidate = "/" + String.join("/", concreteSegments);
        Set<String> candidates = new LinkedHashSet<>();
        int maxSegments = segmentCount;
        for ( String path : privilegePaths ) {
            maxSegments = Math.max(maxSegments, routeSegments(path).size());
        }
        // With a wildcard tail, extra probe segments are appended one at a time, up to one more
        // than the longest pattern. Without a tail, only the base candidate is tried.
        int maxTailSegments = operationTail || privilegeTail ? maxSegments + 1 : 0;
        for ( int tailLength = 0; tailLength <= maxTailSegments; tailLength++ ) {
            StringBuilder path = new StringBuilder(candidate);
            for ( int suffix = 0; suffix < tailLength; suffix++ ) {
                path.append('/').append(probe);
            }
            addMatchingRouteSample(candidates, operation, privilege, path.toString());
            if ( operationPath.endsWith("/") || privilegePath.endsWith("/") ) {
                // A trailing-slash variant is also tested when either pattern ends with "/", since
                // matching may treat it differently.
                addMatchingRouteSample(candidates, operation, privilege, path + "/");
            }
        }
        return candidates;
    }

    /**
     * A last segment of "*", or one starting with ":" and ending with "*", counts as a variable
     * tail. It is removed from the list, which the caller owns.
     */
    private boolean removeVariableTail(List<String> segments) {
        if ( segments.isEmpty() ) {
            return false;
        }
        String lastSegment = segments.get(segments.size() - 1);
        if ( !"*".equals(lastSegment) && (!lastSegment.startsWith(":") || !lastSegment.endsWith("*")) ) {
            return false;
        }
        segments.remove(segments.size() - 1);
        return true;
    }

    private void addMatchingRouteSample(Set<String> candidates, RoutePattern operation, RoutePattern privilege, String candidate) {
        // A sample is kept only when both patterns return a match for it.
        if ( operation.matches(candidate) != null && privilege.matches(candidate) != null ) {
            candidates.add(candidate);
        }
    }

    /**
     * Picks a segment value that equals no literal segment in any given path, so a probe can only
     * satisfy variables. For example, if "ords-catalog-probe" is used literally, the result is
     * "ords-catalog-probe-0".
     */
    private String unusedProbeSegment(String operationPath, List<String> privilegePaths) {
        Set<String> literalSegments = new LinkedHashSet<>();
        List<String> paths = new ArrayList<>(privilegePaths);
        paths.add(operationPath);
        for ( String path : paths ) {
            for ( String segment : routeSegments(path) ) {
                if ( !isDynamicRouteSegment(segment) ) {
                    literalSegments.add(segment);
                }
            }
        }
        String probe = "ords-catalog-probe";
        for ( int suffix = 0; literalSegments.contains(probe); suffix++ ) {
            probe = "ords-catalog-probe-" + suffix;
        }
        return probe;
    }

    private List<String> routeSegments(String path) {
        // Splitting with limit -1 keeps empty pieces. Only the leading empty piece and trailing
        // empty pieces are then removed, so "/a/b/" gives [a, b] while "/a//b" keeps its inner
        // empty segment.
        List<String> segments = new ArrayList<>(List.of(path.split("/", -1)));
        if ( !segments.isEmpty() && segments.get(0).isEmpty() ) {
            segments.remove(0);
        }
        while ( !segments.isEmpty() && segments.get(segments.size() - 1).isEmpty() ) {
            segments.remove(segments.size() - 1);
        }
        return segments;
    }

    private boolean isDynamicRouteSegment(String segment) {
        // Any colon or asterisk anywhere in the segment makes it dynamic; a null segment is not
        // dynamic.
        return segment != null && (segment.indexOf(':') >= 0 || segment.indexOf('*') >= 0);
    }

    /**
     * Joins a base path and a pattern with exactly one slash between them and a leading slash on
     * the result. For example, "hr" and "/emp/:id" give "/hr/emp/:id", while a null or "." pattern
     * leaves just the base with a trailing slash.
     */
    private String resourcePath(String basePath, String pattern) {
        String base = basePath == null || basePath.isEmpty() ? "/" : basePath;
        String suffix = pattern == null || pattern.isEmpty() || ".".equals(pattern) ? "" : pattern;
        String normalizedBase = base.endsWith("/") ? base : base + "/";
        String normalizedSuffix = suffix.startsWith("/") ? suffix.substring(1) : suffix;
        String path = normalizedBase + normalizedSuffix;
        return path.startsWith("/") ? path : "/" + path;
    }

    private List<PrivilegeMapping> privilegeMappingsForPath(HttpServletRequest request, String path) {
        if ( request == null ) {
            // Without a request there is nowhere to cache, so every call goes to the loader.
            return loader.getPrivilegeForPath(path);
        }
        RequestPathPrivilegeMappings cachedMappings = requestPathPrivilegeMappings(request);
        // containsKey is used so that cached empty results also count as hits and are not
        // reloaded.
        if ( cachedMappings.mappings.containsKey(path) ) {
            return cachedMappings.mappings.get(path);
        }
        List<PrivilegeMapping> loaded = loader.getPrivilegeForPath(path);
        cachedMappings.mappings.put(path, loaded);
        return loaded;
    }

    private RequestPathPrivilegeMappings requestPathPrivilegeMappings(HttpServletRequest request) {
        Object existing = request.getAttribute(CATALOG_PATH_PRIVILEGE_MAPPINGS_ATTRIBUTE);
        // The holder lives in a request attribute. Every lookup and preload call on the same
        // request therefore shares one cache, and it ends with the request.
        if ( existing instanceof RequestPathPrivilegeMappings cachedMappings ) {
            return cachedMappings;
        }
        RequestPathPrivilegeMappings cachedMappings = new RequestPathPrivilegeMappings();
        request.setAttribute(CATALOG_PATH_PRIVILEGE_MAPPINGS_ATTRIBUTE, cachedMappings);
        return cachedMappings;
    }

    private boolean hasExplicitPrivilege(Service service) {
        return service.privileges() != null && !service.privileges().isEmpty();
    }

    /**
     * Both label and description must be non-empty for the end-user constraint; no authentication
     * challenges are attached in either case.
     */
    private AuthorizationConstraint privilegeConstraint(Privilege privilege) {
        if ( NullOrEmpty.nullOrEmpty(privilege.label()) || NullOrEmpty.nullOrEmpty(privilege.description()) ) {
            return new PrivilegeConstraintImpl(privilege.name(), privilege.roles(), new AuthenticationChallenge[0]);
        }
        return new EndUserAuthorizationConstraintImpl(privilege.name(), privilege.roles(), notTranslatable(privilege.label()), notTranslatable(privilege.description()), new AuthenticationChallenge[0]);
    }

    private final AuthorizationConstraints auth;
    private final Connection conn;
    private final RoutePatterns patterns;
    private final Log log;
    private final BuiltInResources builtInResources;
    private final MetadataLoader loader;
    /**
     * Keyed by module id and kept for the life of this object, unlike the per-request path cache.
     */
    private final Map<BigDecimal, List<PrivilegeMapping>> directModulePrivilegeMappings = new HashMap<>();
    /**
     * Keyed by literal route prefix and kept for the life of this object.
     */
    private final Map<String, List<PrivilegeMapping>> privilegeMappingsUnderPathPrefixes = new HashMap<>();

    /**
     * The class name is used as a prefix so this attribute cannot collide with other request
     * attributes.
     */
    private static final String CATALOG_PATH_PRIVILEGE_MAPPINGS_ATTRIBUTE =
        JDBCPrivilegeMappings.class.getName() + ".catalogPathPrivilegeMappings";

    private static final class RequestPathPrivilegeMappings {
        private final Map<String, List<PrivilegeMapping>> mappings = new HashMap<>();
    }

    /**
     * Wraps a failure to build the fallback mapping so it is logged with a fixed message and its
     * cause.
     */
    private static class CachingPrivilegeException extends Exception {
        public CachingPrivilegeException(Exception e) {
            super("Issue caching Privilege", e);
        }
    }
}
