/*
 * Exposes the list of REST service modules as a paged, read-only catalog collection, and converts
 * a POSTed Swagger document into SQL. The base class runs paging and calls getCollectionResultSet
 * with row_offset and row_count parameters. That method turns them into a zero-based offset and
 * limit and wraps the loader's services in a ServiceResultSet with NAME and BASE_PATH columns.
 * When a request is present and privilege filtering is enabled, visibleCatalogModules scans
 * modules in batches and keeps only those the caller may see before the page is cut. doPost runs
 * SwaggerImport on the body and streams the resulting call template back as SQL.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.RestServicesMessages;
import oracle.dbtools.rest.metadata.catalog.CatalogServletBase;
import oracle.dbtools.rest.metadata.catalog.ServiceResultSet;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.swagger.SwaggerImport;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/open-api-catalog/"))
@PageSize(25)
@Accepts({"application/openapi+json","application/vnd.oai.openapi+json;version=3.0", "application/json"})
public class SwaggerCatalogServlet extends CatalogServletBase {

    @Inject
    SwaggerCatalogServlet(@Named("ords") Connection conn, ExecutionTimers timers,
                                 JDBCPagination pagination, JDBCCollectionResources resources,
                                 IOStreams streams, OrdsMetadataLoader metadataLoader,
                                 SecurityChecker security, SecureConfiguration configuration) {
        super(timers.timer(METADATA_CATALOG), pagination, PAGING, resources.collection()
                .hasMetadata(false)
                .editable(false)
                .itemFilter(new SwaggerResource())
                .pageSize(PAGING.limit())
                .pageSize(0)
                .build(), metadataLoader);
        this.conn = conn;
        this.streams = streams;
        this.security = security;
        this.configuration = configuration;
    }

    @Override
    protected ResultSet getCollectionResultSet(Map<String, Object> params){
        // Passing a null request always selects the unfiltered listing below.
        return getCollectionResultSet(null, params);
    }

    @Override
    protected ResultSet getCollectionResultSet(HttpServletRequest request, Map<String, Object> params) {
        // Example: row_offset 26 and row_count 50 give offset 25 and limit 25. A missing
        // row_offset defaults to 1. A missing row_count defaults to rowOffset - 1, which gives
        // limit 0. Clamping rowCount to at least rowOffset - 1 keeps limit from going negative.
        long rowOffset = Math.max(1, asLong(params.get(ROW_OFFSET), 1));
        long rowCount = Math.max(rowOffset - 1, asLong(params.get(ROW_COUNT), rowOffset - 1));
        long offset = rowOffset - 1;
        long limit = rowCount - offset;
        if (request != null && OpenAPICatalogSecurity.isPrivilegeFilteringEnabled(configuration)) {
            List<MetadataLoader.Service> services = visibleCatalogModules(request, offset, limit);
            return new ServiceResultSet(services, conn, COLUMN_NAMES);
        }
        return new ServiceResultSet(getMetadataLoader().getServices(offset, limit), this.conn, COLUMN_NAMES);
    }

    private List<MetadataLoader.Service> visibleCatalogModules(HttpServletRequest request, long offset, long limit) {
        // A zero-size page returns without querying the loader.
        if (limit <= 0) {
            return List.of();
        }
        List<MetadataLoader.Service> visible = new ArrayList<>();
        long candidateOffset = 0;
        // Filtering shifts positions, so visible modules are gathered from the first service
        // onward until there are enough to cover the requested page. For example, offset 25 with
        // limit 25 needs 50 visible modules.
        while (visible.size() < offset + limit) {
            List<MetadataLoader.Service> candidates = getMetadataLoader().getServices(candidateOffset, CATALOG_BATCH_SIZE);
            if (candidates.isEmpty()) {
                break;
            }
            // The lookup by base path can return services of other modules, so only those whose
            // module id belongs to this batch are kept.
            List<MetadataLoader.Service> catalogServices = getMetadataLoader().getCatalogServicesForPaths(
                    candidates.stream().map(MetadataLoader.Service::basePath).toList());
            Set<BigDecimal> candidateModuleIds = candidates.stream()
                    .map(MetadataLoader.Service::moduleId)
                    .collect(Collectors.toSet());
            List<MetadataLoader.Service> candidateCatalogServices = catalogServices.stream()
                    .filter(service -> candidateModuleIds.contains(service.moduleId()))
                    .toList();
            // Privilege mappings are preloaded once per batch, before the per-service isAuthorized
            // checks below.
            security.preloadCatalogServicePrivilegeMappings(request, candidateCatalogServices);
            for (MetadataLoader.Service candidate : candidates) {
                List<MetadataLoader.Service> moduleServices = candidateCatalogServices.stream()
                        .filter(service -> Objects.equals(candidate.moduleId(), service.moduleId()))
                        .toList();
                // A module is visible if the caller is authorized for at least one of its catalog
                // services. A module with no catalog services in the batch is never added.
                if (moduleServices.stream().anyMatch(service -> security.isAuthorized(request, service))) {
                    visible.add(candidate);
                }
            }
            // A batch shorter than CATALOG_BATCH_SIZE means the loader has no more services, so
            // scanning stops.
            candidateOffset += candidates.size();
            if (candidates.size() < CATALOG_BATCH_SIZE) {
                break;
            }
        }
        // Whole batches are added, so visible can exceed offset + limit; skip and limit then cut
        // out exactly the requested page.
        return visible.stream().skip(offset).limit(limit).toList();
    }

    // Numbers are narrowed with longValue, so 2.7 becomes 2. Null, strings and other types fall
    // back to the default.
    private static long asLong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            return number.longValue();
        }
        return defaultValue;
    }

    @Override
    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A null or empty body is rejected before any import is attempted.
        String body = streams.asString(req.getInputStream()); 
        if (body == null || "".equals(body)) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(RestServicesMessages.class, "EmptyPayload", "")));
        }
        SwaggerImport importer = new SwaggerImport();
        try {
            String callTemplate = importer.importSwagger(body);
            resp.setContentType(ContentTypes.SQL.mediaType());
            streams.copy(StreamCopy.toInputStream(callTemplate), resp.getOutputStream());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.flushBuffer();
        }catch(Exception nex){
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(RestServicesMessages.class, "InvalidFormatException", "")));
        }
    }

    private final Connection conn;
    private final IOStreams streams;
    private final SecurityChecker security;
    private final SecureConfiguration configuration;
    private static final TimingPoint METADATA_CATALOG = new TimingPoint(TimingPoint.FINE_TIMING, "Open-API Catalog");
    // Supplies both the paging metadata handed to the base class and the limit given to the
    // collection builder.
    private static final PaginationMetadata PAGING = new PaginationMetadataImpl(25, PaginationStrategy.ITEM_OFFSET);
    private static final String ROW_OFFSET = "row_offset";
    private static final String ROW_COUNT = "row_count";
    private static final List<String> COLUMN_NAMES = List.of("NAME", "BASE_PATH");
    // Each visibleCatalogModules pass asks the loader for this many services at a time.
    private static final long CATALOG_BATCH_SIZE = 25;
    private static final long serialVersionUID = -5436168166101826043L;
}
