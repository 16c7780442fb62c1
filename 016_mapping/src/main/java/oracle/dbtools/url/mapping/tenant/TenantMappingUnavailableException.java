/*
 * Wraps a failure to read the tenant mappings as a server error response, with a fixed status and
 * the cause's message.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * 503: the tenant mappings could not be read.
 */
public class TenantMappingUnavailableException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private TenantMappingUnavailableException(IOException cause) {
        // The cause's message follows the fixed text, and shows as null when the cause has none.
        super(503, SERVER_ERROR, "The tenant mappings are unavailable: " + cause.getMessage(), cause);
    }

    /**
     * The constructor is private, so this is the only way to build one; refresh uses it.
     */
    public static TenantMappingUnavailableException from(IOException cause) {
        return new TenantMappingUnavailableException(cause);
    }
}
