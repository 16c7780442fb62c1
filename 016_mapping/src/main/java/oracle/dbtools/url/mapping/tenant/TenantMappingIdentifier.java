/*
 * Holds the host and path that a request is looked up by. Only code in this package can create
 * one.
 */
package oracle.dbtools.url.mapping.tenant;

/**
 * What a tenant mapping is looked up by: the request's host and its path within the context.
 */
public final class TenantMappingIdentifier {
    private final String host;
    private final String path;

    TenantMappingIdentifier(String host, String path) {
        this.host = host;
        this.path = path;
    }

    /**
     * The request's path within the context.
     */
    public String path() {
        return path;
    }

    @Override
    public String toString() {
        // Host and path are joined with nothing between them, so localhost and /_test/tenant-only
        // give the text that the not-found message shows.
        return host + path;
    }
}
