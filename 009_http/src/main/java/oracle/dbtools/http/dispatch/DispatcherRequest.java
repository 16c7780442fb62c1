/*
 * Cache key for dispatch decisions, built from a servlet request that must be an
 * HttpServletRequest. The method and path info are captured at construction. equals and hashCode
 * use only those two, so any two requests with the same method and path make the same key,
 * whatever locator or request object they carry.
 */
package oracle.dbtools.http.dispatch;

import java.util.Objects;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * The key of a cached dispatch choice: the request's method and path. It also carries the
 * request and its scope.
 */
public final class DispatcherRequest {
    /**
     * Carried for the dispatch code in this package; not part of the key.
     */
    final InstanceLocator locator;
    final ServletRequest request;
    private final String method;
    private final String path;

    private DispatcherRequest(InstanceLocator locator, ServletRequest request) {
        this.locator = locator;
        this.request = request;
        HttpServletRequest http = (HttpServletRequest) request;
        this.method = http.getMethod();
        // The path comes from a UriRequest built from the request, the same way DispatchMetaData
        // derives the path it matches against.
        this.path = UriRequest.builder(http).build().getPathInfo();
    }

    public static Builder builder(InstanceLocator locator, ServletRequest request) {
        return new Builder(locator, request);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DispatcherRequest && ((DispatcherRequest) obj).method.equals(method)
                && ((DispatcherRequest) obj).path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, path);
    }

    @Override
    public String toString() {
        return method + " " + path;
    }

    public static final class Builder {
        private final InstanceLocator locator;
        private final ServletRequest request;

        private Builder(InstanceLocator locator, ServletRequest request) {
            this.locator = locator;
            this.request = request;
        }

        public DispatcherRequest build() {
            return new DispatcherRequest(locator, request);
        }
    }
}
