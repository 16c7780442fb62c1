/*
 * Adds a canonical link to each catalog item by appending the item's base_path, minus one leading
 * slash, to the request URL.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;

/**
 * Links each module of the catalog to its document: the catalog's URL followed by the module's
 * base path.
 */
class SwaggerResource implements JDBCCollectionResource.ItemFilter {
    @Override
    public void filter(HttpServletRequest request, Map<String, Object> item) {
        // base_path must hold a DataValue; any other value fails the cast.
        String basePath = ((DataValue) item.get("base_path")).getStringValue().toString();
        String catalog = request.getRequestURL().toString();
        String href = catalog + (basePath.startsWith("/") ? basePath.substring(1) : basePath);
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("rel", "canonical");
        link.put("href", href);
        item.put("links", List.of(link));
    }
}
