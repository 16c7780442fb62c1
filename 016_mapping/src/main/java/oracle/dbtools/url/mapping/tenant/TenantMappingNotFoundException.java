/*
 * Raises not-found with a message that names what was looked up.
 */
package oracle.dbtools.url.mapping.tenant;

import oracle.dbtools.http.errors.NotFoundException;

/**
 * 404: neither a tenant nor the node's servlets take the request.
 */
public class TenantMappingNotFoundException extends NotFoundException {
    private static final long serialVersionUID = 1L;

    public TenantMappingNotFoundException(String id) {
        // The id is the identifier's text, host then path, as in localhost/_test/tenant-only.
        super("No database or servlet is mapped to " + id);
    }
}
