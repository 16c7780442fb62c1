/*
 * Runs a handler's query inside an offset-and-fetch wrapper and writes the page as a JSON
 * collection. generate builds the paging metadata and merges route parameters with paging binds.
 * It then declares every bind name on the statement and hands the result set, with the pagination
 * state, to the collection resource.
 */
package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.url.mapping.metadata.MetadataLoader.Service;

/**
 * Writes the answer of a REST module handler from its source. A query handler ({@code json/collection}
 * or {@code json/query}) runs its query with the route's parameters as binds of the same name, one
 * page at a time ({@code items_per_page}, else 25), and answers the page as a JSON collection.
 */
@Provides
public class ResourceGenerators {
    /**
     * Page size used when the handler's items per page is 0 or below.
     */
    private static final int DEFAULT_PAGE_SIZE = 25;

    private final Connection conn;
    private final Statements stmts;
    private final JDBCStatements jdbc;
    private final JDBCPagination pagination;
    private final JDBCCollectionResources resources;

    @Inject
    public ResourceGenerators(@Named("ords") Connection conn, Statements stmts, JDBCStatements jdbc,
            JDBCPagination pagination, JDBCCollectionResources resources) {
        this.conn = conn;
        this.stmts = stmts;
        this.jdbc = jdbc;
        this.pagination = pagination;
        this.resources = resources;
    }

    /**
     * Whether a handler of the source type can be answered.
     */
    public boolean supports(String sourceType) {
        // Exact, case-sensitive match; any other source type, null included, is unsupported.
        return "json/collection".equals(sourceType) || "json/query".equals(sourceType);
    }

    public void generate(HttpServletRequest request, HttpServletResponse response, Service handler,
            Map<String, String> parameters) throws IOException {
        // Item-offset paging with the handler's page size, for example 10, or 25 when that size is
        // not positive.
        PaginationMetadata paging = new PaginationMetadataImpl(
                handler.itemPerPage() > 0 ? handler.itemPerPage() : DEFAULT_PAGE_SIZE, PaginationStrategy.ITEM_OFFSET);
        Map<String, Object> binds = new HashMap<>(parameters);
        // Paging binds are added last, so a route parameter that shares a paging bind's name, such
        // as row_offset, is overwritten.
        binds.putAll(pagination.paginationParameters(paging, request));
        Statement.Builder query = stmts.query().append("select * from (").append(handler.source())
                .append("\n) offset :row_offset - 1 rows fetch next :row_count - :row_offset + 1 rows only");
        // Every merged name, route and paging alike, is declared as a parameter, so each value in
        // binds can be bound by name.
        binds.keySet().forEach(query::parameter);
        try (BindableQuery rows = jdbc.query(conn, query.build())) {
            response.setContentType(ContentTypes.JSON.mediaType());
            // The content type is set before the body is written. The collection is built with
            // editable and hasMetadata both off.
            resources.collection().editable(false).hasMetadata(false).build()
                    .generate(request, response, rows.bind(binds).executeQuery(), pagination.startPagination(request, paging));
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
    }
}
