/*
 * Mutable model of one handler, holding its settings and its named parameters. deepCopy builds a
 * new Handler, assigns each scalar field by reference and rebuilds the parameter map, deep-copying
 * each Parameter through its own deepCopy.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

public class Handler {
    public BigDecimal id;
    public String sourceType;
    public String method;
    public String mimesAllowed;
    public Integer itemsPerPage;
    public String source;
    public String comments;
    public Boolean isProtected;
    /**
     * A TreeMap keeps parameters ordered by name, and the copy's new map does the same.
     */
    public Map<String, Parameter> parameters = new TreeMap<>();


    public Handler deepCopy() {
        Handler newHandler = new Handler();
        newHandler.comments = this.comments;
        newHandler.id = this.id;
        newHandler.itemsPerPage = this.itemsPerPage;
        newHandler.method = this.method;
        newHandler.mimesAllowed = this.mimesAllowed;
        newHandler.source = this.source;
        newHandler.sourceType = this.sourceType;
        newHandler.isProtected = this.isProtected;
        // When parameters is null or empty, the copy keeps its own fresh empty TreeMap, so it
        // never ends up with a null map.
        if (this.parameters != null && this.parameters.keySet().size() > 0) {
            for (String param : this.parameters.keySet()) {
                Parameter newParam = this.parameters.get(param).deepCopy();
                newHandler.parameters.put(param, newParam);
            }
        }
        return newHandler;
    }
}
