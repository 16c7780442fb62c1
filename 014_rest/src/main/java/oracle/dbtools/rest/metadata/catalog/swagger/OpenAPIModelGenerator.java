package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * Describes the published services under a catalog path as an OpenAPI 3 document: one path per
 * template, one operation per handler. With the filtering attribute set, only the operations that
 * the user may call are described. A path without services is not found.
 */
@Provides(OpenAPIModelGenerator.class)
public class OpenAPIModelGenerator {
    private final OrdsMetadataLoader metadataLoader;
    private final SecurityChecker security;

    @Inject
    public OpenAPIModelGenerator(OrdsMetadataLoader metadataLoader, SecurityChecker security) {
        this.metadataLoader = metadataLoader;
        this.security = security;
    }

    public void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
        boolean filter = Boolean.TRUE.equals(request.getAttribute(OpenAPICatalogSecurity.FILTER_PUBLIC_OPERATIONS_ATTRIBUTE));
        List<MetadataLoader.Service> services = metadataLoader.get().getServices(path).stream()
                .filter(service -> !filter || security.isAuthorized(request, service)).toList();
        if (services.isEmpty()) {
            throw new NotFoundException();
        }
        Map<String, JsonObjectBuilder> paths = new LinkedHashMap<>();
        for (MetadataLoader.Service service : services) {
            String template = OpenAPICatalogSecurity.resourcePath("/", service.pattern()).replaceAll(":(\\w+)", "{$1}");
            paths.computeIfAbsent(template, t -> Json.createObjectBuilder()).add(service.method().name().toLowerCase(Locale.ROOT),
                    Json.createObjectBuilder().add("responses", Json.createObjectBuilder()
                            .add("200", Json.createObjectBuilder().add("description", "The result of the " + service.method() + " handler"))));
        }
        JsonObjectBuilder pathsJson = Json.createObjectBuilder();
        paths.forEach(pathsJson::add);
        MetadataLoader.Service module = services.get(0);
        String base = request.getContextPath() + OpenAPICatalogSecurity.resourcePath(module.basePath(), null);
        JsonObjectBuilder doc = Json.createObjectBuilder();
        version(doc, request, base);
        doc.add("info", Json.createObjectBuilder().add("title", module.name()).add("version", "1.0.0")).add("paths", pathsJson);
        response.setContentType(ContentTypes.JSON.mediaType());
        Json.createWriter(response.getWriter()).write(doc.build());
    }

    /**
     * The document's version and where its paths are.
     */
    protected void version(JsonObjectBuilder doc, HttpServletRequest request, String base) {
        String server = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        doc.add("openapi", "3.0.0").add("servers", Json.createArrayBuilder().add(Json.createObjectBuilder().add("url", server + base)));
    }
}
