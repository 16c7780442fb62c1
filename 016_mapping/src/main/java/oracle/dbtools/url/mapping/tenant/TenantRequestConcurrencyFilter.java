/*
 * Stores and reads a request's mapping identifier as a request attribute, under a key derived from
 * the class name.
 */
package oracle.dbtools.url.mapping.tenant;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps a request's tenant mapping identifier in the request, so that it is worked out once.
 */
public class TenantRequestConcurrencyFilter {
    /**
     * The class-name prefix keeps this key apart from other attributes on the request.
     */
    private static final String IDENTIFIER = TenantRequestConcurrencyFilter.class.getName() + ".identifier";

    public static TenantMappingIdentifier identifier(HttpServletRequest request) {
        // Null until identify has run for this request.
        return (TenantMappingIdentifier) request.getAttribute(IDENTIFIER);
    }

    public static void identify(HttpServletRequest request, TenantMappingIdentifier id) {
        request.setAttribute(IDENTIFIER, id);
    }
}
