package oracle.dbtools.rest.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * A collection's paging: at most {@code limit} items a page, chosen by {@code strategy}.
 */
public record PaginationMetadataImpl(int limit, PaginationStrategy strategy) implements PaginationMetadata {
}
