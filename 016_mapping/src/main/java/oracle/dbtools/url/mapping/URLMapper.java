package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

/**
 * Finds the mapping of a request.
 */
public interface URLMapper {
    /**
     * The request's mapping, or null.
     */
    URLMapping map(ServletRequest request);
}
