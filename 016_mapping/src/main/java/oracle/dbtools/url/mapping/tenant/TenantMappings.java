/*
 * Builds a lookup identifier from a request, asks each loader in turn, and returns the first
 * mapping found. refresh repeats the lookup for a request whose mapping went stale, always
 * allowing fallback, and turns a read failure into an unchecked unavailable error.
 */
package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The tenant mappings that the provided {@link TenantMapping.Loader}s find.
 */
@Provides
@ApplicationScoped
public class TenantMappings {
    private final Iterable<TenantMapping.Loader> loaders;

    @Inject
    TenantMappings(Iterable<TenantMapping.Loader> loaders) {
        this.loaders = loaders;
    }

    /**
     * Identifies the request by its host and its path within the context.
     */
    public TenantMappingIdentifier id(HttpServletRequest request) {
        // The path comes from UriRequest's view of the request, the same source RequestMapperImpl
        // matches against, so the loaders and the route matching agree on the path.
        return new TenantMappingIdentifier(request.getServerName(), UriRequest.builder(request).build().getPathInfo());
    }

    /**
     * The first loader's mapping of the request.
     */
    public Optional<TenantMapping> mapping(TenantMappingIdentifier id, boolean fallback) throws IOException {
        for (TenantMapping.Loader loader : loaders) {
            // A loader's IOException is not caught here, so the first failing loader ends the
            // search even if a later loader would have answered.
            Optional<TenantMapping> mapping = loader.load(id, fallback);
            if (mapping.isPresent()) {
                return mapping;
            }
        }
        // Empty when no loader maps the request.
        return Optional.empty();
    }

    /**
     * The request's mapping as the loaders now find it, in place of a stale one.
     */
    public Optional<TenantMapping> refresh(HttpServletRequest request, TenantMapping stale) {
        try {
            // The lookup starts again from the request, with fallback true, so a mapping that
            // takes any request may answer.
            return mapping(id(request), true);
        } catch (IOException e) {
            // refresh declares no IOException, so a read failure becomes the unchecked unavailable
            // exception.
            throw TenantMappingUnavailableException.from(e);
        }
    }
}
