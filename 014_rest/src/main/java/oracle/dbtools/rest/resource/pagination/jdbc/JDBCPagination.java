package oracle.dbtools.rest.resource.pagination.jdbc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Pages a collection read by SQL: the {@code offset} and {@code limit} query parameters choose the
 * page, and the query fetches the rows of the page plus one, which tells whether more follow.
 */
@Provides
@ApplicationScoped
public class JDBCPagination {
    /**
     * The page that the request asks for. A missing, unreadable or negative offset is 0; a missing,
     * unreadable or non-positive limit, or one above the collection's, is the collection's limit.
     */
    public PaginationState startPagination(HttpServletRequest request, PaginationMetadata paging) {
        long offset = Math.max(0, number(request.getParameter("offset"), 0));
        long limit = number(request.getParameter("limit"), paging.limit());
        if (limit <= 0 || limit > paging.limit()) {
            limit = paging.limit();
        }
        return new PaginationState(offset, limit);
    }

    /**
     * The binds of the page's query: {@code row_offset}, the 1-based position of the first row, and
     * {@code row_count}, the position of the last row, one past the page.
     */
    public Map<String, Object> paginationParameters(PaginationMetadata paging, HttpServletRequest request) {
        PaginationState page = startPagination(request, paging);
        return Map.of("row_offset", page.offset() + 1, "row_count", page.offset() + page.limit() + 1);
    }

    private static long number(String text, long defaultValue) {
        try {
            return text == null ? defaultValue : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
