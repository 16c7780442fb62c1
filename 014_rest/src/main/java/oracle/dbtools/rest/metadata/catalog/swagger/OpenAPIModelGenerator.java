/*
 * Turns the services that the metadata loader lists for a catalog path into one JSON document,
 * which it writes to the response. handleMetadata drives the work: it filters the services and
 * derives one shared Module and privilege result set from them. For each service it then queries
 * the handler's metadata on the injected connection, builds the operation, and files it under its
 * URI and HTTP method. Four protected hooks fix the form of the output: version, typed, consumes
 * and securityScheme. A subclass overrides them to write another dialect while the walk over the
 * services stays the same.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.metadata.catalog.ServiceResultSet;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * Describes the published services under a catalog path as an OpenAPI 3 document: one path per
 * template, one operation per handler, built from the handler's model: its comments as the
 * operation's description, its parameters (paging ones too when it has items per page), the media
 * types it accepts, and, when its module or template is protected, the OAuth2 security requirement
 * (tokens from the program's token endpoint). What the metadata does not hold is left out. With the
 * filtering attribute set, only the operations that the user may call are described. A path without
 * services is not found.
 */
@Provides(OpenAPIModelGenerator.class)
public class OpenAPIModelGenerator {
    /**
     * A left join, so a handler without parameters still yields one row whose parameter columns
     * are null. A handler with three parameters gives three rows, each repeating the handler's
     * comments and mimes_allowed.
     */
    private static final String HANDLER = """
select h.comments, h.mimes_allowed, p.name, p.source_type, p.param_type, p.access_method, p.comments parameter_comments
from ords_metadata.user_ords_handlers h
     left join ords_metadata.user_ords_parameters p on p.handler_id = h.id
where h.id = ?""";
    /**
     * Used both to declare the scheme and in each protected operation's security requirement, so
     * the two always name the same scheme.
     */
    private static final String SECURITY_SCHEME = "oauth2";

    private final OrdsMetadataLoader metadataLoader;
    private final SecurityChecker security;
    /**
     * handler() runs one query per service on this connection, so a path with five services runs
     * five queries.
     */
    private final Connection conn;

    @Inject
    public OpenAPIModelGenerator(OrdsMetadataLoader metadataLoader, SecurityChecker security, @Named("ords") Connection conn) {
        this.metadataLoader = metadataLoader;
        this.security = security;
        this.conn = conn;
    }

    /**
     * Writes the whole document for path. It throws NotFoundException when no service is left
     * after filtering. SQL errors are turned into the responses that JDBCServletResponseExceptions
     * builds.
     */
    public void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
        // Filtering is on only when the attribute is Boolean.TRUE. A missing attribute, or any
        // other value, lists every service.
        boolean filter = Boolean.TRUE.equals(request.getAttribute(OpenAPICatalogSecurity.FILTER_PUBLIC_OPERATIONS_ATTRIBUTE));
        List<MetadataLoader.Service> services = metadataLoader.get().getServices(path).stream()
                .filter(service -> !filter || security.isAuthorized(request, service)).toList();
        if (services.isEmpty()) {
            throw new NotFoundException();
        }
        // The first service alone supplies the module prefix, the AutoREST flag, the base of the
        // server URL and the title. Later services' values for these are never read.
        MetadataLoader.Service first = services.get(0);
        Module module = new Module();
        module.prefix = first.basePath();
        module.isAutoREST = first.objectType() != null;
        ResultSet privileges;
        try {
            // Built once and shared by the module check and every template check in the loop
            // below.
            privileges = new ServiceResultSet(new MetadataLoader.OrdsModule(services,
                    metadataLoader.get().getPrivilegeMappings()), null, false);
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
        // When the module is protected, every handler is protected, and the || below skips the
        // per-template check.
        boolean moduleProtected = security.isModuleProtected(module, privileges);
        boolean anyProtected = false;
        Map<String, JsonObjectBuilder> paths = new LinkedHashMap<>();
        for (MetadataLoader.Service service : services) {
            Template template = new Template();
            template.uriTemplate = service.pattern();
            Handler handler = handler(service);
            handler.isProtected = moduleProtected || security.isTemplateProtected(template, module, privileges);
            // Tracks whether any operation refers to the scheme, so the scheme is declared only
            // when some operation does.
            anyProtected |= handler.isProtected;
            // Colon parameters become OpenAPI braces: \w+ takes word characters, so a segment :id
            // becomes {id}, and :id.json becomes {id}.json.
            String uri = OpenAPICatalogSecurity.resourcePath("/", service.pattern()).replaceAll(":(\\w+)", "{$1}");
            // The LinkedHashMap keeps paths in service order, and services with the same uri share
            // one path object keyed by lower-case method, such as get or post. A second service
            // with the same uri and method replaces the first one's operation.
            paths.computeIfAbsent(uri, t -> Json.createObjectBuilder()).add(service.method().name().toLowerCase(Locale.ROOT),
                    operation(handler, service.pattern()));
        }
        JsonObjectBuilder pathsJson = Json.createObjectBuilder();
        paths.forEach(pathsJson::add);
        // The context path joined with the module's base path. version() turns this into the
        // server URL or the basePath.
        String base = request.getContextPath() + OpenAPICatalogSecurity.resourcePath(first.basePath(), null);
        JsonObjectBuilder doc = Json.createObjectBuilder();
        version(doc, request, base);
        doc.add("info", Json.createObjectBuilder().add("title", first.name()).add("version", "1.0.0")).add("paths", pathsJson);
        if (anyProtected) {
            // Built from the request's scheme, host and port, so the token URL names the server
            // the document was requested from. The port is always written, even 443.
            securityScheme(doc, SECURITY_SCHEME, request.getScheme() + "://" + request.getServerName() + ":"
                    + request.getServerPort() + request.getContextPath() + "/oauth2/token");
        }
        response.setContentType(ContentTypes.JSON.mediaType());
        // Nothing is written until the document is complete, so an exception thrown earlier leaves
        // the body empty.
        Json.createWriter(response.getWriter()).write(doc.build());
    }

    /**
     * The handler's model: its items per page, and its comments, accepted media types and
     * parameters from the handler's metadata.
     */
    private Handler handler(MetadataLoader.Service service) {
        Handler handler = new Handler();
        // An items-per-page value of 0 or below is stored as null, so operation() adds no offset
        // or limit parameters.
        handler.itemsPerPage = service.itemPerPage() > 0 ? service.itemPerPage() : null;
        try (PreparedStatement ps = conn.prepareStatement(HANDLER)) {
            // If no row matches the id, the handler keeps only itemsPerPage and the parameter
            // collection it was created with.
            ps.setBigDecimal(1, service.handlerId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // These handler columns repeat on every joined row, so overwriting them on
                    // each row keeps the same values.
                    handler.comments = rs.getString("comments");
                    handler.mimesAllowed = rs.getString("mimes_allowed");
                    // A null name marks the single row of a handler that has no parameters.
                    if (rs.getString("name") != null) {
                        Parameter parameter = new Parameter();
                        parameter.name = rs.getString("name");
                        parameter.sourceType = rs.getString("source_type");
                        parameter.parameterType = rs.getString("param_type");
                        parameter.accessMethod = rs.getString("access_method");
                        parameter.comments = rs.getString("parameter_comments");
                        // Keyed by name, so when two rows share a name, the later row's parameter
                        // is kept.
                        handler.parameters.put(parameter.name, parameter);
                    }
                }
            }
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
        return handler;
    }

    /**
     * The operation of a handler. A parameter that the handler only answers with (OUT, or sourced
     * from the response) is not one of the request's; a URI parameter is in the path when the
     * template names it, else in the query.
     */
    private JsonObjectBuilder operation(Handler handler, String pattern) {
        JsonObjectBuilder operation = Json.createObjectBuilder();
        if (handler.comments != null) {
            operation.add("description", handler.comments);
        }
        JsonArrayBuilder parameters = Json.createArrayBuilder();
        for (Parameter parameter : handler.parameters.values()) {
            // OUT parameters and parameters sourced from RESPONSE are skipped. equalsIgnoreCase is
            // false for null, so a parameter whose fields are null is kept.
            if ("OUT".equalsIgnoreCase(parameter.accessMethod) || "RESPONSE".equalsIgnoreCase(parameter.sourceType)) {
                continue;
            }
            // A template segment must equal :name exactly. For orders/:id, parameter id is in the
            // path, but a segment :id.json would not count.
            boolean inPath = pattern != null && List.of(pattern.split("/")).contains(":" + parameter.name);
            JsonObjectBuilder json = Json.createObjectBuilder().add("name", parameter.name)
                    .add("in", "HEADER".equalsIgnoreCase(parameter.sourceType) ? "header" : inPath ? "path" : "query");
            if (parameter.comments != null) {
                json.add("description", parameter.comments);
            }
            if (inPath) {
                // Only path parameters carry required, set to true. Other parameters omit the
                // field.
                json.add("required", true);
            }
            // type() maps the parameter's type; typed() attaches it as a schema here, or inline in
            // a subclass.
            parameters.add(typed(json, Json.createObjectBuilder().add("type", type(parameter.parameterType))));
        }
        // The paging parameters come after the handler's own. With 10 items per page, limit
        // defaults to 10.
        if (handler.itemsPerPage != null) {
            parameters.add(typed(Json.createObjectBuilder().add("name", "offset").add("in", "query"),
                    Json.createObjectBuilder().add("type", "integer")));
            parameters.add(typed(Json.createObjectBuilder().add("name", "limit").add("in", "query"),
                    Json.createObjectBuilder().add("type", "integer").add("default", handler.itemsPerPage)));
        }
        JsonArray array = parameters.build();
        // An operation without parameters gets no parameters key at all rather than an empty
        // array.
        if (!array.isEmpty()) {
            operation.add("parameters", array);
        }
        if (handler.mimesAllowed != null) {
            // "application/json , text/csv" is trimmed and split on commas and the spaces around
            // them, giving application/json and text/csv.
            consumes(operation, List.of(handler.mimesAllowed.trim().split("\\s*,\\s*")));
        }
        // Every operation describes a single 200 response.
        operation.add("responses", Json.createObjectBuilder().add("200", Json.createObjectBuilder().add("description", "OK")));
        if (handler.isProtected) {
            // The requirement names the scheme with an empty scope list, matching the declared
            // scheme, which lists no scopes.
            operation.add("security", Json.createArrayBuilder().add(Json.createObjectBuilder()
                    .add(SECURITY_SCHEME, Json.createArrayBuilder())));
        }
        return operation;
    }

    private static String type(String parameterType) {
        // Case is ignored, so "int" maps to integer. Null, and any type not listed, maps to
        // string.
        return switch (parameterType == null ? "" : parameterType.toUpperCase(Locale.ROOT)) {
        case "INT", "LONG" -> "integer";
        case "DOUBLE" -> "number";
        case "BOOLEAN" -> "boolean";
        default -> "string";
        };
    }

    /**
     * The document's version and where its paths are.
     */
    protected void version(JsonObjectBuilder doc, HttpServletRequest request, String base) {
        String server = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        doc.add("openapi", "3.0.0").add("servers", Json.createArrayBuilder().add(Json.createObjectBuilder().add("url", server + base)));
    }

    /**
     * A parameter with the type of its value.
     */
    protected JsonObjectBuilder typed(JsonObjectBuilder parameter, JsonObjectBuilder schema) {
        // OpenAPI 3 nests the type under schema. The parameter builder is returned with schema
        // added.
        return parameter.add("schema", schema);
    }

    /**
     * The media types that an operation's request body may have.
     */
    protected void consumes(JsonObjectBuilder operation, List<String> mediaTypes) {
        JsonObjectBuilder content = Json.createObjectBuilder();
        // Each media type becomes an empty entry under requestBody content.
        mediaTypes.forEach(type -> content.add(type, Json.createObjectBuilder()));
        operation.add("requestBody", Json.createObjectBuilder().add("content", content));
    }

    /**
     * The OAuth2 scheme, with tokens by the password grant, that protected operations require.
     */
    protected void securityScheme(JsonObjectBuilder doc, String name, String tokenUrl) {
        // Declared under components.securitySchemes, with the password flow's tokenUrl and an
        // empty scopes object.
        doc.add("components", Json.createObjectBuilder().add("securitySchemes", Json.createObjectBuilder().add(name,
                Json.createObjectBuilder().add("type", "oauth2").add("flows", Json.createObjectBuilder().add("password",
                        Json.createObjectBuilder().add("tokenUrl", tokenUrl).add("scopes", Json.createObjectBuilder()))))));
    }
}
