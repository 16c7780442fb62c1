/*
 * Reuses the parent's whole walk and overrides only its four output hooks, so paths, parameters
 * and security decisions match in both documents. canTransformRequest is the Accept-header test
 * for choosing this generator over the parent.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * The same description in the Swagger 2.0 form, for a client that accepts version 2.0 of the
 * OpenAPI media type: parameters typed in place, accepted media types as {@code consumes}, the
 * security scheme among {@code securityDefinitions}.
 */
@Provides(SwaggerModelGenerator.class)
public class SwaggerModelGenerator extends OpenAPIModelGenerator {
    @Inject
    public SwaggerModelGenerator(OrdsMetadataLoader metadataLoader, SecurityChecker security, @Named("ords") Connection conn) {
        super(metadataLoader, security, conn);
    }

    public boolean canTransformRequest(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        // Spaces are removed first, so "version = 2.0" matches. Any header that contains
        // version=2.0 anywhere matches, whatever its media type.
        return accept != null && accept.replace(" ", "").contains("version=2.0");
    }

    @Override
    protected void version(JsonObjectBuilder doc, HttpServletRequest request, String base) {
        // The server is split into host and basePath, and no URL scheme is written.
        doc.add("swagger", "2.0").add("host", request.getServerName() + ":" + request.getServerPort()).add("basePath", base);
    }

    @Override
    protected JsonObjectBuilder typed(JsonObjectBuilder parameter, JsonObjectBuilder schema) {
        // Type and default sit next to name and in, so the schema's fields are merged into the
        // parameter itself.
        return parameter.addAll(schema);
    }

    @Override
    protected void consumes(JsonObjectBuilder operation, List<String> mediaTypes) {
        // A plain array of media types replaces the requestBody content object.
        operation.add("consumes", Json.createArrayBuilder(mediaTypes));
    }

    @Override
    protected void securityScheme(JsonObjectBuilder doc, String name, String tokenUrl) {
        doc.add("securityDefinitions", Json.createObjectBuilder().add(name, Json.createObjectBuilder().add("type", "oauth2")
                .add("flow", "password").add("tokenUrl", tokenUrl).add("scopes", Json.createObjectBuilder())));
    }
}
