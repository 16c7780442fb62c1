/*
 * Gives every mapping the same doFilter. It derives a child of the request's current service
 * scope, puts the mapping and the request into it, lets the subclass add entries, builds the
 * scope, and stores it on the request before calling the chain. The route mapper is only kept for
 * callers; doFilter never consults it.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * A mapping that passes the request on in a child of its scope, holding the mapping, the request
 * as it now is, and what {@link #addServices} adds.
 */
public abstract class URLMappingBase implements URLMapping {
    private final RequestMapperImpl mapper;

    protected URLMappingBase(RequestMapperImpl mapper) {
        this.mapper = mapper;
    }

    public RequestMapperImpl mapper() {
        return mapper;
    }

    protected abstract void addServices(ServletRequest request, Services.Builder services);

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The child is built from whatever scope the request carries at this point.
        Services.Builder services = ServletRequests.getInstance().services(request).child()
                .set(URLMapping.class, this)
                .set(HttpServletRequest.class, request);
        // Subclass entries go in before build, the last point at which anything can be added.
        addServices(request, services);
        Services scope = services.build();
        // Both attributes refer to the same scope, so a lookup through either one sees the
        // mapping's entries. They must be set before chain.doFilter, because that is where later
        // filters and servlets read them.
        request.setAttribute(Services.SERVICES_ATTRIBUTE, scope);
        request.setAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE, scope);
        chain.doFilter(request, response);
    }
}
