/*
 * Captures a request's method, server name and request URI at construction, and draws its own
 * random execution context id rather than reading one from a header. The tenant is the only
 * mutable part: it stays empty until tenant is called with a value.
 */
package oracle.dbtools.http.errors;

import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * What the log tells of a request: its execution context id, method, host, path and tenant.
 */
public class RequestTracingContext {
    /**
     * A UUID with its dashes removed, so 32 hex characters, fixed for the lifetime of this object.
     */
    private final String ecid = UUID.randomUUID().toString().replace("-", "");
    private final String method;
    private final String host;
    private final String path;
    private TenantIdentifier tenant;

    public RequestTracingContext(HttpServletRequest request) {
        this.method = request.getMethod();
        this.host = request.getServerName();
        this.path = request.getRequestURI();
    }

    public String ecid() {
        return ecid;
    }

    public String method() {
        return method;
    }

    public String host() {
        return host;
    }

    /**
     * The path without the query string, which may carry secrets.
     */
    public String safePath() {
        return path;
    }

    public Optional<TenantIdentifier> tenant() {
        return Optional.ofNullable(tenant);
    }

    public void tenant(TenantIdentifier tenant) {
        this.tenant = tenant;
    }
}
