package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.json.JsonObjectBuilder;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * The same description in the Swagger 2.0 form, for a client that accepts version 2.0 of the
 * OpenAPI media type.
 */
@Provides(SwaggerModelGenerator.class)
public class SwaggerModelGenerator extends OpenAPIModelGenerator {
    @Inject
    public SwaggerModelGenerator(OrdsMetadataLoader metadataLoader, SecurityChecker security) {
        super(metadataLoader, security);
    }

    public boolean canTransformRequest(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        return accept != null && accept.replace(" ", "").contains("version=2.0");
    }

    @Override
    protected void version(JsonObjectBuilder doc, HttpServletRequest request, String base) {
        doc.add("swagger", "2.0").add("host", request.getServerName() + ":" + request.getServerPort()).add("basePath", base);
    }
}
