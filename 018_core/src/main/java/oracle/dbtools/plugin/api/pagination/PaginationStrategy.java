package oracle.dbtools.plugin.api.pagination;

/**
 * How a collection is paged.
 */
public enum PaginationStrategy {
    /** Pages are chosen by the offset of their first item and their number of items. */
    ITEM_OFFSET
}
