/*
 * Turns a failed read from the remote mapping server into a response error with a fixed status and
 * message prefix.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * 502: the remote server that holds the tenant mappings failed.
 */
public class RemoteTenantMappingException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private RemoteTenantMappingException(IOException cause) {
        // The message appends the cause's text, which shows as null when the cause has none, and
        // the cause stays chained.
        super(502, SERVER_ERROR, "The tenant mapping server failed: " + cause.getMessage(), cause);
    }

    /**
     * The constructor is private, so this is the only way to make one.
     */
    public static RemoteTenantMappingException from(IOException cause) {
        return new RemoteTenantMappingException(cause);
    }
}
