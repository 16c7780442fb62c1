/*
 * Contract that a paged collection exposes: its cap on page size and its paging strategy.
 */
package oracle.dbtools.plugin.api.pagination;

/**
 * How a collection is paged: its strategy and the largest number of items on a page.
 */
public interface PaginationMetadata {
    int limit();

    PaginationStrategy strategy();
}
