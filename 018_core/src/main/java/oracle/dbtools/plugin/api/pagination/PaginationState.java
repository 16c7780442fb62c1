package oracle.dbtools.plugin.api.pagination;

/**
 * The page that a request asks for: the offset of its first item and its number of items.
 */
public record PaginationState(long offset, long limit) {
}
