/*
 * Fields are set directly by the generator before the module security check.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

/**
 * Mutable model of one module of the catalog.
 */
public class Module {
    public String prefix;
    public boolean isAutoREST;
}
