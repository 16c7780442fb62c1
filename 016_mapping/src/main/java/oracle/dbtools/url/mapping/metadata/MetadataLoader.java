package oracle.dbtools.url.mapping.metadata;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;

/**
 * The MetadataLoader is an interface to load service and privilege metadata.
 *
 */
public interface MetadataLoader {
    
    /**
     * Returns all services supported by the runtime
     */
    public List<Service> getServices();
    
    /**
     * Returns all services supported by a specific module
     */
    public List<Service> getServices(String moduleName);

    /**
     * Returns catalog services relevant to a base path.
     */
    default List<Service> getCatalogServices(String basePath) {
        // List.of rejects null elements, so a null base path has to return early rather than be
        // wrapped.
        if (basePath == null) {
            return List.of();
        }
        return getCatalogServicesForPaths(List.of(basePath));
    }

    /**
     * Returns catalog services relevant to any provided base path.
     */
    default List<Service> getCatalogServicesForPaths(List<String> basePaths) {
        if (basePaths == null || basePaths.isEmpty()) {
            return List.of();
        }
        // The set drops duplicate paths and gives constant-time lookups. The result keeps the
        // order of getServices(), not the order of the requested paths.
        Set<String> requestedPaths = new HashSet<>(basePaths);
        return getServices().stream()
                .filter(service -> requestedPaths.contains(service.basePath()))
                .toList();
    }

    /**
     * Returns a distinct page of module services.
     */
    default List<Service> getServices(long offset, long limit) {
        // Stream.limit throws on a negative size, so a zero or negative limit returns an empty
        // page instead.
        if (limit <= 0) {
            return List.of();
        }
        // Stream.skip also rejects negatives, so a negative offset counts as 0.
        long safeOffset = Math.max(0, offset);
        // Keeps only the first service seen for each moduleId, then sorts the modules by name.
        // Every kept name must be non-null, or compareTo throws. Example: offset 10 and limit 5
        // give the 11th to 15th modules by name.
        return getServices().stream()
                .collect(Collectors.toMap(Service::moduleId, Function.identity(), (s1, s2) -> s1))
                .values()
                .stream()
                .sorted((s1, s2) -> s1.name().compareTo(s2.name()))
                .skip(safeOffset)
                .limit(limit)
                .toList();
    }
    
    /**
     * Returns a list of PrivilegeMapping for a request 
     * for example,a request to the services GET /services/{id}
     * would have an associated PrivilegeMapping = { Privilege: View Services, Method: GET }
     */
    public List<PrivilegeMapping> getPrivilegeForPath(String path);

    /**
     * Returns privilege mappings relevant to any requested path.
     */
    default Map<String, List<PrivilegeMapping>> getPrivilegeMappingsForPaths(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return Map.of();
        }
        Map<String, List<PrivilegeMapping>> mappings = new LinkedHashMap<>();
        // Duplicate paths are looked up only once. Null paths are skipped. The keys keep the order
        // in which each path was first requested.
        for (String path : new LinkedHashSet<>(paths)) {
            if (path != null) {
                mappings.put(path, getPrivilegeForPath(path));
            }
        }
        return mappings;
    }

    /**
     * Returns privilege mappings having a pattern that starts with the given prefix.
     */
    default List<PrivilegeMapping> getPrivilegeMappingsUnderPathPrefix(String pathPrefix) {
        if (pathPrefix == null) {
            return List.of();
        }
        // This is a plain string prefix test, so prefix "/hr" also matches a pattern starting with
        // "/hrx".
        return getPrivilegeMappings().stream()
                .filter(mapping -> mapping.patterns().stream().anyMatch(pattern -> pattern.startsWith(pathPrefix)))
                .toList();
    }

    /**
     * Returns privilege mappings directly assigned to a path.
     */
    default List<PrivilegeMapping> getDirectPrivilegeForPath(String path) {
        // By default no direct mappings are reported. Implementations that track direct
        // assignments override this.
        return List.of();
    }

    /**
     * Returns privilege mappings assigned directly to a module.
     */
    default List<PrivilegeMapping> getDirectPrivilegeForModule(BigDecimal moduleId) {
        // By default no module has direct mappings.
        return List.of();
    }

    /**
     * Returns direct privilege mappings for every requested module.
     */
    default Map<BigDecimal, List<PrivilegeMapping>> getDirectPrivilegesForModules(List<BigDecimal> moduleIds) {
        if (moduleIds == null || moduleIds.isEmpty()) {
            return Map.of();
        }
        Map<BigDecimal, List<PrivilegeMapping>> mappings = new LinkedHashMap<>();
        // Same rules as the path variant: each id is looked up once, in first-seen order, and
        // nulls are skipped.
        for (BigDecimal moduleId : new LinkedHashSet<>(moduleIds)) {
            if (moduleId != null) {
                mappings.put(moduleId, getDirectPrivilegeForModule(moduleId));
            }
        }
        return mappings;
    }
    
    /**
     * Returns a list of role names associated with a route
     */
    public List<String> getPrivilegeRoles(String path);

    
    /**
     * Returns all privilege mappings
     */
    public List<MetadataLoader.PrivilegeMapping> getPrivilegeMappings();
    
    
    public OrdsModule getModule(String moduleName);
    
    /**
     * Mappings between a set of route templates/patterns,
     * a privilege and method
     */
    record PrivilegeMapping (
        Privilege privilege,
        Method method,
        List<String> patterns
        ) { }
    
    /**
     * A privilege defines who can do some action
     * by associating one or more roles to the actions
     */
    record Privilege (
        String name,
        String label,
        String description,
        List<String> roles
        ) { }
        
    /**
     * An ORDS Module
     */
    record OrdsModule (
        List<Service> services,
        List<PrivilegeMapping> privilegeMappings
        ) { }
    
    
    /**
     * A service (module + template + handler)
     */
    record Service (
        BigDecimal moduleId,  // Internal ID for the module (or service)
        BigDecimal templateId,  // Internal ID for the template
        BigDecimal handlerId,   // Internal ID for the handler
        String name,          // The name (or alias) of the module
        String basePath,      // The base path used for all routing
        String pattern,       // The relative pattern used for all routing in this module
        Method method,        // HTTP method for this module
        String source,        // SQL/PLSQL body of the handler
        String sourceType,    // Type of source
        ConfigEnums.DatabaseObjectType objectType, // Oracle Database object type when available
        String alias,         // The name (or alias) of the module
        List<Privilege> privileges, // List of privileges associated with this module
        List<HTTPAuthenticationScheme> authSchemes, // List of authentication schemes/types associated
        String preHook,       // Pre-hook code associated with this module (can be null if there is no hook)
        int itemPerPage,      // The number of entries per page (can be 0 if no paging)
        int priority,         // The relative priority
        ModuleDetails moduleDetails, // The module details
        PrivilegeGranularity privilegeGranularity // Indicates whether the privilege mapping is at the module or template level
    ) {}
    
    /**
     * The details of an ORDS REST module
     */
    record ModuleDetails (
        String description,              // A description of the module
        String handlerDescription,              // A description of the handler of the module
        MetadataLoader.ETagType etagType,               // The ETag type (Hash/SQL)
        String etagQuery,               // The ETagQuery if SQL
        List<String> originsAllowed,     // Allowed origins for CORs processing ('*' or STRING LIST)
        String mleEnv,
        List<Parameter> parameters      // List of parameter details    
        ) { }

    
    // Enums used to describe modules    
    enum Method { GET, POST, PUT, DELETE, PATCH }
    enum PrivilegeGranularity { MODULE, TEMPLATE }
        
    // Parameter details of a module
    record Parameter (
        String name,
        String bindVariable,
        MetadataLoader.ParamSourceType sourceType, 
        MetadataLoader.ParamType parameterType,
        MetadataLoader.AccessMethod accessMethod,
        String description) { };
            
    // Parameter enums    
    enum ParamType { BOOLEAN, DOUBLE, INT, LONG, RESULTSET, STRING, TIMESTAMP, VECTOR, VECTOR_BINARY, VECTOR_FLOAT32, VECTOR_FLOAT64, VECTOR_INT8 }
    enum ParamSourceType { HEADER, RESPONSE, URI };
    enum AccessMethod { IN, INOUT, OUT };
    enum ETagType { HASH, QUERY, NONE }
}
