/*
 * Serves requests under /open-api-catalog/ with a trailing path and hands each to one of two
 * metadata generators. The configuration decides whether privilege filtering applies. When it
 * does, getConstraint asks the security checker for a constraint built from the catalog services
 * at the normalized path, and doGet uses that same normalized path and marks the request so public
 * operations are filtered. When it does not, there is no constraint and the generators get the raw
 * path with a leading slash. The Swagger generator gets the request if it accepts it; otherwise
 * the OpenAPI generator handles it.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

@Provides
@Dispatches(@PathTemplate("/open-api-catalog/:path*"))
public class SwaggerCatalogItemsServlet extends HttpServletBase {
    @Inject
    public SwaggerCatalogItemsServlet(PathTemplates paths,
                                      SwaggerModelGenerator swaggerGenerator,
                                      OpenAPIModelGenerator openAPIGenerator,
                                      SecurityChecker security,
                                      OrdsMetadataLoader metadataLoader,
                                      SecureConfiguration configuration) {
        this.paths = paths;
        this.swaggerGenerator = swaggerGenerator;
        this.openAPIGenerator = openAPIGenerator;
        this.security = security;
        this.metadataLoader = metadataLoader;
        this.configuration = configuration;
    }

    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request)
            throws ServletException, IOException {
        // With privilege filtering off, no module constraint is built and null is returned
        // instead.
        if (!OpenAPICatalogSecurity.isPrivilegeFilteringEnabled(configuration)) {
            return null;
        }
        // resourcePath is evaluated twice here, and both calls yield the same normalized path, so
        // the constraint and the catalog service lookup refer to one location.
        return this.security.authorizationConstraintForModule(request, resourcePath(request),
                metadataLoader.get().getCatalogServices(resourcePath(request)));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean filterByPrivilege = OpenAPICatalogSecurity.isPrivilegeFilteringEnabled(configuration);
        // Only the filtered branch strips a trailing openapi.json; with filtering off,
        // "hr/openapi.json" reaches the generator as "/hr/openapi.json".
        String path = filterByPrivilege
                ? resourcePath(request)
                : "/" + paths.matchedTemplate(request).parameters().get("path");
        if (filterByPrivilege) {
            // The attribute is set before either generator runs, so whichever one handles the
            // request can see it.
            request.setAttribute(OpenAPICatalogSecurity.FILTER_PUBLIC_OPERATIONS_ATTRIBUTE, true);
        }
        // The Swagger generator has priority, and the OpenAPI generator is the fallback for every
        // request it declines.
        if (swaggerGenerator.canTransformRequest(request)) {
            swaggerGenerator.handleMetadata(request, response, path);
        } else {
            openAPIGenerator.handleMetadata(request, response, path);
        }
    }

    /**
     * Example: a path parameter "hr/emp/openapi.json" becomes "/hr/emp/openapi.json", then
     * "/hr/emp", then "/hr/emp/". A bare "openapi.json" reduces to "/". Any other path keeps only
     * the added leading slash.
     */
    private String resourcePath(HttpServletRequest request) {
        String path = "/" + paths.matchedTemplate(request).parameters().get("path");
        if (path.endsWith("/openapi.json")) {
            path = path.substring(0, path.length() - "/openapi.json".length());
            if (!path.endsWith("/")) {
                path = path + "/";
            }
        }
        return path;
    }

    private final PathTemplates paths;
    private final SwaggerModelGenerator swaggerGenerator;
    private final OpenAPIModelGenerator openAPIGenerator;
    private final SecurityChecker security;
    private final OrdsMetadataLoader metadataLoader;
    private final SecureConfiguration configuration;
    private static final long serialVersionUID = 653007079592405407L;
}
